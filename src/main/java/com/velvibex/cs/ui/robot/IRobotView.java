package com.velvibex.cs.ui.robot;

import com.velvibex.cs.repository.modle.FAQInfo;
import com.velvibex.cs.repository.modle.ProblemInfo;
import com.velvibex.cs.repository.modle.RobotIssuesItem;

import java.util.List;

/**
 * Callbacks the robot page receives: the grouped prologue list, the problem state, a chosen FAQ,
 * and whether the configs were saved.
 */
public interface IRobotView {

    void showList(List<List<RobotIssuesItem>> robotIssuesItems);

    void onGetProblemInfo(ProblemInfo problemInfo);

    void toFAQPage(FAQInfo faqInfo);

    void onGetConfigsSuccess();

    void onGetConfigsFail();
}
