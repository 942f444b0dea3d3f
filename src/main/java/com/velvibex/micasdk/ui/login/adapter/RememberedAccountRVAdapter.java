/*
 * Adapter that shows saved users as rows in a RecyclerView, one TextView per row; it reads the
 * caller's list directly and reports taps through an optional OnItemClick listener that is set
 * after construction.
 */
package com.velvibex.micasdk.ui.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvibex.baselib.utils.StringU;
import com.velvibex.micasdk.R;
import com.velvibex.micasdk.repository.bean.User;

import java.util.List;

/**
 * 记住的帐号列表：one row per saved user, showing its phone or else its email.
 */
public class RememberedAccountRVAdapter extends RecyclerView.Adapter<RememberedAccountRVAdapter.AccountHolder> {

    /**
     * One method, so LoginFrag can pass a lambda.
     */
    public interface OnItemClick {
        void onItemClick(int position, View itemView, User user);
    }

    private final Context context;
    /**
     * Held by reference, not copied, so the caller's later changes appear once the adapter is
     * notified; null counts as an empty list.
     */
    private final List<User> userList;
    /**
     * May stay null; taps are then ignored.
     */
    private OnItemClick onItemClick;

    public RememberedAccountRVAdapter(Context context, List<User> userList) {
        this.context = context;
        this.userList = userList;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.mts_item_remembered_account, parent, false);
        return new AccountHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
        User user = userList.get(position);
        // A null or empty phone number falls back to the email, so a user saved with only an email
        // still gets a label.
        holder.tv_mts_remembered_account.setText(StringU.isNotNullOrEmpty(user.getPhoneNum()) ? user.getPhoneNum() : user.getEmail());
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, not captured at bind time, so rows moved since
            // binding still pass the right user; NO_POSITION marks a row being removed, and that
            // tap is dropped.
            int pos = holder.getAdapterPosition();
            if (onItemClick != null && pos != RecyclerView.NO_POSITION) {
                onItemClick.onItemClick(pos, v, userList.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList == null ? 0 : userList.size();
    }

    static class AccountHolder extends RecyclerView.ViewHolder {
        final TextView tv_mts_remembered_account;

        AccountHolder(@NonNull View itemView) {
            super(itemView);
            tv_mts_remembered_account = itemView.findViewById(R.id.tv_mts_remembered_account);
        }
    }
}
