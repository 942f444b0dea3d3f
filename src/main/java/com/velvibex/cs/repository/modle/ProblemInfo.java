/*
 * Gson binds the query's data object here. RobotActivity reads hasProblem first, then maps state
 * to replied, closed, or waiting for any other value. Fields absent from the JSON keep Java
 * defaults, so a missing state means 0.
 */
package com.velvibex.cs.repository.modle;

import com.google.gson.annotations.SerializedName;

/**
 * The user's problem: {"has_problem":false} or {"has_problem":true,"id":1,"content":"...","state":0|1|2,"reply":"..."}.
 */
public class ProblemInfo {

    public static final int STATE_REPLIED = 1;
    public static final int STATE_CLOSED = 2;

    @SerializedName("has_problem")
    private boolean hasProblem;
    private long id;
    private String content;
    private int state;
    private String reply;

    public boolean isHasProblem() {
        return hasProblem;
    }

    public String getContent() {
        return content;
    }

    public int getState() {
        return state;
    }

    public String getReply() {
        return reply;
    }
}
