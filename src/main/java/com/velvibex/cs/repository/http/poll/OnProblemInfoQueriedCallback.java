package com.velvibex.cs.repository.http.poll;

import com.velvibex.cs.repository.modle.ProblemInfo;

/**
 * Outcome of QueryUsersProblemOnce.query: each query ends in at most one of these, and in none
 * once the activity is gone.
 */
public interface OnProblemInfoQueriedCallback {

    void onSuccess(ProblemInfo problemInfo);

    /**
     * The server answered, but with an error or data that could not be read.
     */
    void onFail(String errorMsg);

    /**
     * No network, or no answer from the server.
     */
    void onNetConnectFail(String errorMsg);
}
