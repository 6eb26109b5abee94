/*
 * Clickable span tied to an AnswerRange and a question number, drawn bold in linkColor (blue by
 * default); clicking it does nothing here.
 */
package com.norvotia.ieltslisteningtest.model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan
{
	public AnswerRange owner;
	public String label, questionNumber;
	public int linkColor, blankLength;

	public LinkSpan(AnswerRange owner, String questionNumber, int blankLength)
	{
		this.owner = owner;
		this.label = "";
		this.questionNumber = questionNumber;
		this.linkColor = Color.BLUE;
		this.blankLength = blankLength;
	}

	@Override
	public void onClick(View widget)
	{
	}

	// override this method for custom operations
	@Override
	public void updateDrawState(TextPaint ds)
	{
		// The base class sets the default link color and underline first, so the color set next
		// replaces its color.
		super.updateDrawState(ds);
		ds.setColor(linkColor);
		ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
	}
}
