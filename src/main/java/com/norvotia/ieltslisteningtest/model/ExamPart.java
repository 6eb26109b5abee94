package com.norvotia.ieltslisteningtest.model;

import java.io.Serializable;

/**
 * Serializable so it can be put in a Bundle. notes starts empty while the other strings start
 * null.
 */
public class ExamPart implements Serializable {
    public int number;
    public String name, description, category;

    public boolean isCompleted = false, isSelected = false;
    public String subtitle, title, answer, notes = "";
    public int wordCount, sortOrder;

    public ExamPart(int number, String name, String description, String category) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.category = category;
    }
}
