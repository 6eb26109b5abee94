/*
 * A clickable blank inside question text. A tap opens a dialog with one text field, and its OK
 * button passes the field, this span and the tapped view to FillBlankAnswerListener, which stores
 * the answer. The fragment supplies the activity for the dialog and the length-fitting helper the
 * listener uses.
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

class FillBlankSpan extends LinkSpan {
    final QuizDetailFragment fragment;

    FillBlankSpan(QuizDetailFragment quizDetailFragment, AnswerRange answerRange, String questionNumber, int blankLength) {
        super(answerRange, questionNumber, blankLength);
        fragment = quizDetailFragment;
    }

    @Override
    public void onClick(final View v) {
        // Taps are ignored while the owning range is locked, so no dialog opens and the answer
        // can't change.
        if (!owner.locked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity, R.style.MyAlertDialogStyle);
            builder.setTitle("Fill in the blank");
            EditText editText = new EditText(fragment.activity);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTextColor(Color.WHITE);
            builder.setView(editText);
            builder.setPositiveButton("OK", new FillBlankAnswerListener(this, editText, v));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        }
    }
}
