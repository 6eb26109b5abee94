/*
 * Posted by DownloadTask at the start, on the UI thread, to show "0 %" in the row found then.
 */
package com.norvotia.ieltslisteningtest.fragments;

class ResetProgressRunnable implements Runnable {
    final DownloadTask task;

    ResetProgressRunnable(DownloadTask task) {
        this.task = task;
    }

    public void run() {
        task.progressText.setText("0 %");
    }
}
