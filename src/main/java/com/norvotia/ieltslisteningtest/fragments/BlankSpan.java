/*
 * A clickable blank in question text. While its AnswerRange is not locked, a tap opens a dialog
 * with a plain text field; OK hands the field to BlankAnswerListener and Cancel closes the dialog.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.model.AnswerRange;
import com.norvotia.ieltslisteningtest.model.LinkSpan;

class BlankSpan extends LinkSpan {
	/**
	 * The owning fragment supplies the dialog's Context through its activity field, and the
	 * fitToLength used when the entered answer is written back.
	 */
	final ListeningDetailFragment fragment;
	
	public BlankSpan(ListeningDetailFragment fragment, AnswerRange range, String qno, int blankLength) {
		super(range, qno, blankLength);
		this.fragment = fragment;
	}

	@Override public void onClick(View widget) {
		if (owner.locked==false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity, R.style.MyAlertDialogStyle);
			builder.setTitle("Fill in the blank");

			final EditText input = new EditText(fragment.activity);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setTextColor(Color.WHITE);
			builder.setView(input);

			builder.setPositiveButton("OK", new BlankAnswerListener(this, input, widget));
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.show();
		}
	}
	
}
