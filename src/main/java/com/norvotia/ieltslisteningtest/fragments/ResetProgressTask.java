/*
 * Runs on the UI thread to set the progress text captured by a DownloadProgressTask to 0 %.
 */
package com.norvotia.ieltslisteningtest.fragments;

class ResetProgressTask implements Runnable {
    final DownloadProgressTask task;

    ResetProgressTask(DownloadProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.progressText.setText("0 %");
    }
}
