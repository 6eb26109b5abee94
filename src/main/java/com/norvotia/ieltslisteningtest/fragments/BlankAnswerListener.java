/*
 * Handles the OK button of the fill-in dialog. A non-empty trimmed entry becomes the span's label
 * and is written over the blank in the TextView, padded or cut to the blank's length.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class BlankAnswerListener implements DialogInterface.OnClickListener {
	final private BlankSpan span;
	final private EditText input; 
	final private View widget;
	
	public BlankAnswerListener(BlankSpan span, EditText input, View widget) {
		this.span = span;
		this.input = input;
		this.widget = widget;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String answer = input.getText().toString().trim();
		if (answer.length()>0) {
			span.label = answer;
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder(((TextView)widget).getText());
			// Fitting to blankLength keeps the text length unchanged, so the start and end offsets
			// stored in the other AnswerRanges stay valid.
			stringBuilder = stringBuilder.replace(span.owner.start, span.owner.end, span.fragment.fitToLength(answer, span.blankLength));		
			((TextView) widget).setText(stringBuilder, TextView.BufferType.SPANNABLE);
		}
	}
}
