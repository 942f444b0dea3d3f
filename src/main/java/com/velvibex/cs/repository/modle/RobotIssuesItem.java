/*
 * Gson-bound prologue entry. typeId stays a string, which RobotActivity compares with "0" to pick
 * headings. Being transient, issuesSort is skipped by Gson in both directions and holds only what
 * is set after parsing.
 */
package com.velvibex.cs.repository.modle;

import com.google.gson.annotations.SerializedName;

/**
 * One prologue entry: {"id":1,"title":"...","type_id":"1","sort":1}; type_id "0" is a heading.
 */
public class RobotIssuesItem {

    private long id;
    private String title;
    @SerializedName("type_id")
    private String typeId;
    private int sort;
    // the number shown before the title, set by RobotP (0 for headings)
    private transient int issuesSort;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeId() {
        return typeId;
    }

    public int getSort() {
        return sort;
    }

    public int getIssuesSort() {
        return issuesSort;
    }

    public void setIssuesSort(int issuesSort) {
        this.issuesSort = issuesSort;
    }
}
