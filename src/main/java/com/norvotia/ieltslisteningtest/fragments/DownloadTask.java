/*
 * Polls the system DownloadManager for one enqueued download on its own thread and turns the byte
 * counts into a percentage stored in the fragment's progressMap under the row's list position. At
 * start it posts ResetProgressRunnable to the UI thread, and after each reading that has a known
 * size it posts UpdateProgressRunnable. Polling ends when the download succeeds, fails or no
 * longer has a row, and any exception also ends it silently.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.model.ExamPart;

class DownloadTask implements Runnable {
    final NewsListFragment fragment;
    final ListView listView;
    final int position;
    final long downloadId;
    final ExamPart lesson;

    View itemView;
    TextView progressText;
    ImageButton downloadButton;

    DownloadTask(NewsListFragment fragment, ListView listview, int pos, long downloadId, ExamPart lesson) {
        this.fragment = fragment;
        this.listView = listview;
        this.position = pos;
        this.downloadId = downloadId;
        this.lesson = lesson;

        // The row view is found by its offset from the first visible row; for example, position 12
        // with first visible 10 gives child 2.
        itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        progressText = (TextView) itemView.findViewById(R.id.text_progress);
        downloadButton = (ImageButton) itemView.findViewById(R.id.btn_download);
    }

    public void run() {
        try {
            fragment.activity.runOnUiThread(new ResetProgressRunnable(this));

            boolean isDownloadFinished = false;
            while (!isDownloadFinished) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                Cursor c = fragment.downloadManager.query(q);
                if (c.getCount() >= 1) {
                    if (c.moveToFirst()) {
                        int downloadedBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int totalBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // The finish check comes before the progress update, so the last reading
                        // is still posted on the final pass.
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL
                                || downloadStatus == DownloadManager.STATUS_FAILED) {
                            isDownloadFinished = true;
                        }

                        // The total is not known at first, so this guard skips those readings and
                        // keeps the division below from dividing by zero.
                        if (totalBytes > 0) {
                            // The multiplication is done in long because a 30,000,000-byte file
                            // times 100 would overflow int; for example, 2,500,000 of 10,000,000
                            // bytes gives 25.
                            final int downloadProgress = (int) ((long) downloadedBytes * 100 / totalBytes);
                            fragment.progressMap.put(position, downloadProgress);

                            fragment.activity.runOnUiThread(new UpdateProgressRunnable(this));
                        }
                    }
                } else {
                    // the download was removed
                    isDownloadFinished = true;
                }

                // A new query runs on each pass, so its cursor is closed on every pass.
                c.close();
            }
        } catch (Exception ignored) {

        }
    }
}
