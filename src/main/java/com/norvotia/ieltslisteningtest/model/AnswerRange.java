/*
 * A plain mutable holder whose fields are public and set directly by callers; locked starts false
 * until a caller sets it.
 */
package com.norvotia.ieltslisteningtest.model;

/**
 * The expected answer of a blank and the start and end of the blank in its line. A locked range
 * opens no input dialog.
 */
public class AnswerRange
{
	public String answer;
	public int start, end;
	public boolean locked = false;

	public AnswerRange(String answer, int start, int end)
	{
		this.answer = answer;
		this.start = start;
		this.end = end;
	}
}
