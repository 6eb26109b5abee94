/*
 * Serializable data holder for one exam part; the constructor sets number, name, description and
 * category, and the other fields keep their defaults.
 */
package com.norvotia.ieltslisteningtest.model;

import java.io.Serializable;

public class ExamPart implements Serializable {
    public int number;
    public String name, description, category;

    public boolean isDownloaded = false, fileChecked = false;
    /**
     * Only notes starts as an empty string; quiz, vocab and topic start null.
     */
    public String quiz, vocab, topic, notes = "";
    public int listPosition, level;

    public ExamPart(int number, String name, String description, String category) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.category = category;
    }
}
