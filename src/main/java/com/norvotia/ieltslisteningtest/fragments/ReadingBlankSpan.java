/*
 * Turns a blank in reading question text into a clickable span. A click builds a new alert dialog
 * holding one plain-text input each time, so no earlier text carries over. The OK button hands the
 * input and the clicked view to BlankInputListener.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.model.AnswerRange;
import com.norvotia.ieltslisteningtest.model.LinkSpan;

/**
 * Clickable blank in question text; the dialog's OK answer becomes this span's label.
 */
class ReadingBlankSpan extends LinkSpan {
	
	/**
	 * The fragment whose hostActivity is the context for every dialog and input this span builds.
	 */
	final ReadingDetailFragment fragment;
	
	ReadingBlankSpan(ReadingDetailFragment fragment, AnswerRange owner, String questionNumber, int blankLength) {
		super(owner, questionNumber, blankLength);
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View widget) {
		// Locked ranges open no dialog, so their answer cannot change.
		if (owner.locked)
			return;
		
		// The builder and the EditText are created anew on each click, so one blank's typed text
		// never appears in another blank's dialog.
		final AlertDialog.Builder alert = new AlertDialog.Builder(fragment.hostActivity, R.style.MyAlertDialogStyle);
		
		alert.setTitle("Fill in the blank");
		final EditText input = new EditText(fragment.hostActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The text color is forced to opaque white instead of taking the theme's color.
        input.setTextColor(0xFFFFFFFF);
        
		alert.setView(input);
		// The listener rewrites the clicked TextView; Cancel leaves label and text unchanged.
		alert.setPositiveButton("OK", new BlankInputListener(this, input, widget));
        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling only dismisses the dialog; the OK listener is never invoked.
                        dialog.cancel();
                    }
                });
        alert.show();
	}
}
