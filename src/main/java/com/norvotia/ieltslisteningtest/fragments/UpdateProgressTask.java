/*
 * Runs on the UI thread after each progress sample. It copies the percentage from the fragment's
 * progress map into the section's note and marks the section as having its audio file at 100. If
 * the row is on screen, it updates the row's progress text and, at 100, swaps its button to the
 * delete icon.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.view.View;

import com.norvotia.ieltslisteningtest.R;

class UpdateProgressTask implements Runnable {
    final DownloadProgressTask task;

    UpdateProgressTask(DownloadProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.section.note = task.fragment.getProgressMap(task.sectionNumber).get(task.position) + " %";

        if (task.fragment.getProgressMap(task.sectionNumber).get(task.position) >= 100) {
            task.section.hasAudioFile = true;
        }

        if (task.position >= task.listView.getFirstVisiblePosition() && task.position <= task.listView.getLastVisiblePosition()) {
            View rowView = task.fragment.getRowView(task.position, task.listView);
            task.fragment.getProgressText(task.sectionNumber, rowView).setText(task.section.note);

            if (task.fragment.getProgressMap(task.sectionNumber).get(task.position) >= 100 && task.downloadButton != null) {
                task.fragment.getDownloadButton(task.sectionNumber, rowView).setBackgroundResource(R.drawable.delete_file);
                // Clearing the note after the icon swap means later binds show no percentage.
                task.section.note = "";
            }
        }
    }
}
