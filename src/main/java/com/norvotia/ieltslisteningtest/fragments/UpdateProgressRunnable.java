/*
 * Runs on the UI thread after each progress reading. It copies the percentage into lesson.notes,
 * so the row shows it when next bound, and it marks the lesson downloaded at 100. When the row is
 * on screen, it fetches the row view again, because rows are recycled, and updates the text and
 * icon.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.ieltslisteningtest.R;

class UpdateProgressRunnable implements Runnable {
    final DownloadTask task;

    UpdateProgressRunnable(DownloadTask task) {
        this.task = task;
    }

    public void run() {
        task.lesson.notes = task.fragment.progressMap.get(task.position) + " %";
        if (task.fragment.progressMap.get(task.position) >= 100) {
            task.lesson.isDownloaded = true;
        }

        // Rows off screen skip the view update and show notes when getView binds them later.
        if (task.position >= task.listView.getFirstVisiblePosition()
                && task.position <= task.listView.getLastVisiblePosition()) {

            task.itemView = task.fragment.getChildView(task.position, task.listView);
            task.progressText = (TextView) task.itemView.findViewById(R.id.text_progress);
            task.downloadButton = (ImageButton) task.itemView.findViewById(R.id.btn_download);

            task.progressText.setText(task.lesson.notes);
            if (task.fragment.progressMap.get(task.position) >= 100) {
                if (task.downloadButton != null) {
                    task.downloadButton.setBackgroundResource(R.drawable.delete_file);
                    // notes is cleared once the delete icon is shown, so a later bind shows no
                    // percentage for the finished lesson.
                    task.lesson.notes = "";
                }
            }
        }
    }
}
