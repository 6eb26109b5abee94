/*
 * Polls one DownloadManager download on a background thread and reports its percentage to a list
 * row. The constructor runs on the UI thread and captures the row, plus that section's progress
 * text and download button. run posts ResetProgressTask, then queries the download by id in a
 * loop. Each pass with a known size stores the percentage in the fragment's progress map for the
 * section's column, keyed by list position, and posts UpdateProgressTask.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.ieltslisteningtest.model.ListeningSection;

class DownloadProgressTask implements Runnable {
    final TestListFragment fragment;
    final ListView listView;
    final int position;
    final int sectionNumber;
    final long downloadId;
    final ListeningSection section;

    View rowView;
    final ImageButton downloadButton;
    final TextView progressText;

    DownloadProgressTask(TestListFragment fragment, ListView listView, int position, int sectionNumber, long downloadId, ListeningSection section) {
        this.fragment = fragment;
        this.listView = listView;
        this.position = position;
        this.sectionNumber = sectionNumber;
        this.downloadId = downloadId;
        this.section = section;

        // getChildAt takes an index among the views on screen, so the list position is offset by
        // the first visible position; e.g. position 7 with first visible 5 gives child 2.
        this.rowView = this.listView.getChildAt(this.position - this.listView.getFirstVisiblePosition());
        this.progressText = this.fragment.getProgressText(this.sectionNumber, this.rowView);
        this.downloadButton = this.fragment.getDownloadButton(this.sectionNumber, this.rowView);
    }

    @Override
    public void run() {
        try {
            boolean downloading = true;

            fragment.activity.runOnUiThread(new ResetProgressTask(this));

            // poll the download manager until the download has succeeded or failed
            while (downloading) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = fragment.downloadManager.query(query);
                // the download entry is gone, nothing left to track
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    break;
                }
                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Both end states stop the loop after this pass, so the final byte counts are
                // still reported below.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    downloading = false;
                }

                // A total of zero or less means the size is unknown; skipping it also avoids
                // dividing by zero.
                if (bytes_total > 0) {
                    // The 100L widens the product to long so it cannot overflow int; e.g.
                    // 1,500,000 of 3,000,000 bytes gives 50.
                    final int dl_progress = (int)((bytes_downloaded * 100L) / bytes_total);
                    fragment.getProgressMap(sectionNumber).put(position, dl_progress);
                    fragment.activity.runOnUiThread(new UpdateProgressTask(this));
                }

                cursor.close();
            }
        } catch (Exception ex) {
        }

    }
}
