/*
 * onCreate binds the views, wires the two buttons, then creates RobotP, attaches the page and
 * calls load, whose results come back through the IRobotView methods. The scroll area shows either
 * the FAQ block or the problem text: each callback hides the other one and scrolls to the top.
 * Taps on the my-problem button and on list rows go through OnceClickListener, so rapid repeats
 * are dropped.
 */
package com.velvibex.cs.ui.robot;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.view.callback.OnceClickListener;
import com.velvibex.cs.R;
import com.velvibex.cs.repository.modle.FAQInfo;
import com.velvibex.cs.repository.modle.ProblemInfo;
import com.velvibex.cs.repository.modle.RobotIssuesItem;

import java.util.List;

/**
 * The robot page: the prologue questions, a tapped question's answer, and the user's problem state.
 */
public class RobotActivity extends Activity implements IRobotView {

    private ScrollView sv_mts_cs_content;
    private LinearLayout ll_mts_cs_faq;
    private TextView tv_mts_cs_faq_title;
    private TextView tv_mts_cs_faq_answer;
    private TextView tv_mts_cs_problem;
    private LinearLayout ll_mts_cs_issues;

    private RobotP robotP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mts_cs_robot_act);
        sv_mts_cs_content = findViewById(R.id.sv_mts_cs_content);
        ll_mts_cs_faq = findViewById(R.id.ll_mts_cs_faq);
        tv_mts_cs_faq_title = findViewById(R.id.tv_mts_cs_faq_title);
        tv_mts_cs_faq_answer = findViewById(R.id.tv_mts_cs_faq_answer);
        tv_mts_cs_problem = findViewById(R.id.tv_mts_cs_problem);
        ll_mts_cs_issues = findViewById(R.id.ll_mts_cs_issues);
        Button btn_mts_cs_close = findViewById(R.id.btn_mts_cs_close);
        Button btn_mts_cs_my_problem = findViewById(R.id.btn_mts_cs_my_problem);

        // Close only finishes the page; onDestroy then detaches the presenter.
        btn_mts_cs_close.setOnClickListener(v -> finish());
        btn_mts_cs_my_problem.setOnClickListener(new OnceClickListener() {
            @Override
            public void onOnceClick(View v) {
                // robotP is assigned later in onCreate, but no click can arrive before onCreate
                // returns, so it is never null here.
                robotP.getIfHaveProblemInfo();
            }
        });

        robotP = new RobotP();
        robotP.attachView(this);
        // load runs only after attachView, so its results have a view to reach.
        robotP.load();
    }

    @Override
    protected void onDestroy() {
        // From here on, getView() in the presenter returns null; detaching before super keeps late
        // results from reaching a dead page.
        robotP.detachView();
        super.onDestroy();
    }

    /**
     * Headings (type_id "0") in bold; the other items numbered by issuesSort and tappable.
     */
    @Override
    public void showList(List<List<RobotIssuesItem>> robotIssuesItems) {
        // Clearing first makes a repeated call replace the list rather than append to it.
        ll_mts_cs_issues.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (List<RobotIssuesItem> group : robotIssuesItems) {
            for (final RobotIssuesItem item : group) {
                // Inflating with the parent but not attaching gives the row the parent's layout
                // params; addView below attaches it. The layout's root must be a TextView for the
                // cast.
                TextView tv = (TextView) inflater.inflate(R.layout.mts_cs_item_robot_issue, ll_mts_cs_issues, false);
                // Writing "0".equals tolerates a null typeId, which then counts as a normal,
                // numbered row.
                if ("0".equals(item.getTypeId())) {
                    tv.setText(item.getTitle());
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextColor(getResources().getColor(R.color.mts_cs_text_main, null));
                } else {
                    // issuesSort and the title are the two format arguments of mts_cs_issue_item.
                    tv.setText(getString(R.string.mts_cs_issue_item, item.getIssuesSort(), item.getTitle()));
                    tv.setOnClickListener(new OnceClickListener() {
                        @Override
                        public void onOnceClick(View v) {
                            // item is final so the anonymous listener can capture it; each row
                            // asks for its own id.
                            robotP.getFAQ(item.getId());
                        }
                    });
                }
                ll_mts_cs_issues.addView(tv);
            }
        }
    }

    @Override
    public void toFAQPage(FAQInfo faqInfo) {
        tv_mts_cs_faq_title.setText(getString(R.string.mts_cs_faq_question, faqInfo.getTitle()));
        tv_mts_cs_faq_answer.setText(faqInfo.getAnswer());
        tv_mts_cs_problem.setVisibility(View.GONE);
        ll_mts_cs_faq.setVisibility(View.VISIBLE);
        // Scrolling back to the top brings the newly shown FAQ into view.
        sv_mts_cs_content.smoothScrollTo(0, 0);
    }

    @Override
    public void onGetProblemInfo(ProblemInfo problemInfo) {
        String text;
        if (!problemInfo.isHasProblem()) {
            text = getString(R.string.mts_cs_problem_none);
        } else {
            // The content line always ends with a newline before the state part is appended.
            text = getString(R.string.mts_cs_problem_content, problemInfo.getContent()) + "\n";
            // e.g. state 1 adds the replied line and the reply, state 2 adds the closed line, and
            // 0 or any other value adds the waiting line.
            if (problemInfo.getState() == ProblemInfo.STATE_REPLIED) {
                text += getString(R.string.mts_cs_problem_replied) + "\n"
                        + getString(R.string.mts_cs_problem_reply, problemInfo.getReply());
            } else if (problemInfo.getState() == ProblemInfo.STATE_CLOSED) {
                text += getString(R.string.mts_cs_problem_closed);
            } else {
                text += getString(R.string.mts_cs_problem_waiting);
            }
        }
        tv_mts_cs_problem.setText(text);
        ll_mts_cs_faq.setVisibility(View.GONE);
        tv_mts_cs_problem.setVisibility(View.VISIBLE);
        sv_mts_cs_content.smoothScrollTo(0, 0);
    }

    @Override
    public void onGetConfigsSuccess() {
        // Both config results are only logged; the page shows nothing either way.
        LogU.d("cs configs saved");
    }

    @Override
    public void onGetConfigsFail() {
        LogU.e("cs configs not saved, the defaults apply");
    }
}
