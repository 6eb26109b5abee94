/*
 * Shows the word list of one word set, chosen by the "wordset" argument, and lets the user hear,
 * say and look up each word, and download that set's audio. Each row carries three buttons whose
 * tag is the normalised word: one plays a stored mp3, one starts speech recognition whose result
 * comes back in onActivityResult and is scored against lastSearch, and one opens a meaning dialog.
 * Tapping the status text asks to download a zip archive into the set's folder under the app's
 * external files directory. A worker thread polls progress into the status text, and a receiver
 * registered in onCreateView unzips the archive on completion; both find the download through
 * downloadId. onAttach must run before onCreateView because nearly every method uses the stored
 * activity.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.WordMeaningDialog;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class VocabularyFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and never cleared; the adapter, download code and dialogs all use it as
     * their context.
     */
    private FragmentActivity activity;
    private ListView listView;
    private ArrayList<String> wordList;
    private VocabAdapter adapter;
    private Typeface typeface;
    /**
     * True from the start of a clip until its completion listener or an error resets it; while
     * true, playAudio returns at once, so only one clip plays at a time.
     */
    private boolean isPlaying = false;

    private String downloadUrl;
    /**
     * Archive name for this word set; it is also the destination file name and the key used to
     * spot a download of it that is already queued.
     */
    private String fileName;
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; the polling thread and DownloadReceiver both filter on it so they
     * only track this fragment's download.
     */
    private long downloadId;
    private TextView statusText;
    private DownloadReceiver downloadReceiver;
    /**
     * Written by the polling thread and read later inside a UI runnable, so the text shows the
     * latest value at the time the runnable runs.
     */
    private int downloadProgress;
    /**
     * Holds the word across the recognizer round trip, since the activity result does not carry
     * the word being practised.
     */
    private String lastSearch;

    private View.OnClickListener listenListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Tag is the lowercased, trimmed word set in getView, so a row "Apple" plays
            // "apple.mp3" from the set's folder.
            String word = v.getTag().toString() + ".mp3";
            playAudio(word, (ImageButton) v);
        }
    };

    private View.OnClickListener speakListener = new View.OnClickListener() {
        public void onClick(View v) {
            String word = v.getTag().toString();
            // Stored before launching the recognizer; onActivityResult compares the spoken text
            // with this value.
            lastSearch = word.trim().toLowerCase();
            startSpeechRecognition(word);
        }
    };

    private View.OnClickListener dictListener = new View.OnClickListener() {
        public void onClick(View v) {
            WordMeaningDialog dlg = new WordMeaningDialog(activity, v.getTag().toString().trim());
            dlg.show();
        }
    };

    /**
     * Removes question marks, full stops, exclamation marks and commas, lowercases and trims both
     * texts, then needs an exact match; spoken "Apple." against "apple" gives "apple" twice and
     * passes, while inner spaces are kept, so "ice cream" against "icecream" fails.
     */
    private String evaluatePronunciation(String spokenWord, String correctWord) {
        correctWord = correctWord.replace("?", "").replace(".", "").replace("!", "").replace(",", "")
                .toLowerCase().trim();
        spokenWord = spokenWord.replace("?", "").replace(".", "").replace("!", "").replace(",", "")
                .toLowerCase().trim();
        if (correctWord.equalsIgnoreCase(spokenWord))
            return "AWESOME!\n\nYour pronunciation is correct.";
        else
            return "WRONG!\n\nTRY AGAIN";
    }

    /**
     * Stored in the row's tag so a recycled row reuses its buttons and listeners instead of
     * looking them up again.
     */
    private static class ViewHolder {
        public ImageButton listenButton;
        public ImageButton speakButton;
        public ImageButton dictButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the search box.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wordlist, container, false);

        this.listView = (ListView) view.findViewById(R.id.lstList);

        statusText = (TextView) view.findViewById(R.id.txtDownload);
        statusText.setOnClickListener(this);

        // Must run before words1Db is read on the next line.
        AppUtils.initWordsDb(activity);
        // Full list for this set; searches filter from it and loadList(false, ...) shows it again.
        this.wordList = AppUtils.words1Db.getWordList(this.getArguments().getInt("wordset"));
        loadList(false, "");

        int wordset = this.getArguments().getInt("wordset");
        downloadUrl = "https://vocab-audio.example/vocab2/";
        // Word sets 0 to 4 each map to one archive; any other value leaves fileName unset.
        if (wordset == 0) {
            fileName = "mostcommon.zip";
        } else if (wordset == 1) {
            fileName = "ielts_academic.zip";
        } else if (wordset == 2) {
            fileName = "toeic.zip";
        } else if (wordset == 3) {
            fileName = "toefl.zip";
        } else if (wordset == 4) {
            fileName = "kidwords.zip";
        }

        downloadUrl = downloadUrl + fileName;

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadReceiver();
        // Registered on each view creation; the matching unregisterReceiver call is in onDestroyView().
        activity.registerReceiver(downloadReceiver, filter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1234 is the request code used in startSpeechRecognition; only the first entry of the
        // recognizer's list is scored.
        if (requestCode == 1234 && resultCode == FragmentActivity.RESULT_OK && data != null) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            AppUtils.showAlert(activity, evaluatePronunciation(thingsYouSaid.get(0), lastSearch));
        }

    }

    public void onAttach(Context c) {
        super.onAttach(c);
        // Requires the host to be a FragmentActivity; a different host fails with a cast exception
        // here.
        this.activity = (FragmentActivity) c;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);
        MenuItem menu_search = menu.findItem(R.id.menu_search);

        // Built with the action bar's themed context so it matches the toolbar; the cast requires
        // the host to be MainActivity.
        SearchView mSearchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());

        MenuItemCompat.setShowAsAction(menu_search, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItemCompat.setActionView(menu_search, mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The list is filtered only on submit; typing alone changes nothing because
            // onQueryTextChange just returns false.
            public boolean onQueryTextSubmit(String query) {
                loadList(true, query);
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Both handlers return true so the search item may expand and collapse; neither touches
        // the list.
        MenuItemCompat.setOnActionExpandListener(menu_search, new MenuItemCompat.OnActionExpandListener() {

            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void playAudio(String file, final ImageButton button) {
        try {
            if (isPlaying)
                return;

            // Path is relative to the app's external files directory: prefix, set number, slash,
            // file name, the same folder the download is unzipped into.
            file = AppUtils.wordSetDirPrefix + this.getArguments().getInt("wordset") + "/" + file;
            if (!new File(activity.getExternalFilesDir(null), file).exists()) {
                AppUtils.showAlert(activity, "Please download audios before listening.");
                return;
            }

            // Flag and disabled button are set before playback so taps during the clip are ignored
            // until completion restores them.
            isPlaying = true;
            if (button != null) {
                button.setEnabled(false);
                button.setImageResource(R.drawable.speaking);
            }
            // MediaPlayer.create returns null when it cannot prepare the file; the resulting
            // exception on start lands in the catch block, which undoes the flag and button.
            MediaPlayer mp = MediaPlayer.create(activity,
                    Uri.parse(activity.getExternalFilesDir(null).getPath() + "/" + file));

            mp.start();

            // Releases the player when the clip ends and puts the button back to its idle image.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    mp.release();

                    if (button != null) {
                        button.setEnabled(true);
                        button.setImageResource(R.drawable.speak);
                    }
                }

            });

        } catch (Exception ex) {
            isPlaying = false;
            if (button != null) {
                button.setEnabled(true);
                button.setImageResource(R.drawable.speak);
            }
        }
    }

    /**
     * Builds a fresh adapter on every call, using either the filtered results or the full list; an
     * exception leaves the previous adapter on screen.
     */
    private void loadList(boolean isSearch, String keyword) {
        try {

            if (isSearch) {
                ArrayList<String> results = filterWords(keyword);
                adapter = new VocabAdapter(activity, R.layout.row_vocab2, results);
                this.listView.setAdapter(adapter);
            } else {
                adapter = new VocabAdapter(activity, R.layout.row_vocab2, wordList);
                this.listView.setAdapter(adapter);
            }

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Binds each word to a row_vocab2 row; the three buttons share the fragment's listeners and
     * tell words apart only by their tag.
     */
    private class VocabAdapter extends ArrayAdapter<String> {
        private ArrayList<String> words;

        public VocabAdapter(Context context, int textViewResourceId, ArrayList<String> words) {
            super(context, textViewResourceId, words);
            this.words = words;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            VocabularyFragment.ViewHolder holder = null;

            if (row == null) {

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_vocab2, null);

                holder = new VocabularyFragment.ViewHolder();
                holder.listenButton = (ImageButton) row.findViewById(R.id.cmdListen);
                holder.listenButton.setOnClickListener(listenListener);

                holder.speakButton = (ImageButton) row.findViewById(R.id.cmdListen1);
                holder.speakButton.setOnClickListener(speakListener);

                holder.dictButton = (ImageButton) row.findViewById(R.id.cmdDict);
                holder.dictButton.setOnClickListener(dictListener);

                row.setTag(holder);

            } else {
                holder = (VocabularyFragment.ViewHolder) row.getTag();
            }

            // The same lowercased, trimmed form goes to all three tags and the label, so "  Apple
            // " becomes "apple" everywhere.
            String w = words.get(position);

            w = w.toLowerCase();
            w = w.trim();

            if (w != null) {
                holder.listenButton.setTag(w);
                holder.speakButton.setTag(w);
                holder.dictButton.setTag(w);

                TextView tt = (TextView) row.findViewById(R.id.bottomtext);
                tt.setTypeface(typeface);

                tt.setText(w);
            }

            return row;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so each view creation leaves one receiver at
        // most.
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks for free-form US English recognition and shows the word as the prompt; without a
     * recognizer app, startActivityForResult throws ActivityNotFoundException and a toast is shown
     * instead.
     */
    private void startSpeechRecognition(String lesson) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Repeat Word:\n" + lesson);

        try {
            this.startActivityForResult(intent, 1234);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, this.getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private void startDownload() {

        // Without a network no request is queued and no thread is started.
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showAlert(activity, "Network unavailable!");
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        // The status flags are OR-ed, so the query returns every pending, running or paused
        // download of any app request known to this manager.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED);

        Cursor cursor = downloadManager.query(query);
        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);

        // Check if this file is already queued or being downloaded
        boolean isDownloading = false;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (!isDownloading) {

                // Only the file-name part of each URI is compared, ignoring case, and once a match
                // is found the flag stays true.
                isDownloading = (fileName.equalsIgnoreCase(AppUtils.getFileName(cursor.getString(uriIndex))));
            }

        }
        cursor.close();
        // If the file is already being downloaded or queued to download, do
        // not start another download
        if (!isDownloading) {
            // Removes an earlier archive at the destination so the new one is saved under the exact
            // name that the unzip step later opens; a running download of it is left alone.
            deleteExistingFile();

            Uri Download_Uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            // Restrict the types of networks over which this download may
            // proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
            // Set the title of this download, to be displayed in
            // notifications(if enabled).
            request.setTitle("English Vocabulary");
            // Set a description of this download, to be displayed in
            // notifications (if enabled)
            request.setDescription("Downloading data");

            // Destination is the set's folder plus the archive name, the same path that
            // deleteExistingFile removes and the unzip step reads.
            request.setDestinationInExternalFilesDir(activity, null, AppUtils.wordSetDirPrefix + this.getArguments().getInt("wordset")
                    + "/" + fileName);
            downloadId = downloadManager.enqueue(request);

            // Create a new thread to monitor the progress of downloading
            new Thread(new Runnable() {
                public void run() {
                    boolean downloading = true;
                    while (downloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        Cursor cursor = downloadManager.query(q);
                        if (!cursor.moveToFirst()) {
                            // The download was removed, stop monitoring it
                            cursor.close();
                            break;
                        }
                        int bytes_so_far = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int total_size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        // DownloadManager reports -1 while the total is unknown, so nothing is
                        // shown until a size exists; multiplying in long keeps 30,000,000 bytes ×
                        // 100 from overflowing int, and 512,000 of 1,024,000 bytes gives 50.
                        if (total_size > 0) {
                            downloadProgress = (int) (bytes_so_far * 100L / total_size);

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    statusText.setText("Downloading... " + String.valueOf(downloadProgress) + "%");

                                    // At 100 percent the text warns not to quit, since the unzip
                                    // step follows in the receiver.
                                    if (downloadProgress >= 100) {
                                        statusText.setText("Saving files... Do NOT quit the app.");
                                    }
                                }
                            });
                        }

                        // Closed on every pass so each loop iteration holds one cursor at most.
                        cursor.close();
                    }

                }
            }).start();
        } else {
            AppUtils.showAlert(activity, "The data is being downloaded.");
        }
    }

    private void deleteExistingFile() {
        // Same relative path that the download request uses as its destination.
        File existingFile = new File(activity.getExternalFilesDir(null), AppUtils.wordSetDirPrefix + this.getArguments().getInt("wordset") + "/" + fileName);
        if (existingFile.exists())
            existingFile.delete();

    }

    /**
     * Case-insensitive substring match that keeps each word's original casing: "APP" matches
     * "apple" and "snapping".
     */
    private ArrayList<String> filterWords(String keyword) {
        if (keyword.trim() == "") {
            return wordList;
        }

        ArrayList<String> myresults = new ArrayList<String>();

        for (String word : wordList) {
            if ((word.toLowerCase()).contains(keyword.toLowerCase())) {
                myresults.add(word);
            }
        }

        return myresults;
    }

    // Reports the result of the audio download once the download manager finishes
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each word set's page handles only the completion of its own download.
            if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                // The broadcast carries no status, so it is read back from the manager for this
                // id.
                DownloadManager.Query query = new DownloadManager.Query();
                // Set the query filter to match the result from the download
                // manager
                query.setFilterById(downloadId);

                Cursor cursor = downloadManager.query(query);

                if (cursor.moveToFirst())
                    handleDownloadStatus(cursor);
                cursor.close();
            }
        }

    }

    /**
     * Turns the download status into a message; only a successful download leads to unzipping, and
     * any other status, including paused or running, shows the connection error text.
     */
    private void handleDownloadStatus(Cursor cursor) {
        String msg = "";
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

        switch (status) {
            case DownloadManager.STATUS_FAILED:
                msg = "FAILED";
                break;

            case DownloadManager.STATUS_PAUSED:
                msg = "STATUS_PAUSED";
                break;

            case DownloadManager.STATUS_PENDING:
                msg = "PENDING";
                break;

            case DownloadManager.STATUS_RUNNING:
                msg = "RUNNING";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download Complete.";

                break;

            default:
                msg = "";
                break;
        }

        if (msg.equalsIgnoreCase("download complete.")) {
            try {
                // Extracts the archive into the set's folder; when that succeeds the archive is
                // deleted and the status reads "Completed.", otherwise a storage alert is shown,
                // and exceptions leave the status text unchanged.
                boolean isUnzipped = AppUtils.unzip(activity,
                        AppUtils.wordSetDirPrefix + this.getArguments().getInt("wordset") + "/" + fileName,
                        AppUtils.wordSetDirPrefix + this.getArguments().getInt("wordset"));

                if (isUnzipped) {
                    new File(activity.getExternalFilesDir(null), AppUtils.wordSetDirPrefix + this.getArguments().getInt("wordset") + "/"
                            + fileName).delete();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            statusText.setText("Completed.");
                        }
                    });
                } else {
                    AppUtils.showAlert(activity,
                            "Error when generating audio files on your device. Please check device's storage and try to download again.");
                }
            } catch (Exception ex) {
            }
        } else {
            statusText.setText("Error. Please check your internet connection.");
        }

    }

    /**
     * Tapping the status text asks for confirmation first; only the Download button starts a
     * download, and Cancel just closes the dialog.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.txtDownload) {
            new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle).setTitle("Vocabulary Listening")
                    .setMessage("Do you want to download audios?")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })

                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startDownload();

                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();

        }
    }
}
