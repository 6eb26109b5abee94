/*
 * Dialog button handler for one reading blank. On a click it trims the text typed in the EditText,
 * stores it as the blank span's label, and writes it into the target TextView over the blank's
 * range, padded or cut to the blank's length by the fragment's padOrTruncate.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class BlankInputListener implements DialogInterface.OnClickListener {
	final ReadingBlankSpan blankSpan;
	final EditText  input;
	final View targetView;
	
	BlankInputListener(ReadingBlankSpan blankSpan, EditText input, View targetView) {
		this.blankSpan = blankSpan;
		this.input = input;
		this.targetView = targetView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
        // update text
        String value = input.getText().toString().trim();
        // Input that is empty after trimming changes nothing, so the blank keeps its previous
        // label and text.
        if (value.length() > 0) {
			blankSpan.label = value;
	        SpannableStringBuilder ssb = new SpannableStringBuilder(((TextView)targetView).getText());
	        ssb = ssb.replace(blankSpan.owner.start, blankSpan.owner.end, blankSpan.fragment.padOrTruncate(value, blankSpan.blankLength)); 
	        ((TextView)targetView).setText(ssb, TextView.BufferType.SPANNABLE);
        }
    }
}
