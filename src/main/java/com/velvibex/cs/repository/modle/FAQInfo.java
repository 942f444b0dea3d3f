/*
 * FAQ that Gson fills and RobotActivity.toFAQPage shows; only title and answer are read.
 */
package com.velvibex.cs.repository.modle;

/**
 * One FAQ: {"id":1,"title":"...","answer":"..."}.
 */
public class FAQInfo {

    private long id;
    private String title;
    private String answer;

    public String getTitle() {
        return title;
    }

    public String getAnswer() {
        return answer;
    }
}
