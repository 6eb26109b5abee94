/*
 * Handles the OK button of the fill-in-the-blank dialog: it takes the typed text and writes it
 * into the blank that was tapped in the question text view.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class FillBlankAnswerListener implements DialogInterface.OnClickListener {
    final FillBlankSpan span;
    final EditText editText;
    final View view;

    FillBlankAnswerListener(FillBlankSpan fillBlankSpan, EditText editText, View view) {
        span = fillBlankSpan;
        this.editText = editText;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String answer = editText.getText().toString().trim();
        // Input that is empty or only whitespace changes nothing, so the span keeps its earlier
        // label and the view keeps its underscores or earlier answer. Input such as "  river " is
        // stored as "river".
        if (answer.length() > 0) {
            span.label = answer;
            // The answer is fit to span.blankLength characters, so the owner's start and end still
            // cover the blank.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(((TextView) view).getText());
            ((TextView) view).setText(spannableStringBuilder.replace(span.owner.start,
                    span.owner.end, span.fragment.fitToLength(answer, span.blankLength)),
                    TextView.BufferType.SPANNABLE);
        }
    }
}
