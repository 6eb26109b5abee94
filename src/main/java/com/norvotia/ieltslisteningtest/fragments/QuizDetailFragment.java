/*
 * Builds and runs the screen for one listening-test section. loadQuestions parses a text asset
 * line by line into views inside a FlowLayout: text with clickable blanks, checkbox groups, radio
 * groups, images and tables. Submit runs validateAnswers and then, after confirmation,
 * gradeAnswers, which walks the same child views to color them, count the score and build
 * resultHtml for submitAnswers to save; only after that can revealSolution fill in the answers.
 * The audio is fetched with DownloadManager into the app's external files directory, and the play
 * button plays that file or else streams the URL through one MediaPlayer per view.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.model.AnswerRange;
import com.norvotia.ieltslisteningtest.model.LinkSpan;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;

/**
 * Serves as the click listener for the submit, solution, download and play buttons, and onClick
 * tells them apart by view id.
 */
public class QuizDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the arguments in onCreateView. Its fileName picks both the question asset and the
     * audio file name, and its id keys the saved result and the bookmark.
     */
    private ListeningSection section;
    private ImageButton downloadButton;
    private ImageButton playButton;
    private FlowLayout flowContainer;
    // controls
    private SeekBar seekBar;
    private TextView progressText;
    private Button solutionButton;

    // others
    FragmentActivity activity;
    /**
     * Starts false and is set to true by submitAnswers. While false, the solution button only
     * alerts; once true, the submit button only alerts. loadQuestions resets it.
     */
    private boolean submitted = false;
    private MediaPlayer mediaPlayer;
    /**
     * Replaced on every buildClickableText call, so after loading it holds only the text built
     * last.
     */
    private SpannableStringBuilder formattedText = null;
    private Menu menu;
    private boolean favorite = false;
    /**
     * Set by loadQuestions and buildClickableText: each blank adds 1, each options group adds 1
     * and each checks group adds its maxAnswers. It is the denominator of the shown result.
     */
    private int questionCount;
    /**
     * Both values are in milliseconds, as returned by MediaPlayer.
     */
    private double currentPosition = 0;
    private double duration = 0;
    /**
     * Stays 0 until the first startPlayback gives the seek bar its max and listener, and is then
     * 1. Each new view resets it.
     */
    private int seekReady = 0;
    private TextView scoreText;
    /**
     * progressUpdater is posted on this handler every 100 ms while playback is tracked.
     */
    private Handler handler = new Handler();
    /**
     * paused flips on every play tap. prepared is true once a data source has been set, and
     * playbackFailed clears both.
     */
    private boolean paused = true;
    private boolean prepared = false;
    /**
     * Written by the download polling thread and read by the runnable it posts to the UI thread.
     */
    private int downloadPercent;
    /**
     * Cleared and rebuilt by gradeAnswers, one HTML line per question, and saved by submitAnswers.
     */
    private String resultHtml = "";
    // downloads
    private DownloadManager downloadManager;
    private String audioUrl;
    private String audioFileName;
    /**
     * Id of the download enqueued last. The completion receiver and the polling thread both query
     * by it.
     */
    private long downloadId;
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * HTML colors used in resultHtml for correct and wrong answers.
     */
    private String correctColor = "#1EA11B";
    private String wrongColor = "#C8152C";

    /**
     * Stops and releases the player and unregisters the receiver that onCreateView registered.
     * Setting mediaPlayer to null also makes any progressUpdater still posted stop rescheduling
     * itself, because it checks for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        seekBar = null;
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the layout and wires it up. scoreText must be bound before loadQuestions, which
     * writes to it. The receiver registered here is unregistered in onDestroyView(), so the two must stay
     * paired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        // The Bundle from getArguments() must carry a serializable "section".
        section = (ListeningSection) getArguments().getSerializable("section");
        // appDb has to be ready here because saveLastExam is called on it at the end of this
        // method.
        AppUtils.initAppDb(activity);
        downloadButton = (ImageButton)rootView.findViewById(R.id.download_btn);
        playButton = (ImageButton)rootView.findViewById(R.id.play_btn);
        flowContainer = (FlowLayout)rootView.findViewById(R.id.flowContainer);
        scoreText = (TextView)rootView.findViewById(R.id.txtScore);
        scoreText.setText("");
        seekBar = (SeekBar)rootView.findViewById(R.id.seekBar1);
        progressText = (TextView)rootView.findViewById(R.id.txtProgress);
        // Stays hidden until startDownload shows it to display the percentage.
        progressText.setVisibility(View.GONE);

        // Media Player, new with each view: nothing is set up or playing yet
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        prepared = false;
        paused = true;
        seekReady = 0;

        // load questions
        loadQuestions();

        // events
        rootView.findViewById(R.id.submit_btn).setOnClickListener(this);
        solutionButton = (Button) rootView.findViewById(R.id.solution_btn);
        solutionButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // download
        audioUrl = AppUtils.listeningBaseUrl;
        // The audio name is the asset name with ".txt" swapped for ".mp3", so "test1.txt" becomes
        // "test1.mp3". It is appended to the base URL and is also the file name under listeningDir
        // for downloading and playing.
        audioFileName = section.fileName.replace(".txt", ".mp3");
        audioUrl += audioFileName;

        // The receiver reports completion of the download whose id is stored in downloadId.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        activity.registerReceiver(downloadReceiver, filter);

        AppUtils.appDb.saveLastExam(section, 0);
        return rootView;
    }

    /**
     * onAttach runs before onCreateView, so activity is already set when the views and the player
     * are built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activity attached to Fragment
        activity = (FragmentActivity) context;
    }

    /**
     * The menu is kept because refreshFavoriteIcon and setFavorite change the icon of its first
     * item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        this.menu = menu;

        // update status of menu items
        refreshFavoriteIcon();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each tap flips favorite, and setFavorite both swaps the icon and stores the
            // bookmark.
            case R.id.action_bookmark:
                if(favorite) {
                    setFavorite(false);
                }
                else {
                    setFavorite(true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * onPause removed the progress updates, so they are restarted only if the audio is still
     * playing, and the bar first jumps to the last recorded position.
     */
    @Override
    public void onResume() {
        super.onResume();
        // resume progress update if is playing
        if(mediaPlayer != null && mediaPlayer.isPlaying())
        {
            seekBar.setProgress((int)currentPosition);
            handler.postDelayed(progressUpdater, 100);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    /**
     * Stops the 100 ms updates so they don't keep running while the fragment is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder alertBuilder;
        switch(v.getId())
        {
            // Asks before downloading again when the file already exists. startDownload deletes
            // the old copy before it enqueues the new one.
            case R.id.download_btn:
                String destinationPath = AppUtils.listeningDir + "/" + audioFileName;
                // This is the same path that togglePlayback, deleteAudioFile and the download
                // destination use.
                File file = new File(activity.getExternalFilesDir(null), destinationPath);
                if(file.exists())
                {
                    new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                            .setTitle("Download")
                            .setMessage("Audio has been downloaded. Do you want to download again?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startDownload();
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }
                else {
                    startDownload();
                }
                break;

            case R.id.play_btn:
                togglePlayback();
                break;

            // The solution can be shown only after submitting. Choosing Yes disables the button,
            // so the solution is revealed once per view.
            case R.id.solution_btn:
                if(submitted)
                {
                    alertBuilder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                            .setTitle("Quiz")
                            .setMessage("Do you want to show the solution?")
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    revealSolution();
                                    solutionButton.setEnabled(false);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info);
                    alertBuilder.show();
                }
                else
                {
                    AppUtils.showAlert(activity, "Please submit your exam before showing the solution.");
                }
                break;

            // validateAnswers shows its own alert when something is unanswered, so the
            // confirmation dialog appears only when it returns true.
            case R.id.submit_btn:
                if(!submitted) {
                    // check
                    if(validateAnswers())
                    {
                        alertBuilder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                                .setTitle("Quiz")
                                .setMessage("Do you want to submit?")
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        submitAnswers();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info);

                        alertBuilder.show();
                    }
                }
                else {
                    AppUtils.showAlert(activity, "You've submitted your exam.");
                }
                break;
        }
    }

    //region Quiz methods
    private void revealSolution() {
        // Walks the direct children of flowContainer and writes the correct answer into each kind
        // of question view. Blank spans get their answer, fitted to the blank's length. Checkbox
        // groups are found through the marker view tagged with a QuestionGroup. Radio groups and
        // table cells are handled by type.
        for (int i = 0; i < flowContainer.getChildCount(); i++) {
            View view = flowContainer.getChildAt(i);

            if(view instanceof TextView)
            {
                TextView textView = (TextView)view;
                if (textView.getText() instanceof Spannable) {
                    // Text set with BufferType.SPANNABLE is stored as a SpannableString, which
                    // this cast relies on.
                    SpannableString text = (SpannableString) textView.getText();
                    LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);

                    // Each answer replaces exactly its span's range with text of blankLength
                    // characters, so the stored start and end of the other spans in the same text
                    // still line up.
                    SpannableStringBuilder formattedText = new SpannableStringBuilder(textView.getText());
                    for (LinkSpan link : links) {
                        AnswerRange linkOwner = link.owner;

                        // For a span over "{12^river}", which is 10 characters, the answer "river"
                        // becomes "river_____".
                        formattedText = formattedText.replace(linkOwner.start, linkOwner.end, fitToLength(linkOwner.answer, link.blankLength));
                        textView.setText(formattedText, TextView.BufferType.SPANNABLE);
                    }

                }
            }
            // check box(es)
            else if(view instanceof View && view.getTag() instanceof QuestionGroup)
            {
                if(view.getTag() instanceof QuestionGroup)
                {
                    // Unchecks every box and then checks those tagged 1, which are the options
                    // from "chkx:" lines. The tag is an Integer, so its toString is "1" or "0".
                    QuestionGroup group = (QuestionGroup)view.getTag();
                    for(CheckBox chk: group.checkBoxes)
                    {
                        chk.setChecked(false);
                        if(chk.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
                            chk.setChecked(true);
                        }
                    }
                }
            }
            else if(view instanceof CheckBox)
            {
                CheckBox chk = (CheckBox)view;
                chk.setChecked(false);
                if(Integer.parseInt(view.getTag(R.string.key_value1).toString()) == 1)
                {
                    chk.setChecked(true);
                }
            }
            else if(view instanceof EditText)
            {
                String correctAnswer = view.getTag(R.string.question_solution).toString().replace("}", "");
                view.setBackgroundResource(R.drawable.rounded_textview);
                ((EditText) view).setText(correctAnswer);
            }
            else if(view instanceof RadioGroup)
            {
                RadioGroup radioGroup = (RadioGroup) view;

                // Checks the first button tagged 1, from an "optx:" line, and stops there, so at
                // most one button ends up checked.
                radioGroup.clearCheck();
                for(int j=0; j< radioGroup.getChildCount(); j++)
                {
                    if(radioGroup.getChildAt(j) instanceof  RadioButton && radioGroup.getChildAt(j).getTag().toString().equalsIgnoreCase("1"))
                    {
                        ((RadioButton)radioGroup.getChildAt(j)).setChecked(true);
                        break;
                    }
                }
            }
            else if(view instanceof TableLayout)
            {
                // The blanks in table cells are filled in the same way as those in plain text
                // views, cell by cell.
                TableLayout tableLayout = (TableLayout) view;
                for(int j= 0; j < tableLayout.getChildCount(); j++)
                {
                    View subView = tableLayout.getChildAt(j);
                    if(subView instanceof TableRow)
                    {
                        TableRow tableRow = (TableRow) subView;
                        for(int k= 0; k < tableRow.getChildCount(); k++)
                        {
                            if(tableRow.getChildAt(k) instanceof TextView)
                            {
                                TextView tableCell = (TextView) tableRow.getChildAt(k);
                                if (tableCell.getText() instanceof Spannable) {
                                    SpannableString text = (SpannableString) tableCell.getText();
                                    LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
                                    SpannableStringBuilder formattedText = new SpannableStringBuilder(tableCell.getText());

                                    for (LinkSpan link : links) {
                                        AnswerRange linkOwner = link.owner;
                                        formattedText = formattedText.replace(linkOwner.start, linkOwner.end, fitToLength(linkOwner.answer, link.blankLength));
                                        tableCell.setText(formattedText, TextView.BufferType.SPANNABLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the number of correct answers and rebuilds resultHtml from empty on each call. It
     * walks the same child views as validateAnswers, colors each answer and appends one line per
     * question through appendResult.
     */
    private int gradeAnswers() {
        int score = 0;
        resultHtml = "";
        for (int i = 0; i < flowContainer.getChildCount(); i++) {
            View view = flowContainer.getChildAt(i);

            if(view instanceof TextView)
            {
                TextView textView = (TextView)view;
                if (textView.getText() instanceof Spannable) {
                    SpannableString text = (SpannableString) textView.getText();
                    LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);

                    for (LinkSpan link : links) {
                        AnswerRange linkOwner = link.owner;

                        // A blank is correct when matchesAnswer accepts its label. A correct blank
                        // turns green and is recorded as type 0; any other blank turns red and is
                        // recorded as type 1, even when it is empty.
                        if(matchesAnswer(link.label, linkOwner.answer)) {
                            // correct answer
                            score++;
                            link.linkColor = Color.rgb(14, 153, 28);
                            appendResult(0, link.questionNumber, link.label);
                        }
                        else {
                            link.linkColor = Color.RED;
                            if(link.label.trim().length() > 0) {
                                appendResult(1, link.questionNumber, link.label);
                            }
                            else {
                                appendResult(1, link.questionNumber, link.label);
                            }
                        }
                    }
                    // The text is set again so the view draws the spans anew after their linkColor
                    // changed.
                    textView.setText(new SpannableStringBuilder(text), TextView.BufferType.SPANNABLE);
                }
            }
            // check box(es)
            else if(view instanceof View && view.getTag() instanceof QuestionGroup)
            {
                if(view.getTag() instanceof QuestionGroup)
                {
                    // validateAnswers has already required that exactly maxAnswers boxes are
                    // ticked, so the last branch is the one reached after submitting. Each ticked
                    // box tagged 1 adds 1 to the score and gets a tick mark; each other ticked box
                    // gets a cross. With maxAnswers 2 and one correct and one wrong box ticked,
                    // the group adds 1.
                    QuestionGroup group = (QuestionGroup)view.getTag();
                    int totalCheckedOptions = 0;
                    for(CheckBox chk: group.checkBoxes)
                    {
                        if(chk.isChecked()) {
                            totalCheckedOptions++;
                        }
                    }
                    if(totalCheckedOptions < group.maxAnswers) {
                        group.label.setText(Html.fromHtml(group.label.getTag().toString() + "<b><font color='#D4981B'>MISSING</font></b>"));
                        break;
                    }
                    else if(totalCheckedOptions > group.maxAnswers) {
                        group.label.setText(Html.fromHtml(group.label.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
                        break;
                    }
                    else {
                        resultHtml += "<b>Question " + group.number + "</b>:<br>";
                        for(CheckBox chk: group.checkBoxes)
                        {
                            if(chk.isChecked()) {
                                if(chk.getTag(R.string.key_value1).toString().equalsIgnoreCase("1"))
                                {
                                    score++;
                                    chk.setText(Html.fromHtml("<b>" + chk.getText().toString() + "</b>&nbsp;<font color='#328D42'><b>&#10003;</b></font>"));
                                    resultHtml += " - <font color='" + correctColor + "'>" + chk.getText().toString() + "</font><br>";
                                }
                                else {
                                    chk.setText(Html.fromHtml("<b>" + chk.getText().toString() + "</b>&nbsp;<font color='#C20E10'><b>&#10007;</b></font>"));
                                    resultHtml += " - <font color='" + wrongColor + "'>" + chk.getText().toString() + "</font><br>";
                                }
                            }
                        }
                    }
                }
            }
            else if(view instanceof EditText)
            {
                String questionNumber = view.getTag(R.string.question_number).toString().replace("{", "");
                String correctAnswer = view.getTag(R.string.question_solution).toString().replace("}", "");
                String userAnswer = ((EditText) view).getText().toString();
                if(userAnswer.trim().length() > 0)
                {
                    if(correctAnswer.trim().equalsIgnoreCase(userAnswer.trim())) {
                        view.setBackgroundResource(R.drawable.correct_textview);
                        score++;
                    }
                    else {
                        view.setBackgroundResource(R.drawable.wrong_textview);
                    }
                }
                else {
                    view.setBackgroundResource(R.drawable.missing_textview);
                    break;
                }
            }
            else if(view instanceof RadioGroup)
            {
                // The header TextView's tag holds its raw HTML line, so the header is rebuilt with
                // a MISSING, CORRECT or WRONG suffix instead of stacking suffixes on already
                // rendered text.
                String questionNumber = view.getTag(R.string.question_number).toString();
                TextView question = (TextView)view.getTag(R.string.options_question_view);
                RadioGroup radioGroup = (RadioGroup) view;
                int selectedId = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton)radioGroup.findViewById(selectedId);
                if(radioButton == null)
                {
                    question.setText(Html.fromHtml(question.getTag().toString() + " <b><font color='#D4981B'>MISSING</font></b>"));
                    appendResult(2, questionNumber, "MISSING");
                    break;
                }
                else if(radioButton.getTag().toString().equalsIgnoreCase("1"))
                {
                    score++;
                    question.setText(Html.fromHtml(question.getTag().toString() + " <b><font color='#10D43E'>CORRECT</font></b>"));
                    appendResult(0, questionNumber, radioButton.getText().toString());
                }
                else {
                    question.setText(Html.fromHtml(question.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));

                    appendResult(1, questionNumber,  radioButton.getText().toString());
                }
            }
            else if(view instanceof TableLayout)
            {
                TableLayout tableLayout = (TableLayout) view;
                for(int j= 0; j < tableLayout.getChildCount(); j++)
                {
                    View subView = tableLayout.getChildAt(j);
                    if(subView instanceof TableRow)
                    {
                        TableRow tableRow = (TableRow) subView;
                        for(int k= 0; k < tableRow.getChildCount(); k++)
                        {
                            if(tableRow.getChildAt(k) instanceof TextView)
                            {
                                TextView tableCell = (TextView) tableRow.getChildAt(k);
                                if (tableCell.getText() instanceof Spannable) {
                                    SpannableString text = (SpannableString) tableCell.getText();
                                    LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);

                                    for (LinkSpan link : links) {
                                        AnswerRange linkOwner = link.owner;

                                        // Table blanks are scored by the same matchesAnswer rule
                                        // as blanks in plain text.
                                        if(matchesAnswer(link.label, linkOwner.answer)) {
                                            // correct answer
                                            score++;
                                            link.linkColor = Color.rgb(14, 153, 28);
                                            appendResult(0, link.questionNumber, link.label);
                                        }
                                        else {
                                            link.linkColor = Color.RED;
                                            if(link.label.trim().length() > 0) {
                                                appendResult(1, link.questionNumber, link.label);
                                            }
                                            else {
                                                break;
                                            }
                                        }
                                    }
                                    tableCell.setText(new SpannableStringBuilder(text), TextView.BufferType.SPANNABLE);
                                }
                            }
                        }
                    }
                }
            }
        }

        return score;
    }

    private void submitAnswers() {
        // Sets submitted, which blocks another submit and enables the solution dialog. The result
        // is shown as, for example, "Result: 7/10" against questionCount, and resultHtml is saved
        // under the section id.
        int score = gradeAnswers();
        if(score >= 0)
        {
            submitted = true;
            scoreText.setText("Result: " + String.valueOf(score) + "/" + String.valueOf(questionCount));

            // save results
            AppUtils.appDb.saveResult(section.id, resultHtml);
        }
    }

    /**
     * Returns true only when every blank, checkbox group and radio group has an answer. It stops
     * at the first problem, marks that view and alerts with the question number.
     */
    private boolean validateAnswers() {
        String missingQuestionNumber = "";

        for (int i = 0; i < flowContainer.getChildCount(); i++) {
            View view = flowContainer.getChildAt(i);

            // short answers
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (textView.getText() instanceof Spannable) {
                    SpannableString text = (SpannableString) textView.getText();
                    LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);

                    for (LinkSpan link : links) {
                        AnswerRange linkOwner = link.owner;
                        // A blank counts as missing when its trimmed label differs from the answer
                        // and is empty.
                        if (!link.label.trim().equalsIgnoreCase(linkOwner.answer)) {
                            if (link.label.trim().length() <= 0) {
                                // missing
                                link.linkColor = Color.RED;
                                missingQuestionNumber = link.questionNumber;
                                break;
                            }
                        }
                    }
                    textView.setText(new SpannableStringBuilder(text), TextView.BufferType.SPANNABLE);
                    // Stops scanning the other children once a missing blank is found in this
                    // view.
                    if (missingQuestionNumber.length() > 0) break;
                }
            }
            // check box(es)
            else if (view instanceof View && view.getTag() instanceof QuestionGroup) {
                if (view.getTag() instanceof QuestionGroup) {
                    QuestionGroup group = (QuestionGroup) view.getTag();
                    int totalCheckedOptions = 0;
                    for (CheckBox chk : group.checkBoxes) {
                        if (chk.isChecked()) {
                            totalCheckedOptions++;
                        }
                    }

                    // The group needs exactly maxAnswers ticks. Too few ticks are reported as
                    // missing; too many are marked WRONG and get their own alert about the limit.
                    if (totalCheckedOptions < group.maxAnswers) {
                        group.label.setText(Html.fromHtml(group.label.getTag().toString() + "<b><font color='#D4981B'>MISSING</font></b>"));
                        missingQuestionNumber = group.number;
                        break;
                    } else if (totalCheckedOptions > group.maxAnswers) {
                        group.label.setText(Html.fromHtml(group.label.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
                        AppUtils.showAlert(activity, "Question " + group.number + ": MAX answers number is " + String.valueOf(group.maxAnswers));
                        // "~" marks that the alert has already been shown, so the end of the
                        // method returns false without a second alert.
                        missingQuestionNumber = "~";
                        break;
                    }
                }
            } else if (view instanceof EditText) {
                String questionNumber = view.getTag(R.string.question_number).toString().replace("{", "");
                String userAnswer = ((EditText) view).getText().toString();
                if (userAnswer.trim().length() <= 0) {
                    view.setBackgroundResource(R.drawable.missing_textview);
                    missingQuestionNumber = questionNumber;
                    break;
                }
            } else if (view instanceof RadioGroup) {
                String questionNumber = view.getTag(R.string.question_number).toString();
                TextView question = (TextView) view.getTag(R.string.options_question_view);
                RadioGroup radioGroup = (RadioGroup) view;
                int selectedId = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(selectedId);
                if (radioButton == null) {
                    question.setText(Html.fromHtml(question.getTag().toString() + " <b><font color='#D4981B'>MISSING</font></b>"));
                    missingQuestionNumber = questionNumber;
                    break;
                }
            } else if (view instanceof TableLayout) {
                TableLayout tableLayout = (TableLayout) view;
                for (int j = 0; j < tableLayout.getChildCount(); j++) {
                    View subView = tableLayout.getChildAt(j);
                    if (subView instanceof TableRow) {
                        TableRow tableRow = (TableRow) subView;
                        for (int k = 0; k < tableRow.getChildCount(); k++) {
                            if (tableRow.getChildAt(k) instanceof TextView) {
                                TextView tableCell = (TextView) tableRow.getChildAt(k);
                                if (tableCell.getText() instanceof Spannable) {
                                    SpannableString text = (SpannableString) tableCell.getText();
                                    LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);

                                    for (LinkSpan link : links) {
                                        AnswerRange linkOwner = link.owner;

                                        if (!link.label.trim().equalsIgnoreCase(linkOwner.answer)) {

                                            if (link.label.trim().length() <= 0) {
                                                // missing
                                                AppUtils.showAlert(activity, "Please answer question " + link.questionNumber);
                                                // A missing blank in a table returns at once with
                                                // its own alert and skips the rest of the views.
                                                return false;
                                            }
                                        }
                                    }
                                    tableCell.setText(new SpannableStringBuilder(text), TextView.BufferType.SPANNABLE);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The over-limit case already showed its alert, so it only returns false here.
        if(missingQuestionNumber.equalsIgnoreCase("~")) return false;
        if(missingQuestionNumber != "") {
            AppUtils.showAlert(activity, "Please answer question " + missingQuestionNumber + ".");
            return false;
        }
        return true;
    }
    //endregion Quiz methods

    //region Private methods
    private Runnable progressUpdater = new Runnable() {
        // Reads the player position into currentPosition and the seek bar every 100 ms by
        // reposting itself, and stops once mediaPlayer is null. onPause removes it and onResume
        // posts it again.
        @Override
        public void run() {
            if(mediaPlayer != null)
            {
                currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int)currentPosition);
                handler.postDelayed(this, 100);
            }
        }
    };

    private void initMediaPlayer() {
        // Creates a player only when none exists, so calling this from startPlayback never
        // replaces a player that is already prepared.
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
        }
    }

    /**
     * Trims the answer and then cuts or pads it with underscores to exactly length characters. For
     * length 5, "elephants" becomes "eleph" and "cat" becomes "cat__". FillBlankAnswerListener
     * calls it through the span's fragment, so it is not private.
     */
    String fitToLength(String answer, int length) {
        answer = answer.trim();
        if (answer.length() >= length)
            return answer.substring(0, length);

        String padded = answer;
        for(int i=0; i < length - answer.length(); i++)
        {
            padded += "_";
        }
        return padded;
    }

    /*resultType: 0: correct, 1: wrong, 2: missing*/
    private void appendResult(int resultType, String questionNumber, String content) {
        // Each call appends one "Question N: content" HTML line. Its color depends on the type:
        // type 0 uses correctColor, type 1 uses wrongColor, and any other value uses the amber
        // color meant for missing answers.
        if (resultType == 0)
            resultHtml += "<b>Question " + questionNumber + "</b>: <font color='" + correctColor + "'>" + content + "</font><br>";
        else if (resultType == 1)
            resultHtml += "<b>Question " + questionNumber + "</b>: <font color='" + wrongColor + "'>" + content + "</font><br>";
        else
            resultHtml += "<b>Question " + questionNumber + "</b>: <font color='#C58728'>" + content + "</font><br>";
    }

    /**
     * BroadcastReceiver to handle download completion broadcasts
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filtering the query by downloadId limits the report to the download startDownload
            // enqueued last. If no row matches, nothing is shown, and the cursor is closed in both
            // cases.
            String action = intent.getAction();
            if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    handleDownloadStatus(c);
                }
                c.close();
            }
        }
    }

    private void handleDownloadStatus(Cursor c) {
        // Only STATUS_SUCCESSFUL leads to the "Download Complete." alert. Any other status, failed
        // or not yet finished, shows the error alert.
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = c.getInt(columnIndex);
        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
        int reason = c.getInt(columnReason);
        String statusText = "";

        switch (status) {
            case DownloadManager.STATUS_FAILED:
                statusText = "FAILED";
                break;
            case DownloadManager.STATUS_PAUSED:
                statusText = "STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = "Download Complete.";
                break;
        }

        if (statusText.equalsIgnoreCase("download complete.")) {
            AppUtils.showAlert(activity, "Download Complete.");
        } else {
            AppUtils.showAlert(activity, "Download error. Please try again later.");
        }
    }

    /**
     * Helper to fill the question text view with link spans
     *
     * @param questionView The question object
     * @param htmlText     The full html content with links
     */
    private void setRichText(TextView questionView, String htmlText) {
        // LinkMovementMethod is needed so that taps on the text reach the FillBlankSpan clickable
        // spans.
        questionView.setMovementMethod(LinkMovementMethod.getInstance());
        questionView.setText(buildClickableText(htmlText), TextView.BufferType.SPANNABLE);
    }

    //region FILL IN THE BLANK METHODS
    private boolean matchesAnswer(String userAnswer, String correctAnswer) {
        // Compares both values trimmed and ignoring case. A "/" in the correct answer separates
        // accepted alternatives, so "colour/color" accepts "Color". An answer without "/" that
        // doesn't match is split into a single item and fails the same comparison.
        userAnswer = userAnswer.trim();
        correctAnswer = correctAnswer.trim();

        if (!correctAnswer.contains("/") && userAnswer.equalsIgnoreCase(correctAnswer)) {
            return true;
        } else {
            String[] choices = correctAnswer.split("\\/");
            for (String choice : choices) {
                if (choice.trim().equalsIgnoreCase(userAnswer)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Strips bold tags and then replaces each "{title^answer}" with underscores, or with the
     * answer when the PassedTest flag is set, and puts a FillBlankSpan over it. The indexes are
     * taken from the stripped string that the builder starts from, which is why the tags are
     * removed first. In "Name: {1^Smith}", start is 6 and end is 15.
     */
    private SpannableStringBuilder buildClickableText(String string) {
        string = string.replace("<b>", "").replace("</b>", "");
        formattedText = new SpannableStringBuilder(string);
        int start,
                end;
        start = string.indexOf("{");

        while (start != -1) {
            String answer,
                    title;
            // end points just past the "}". Each "{" needs a later "}", and the content between
            // them needs a "^".
            end = string.indexOf("}", start) + 1;

            String spanText = string.substring(start, end);
            // Splitting on "^" gives the title before it and the answer after it: "{1^Smith}"
            // gives title "1" and answer "Smith".
            answer = spanText.split("\\^")[1].trim().replace("}", "");
            title = spanText.split("\\^")[0].trim().replace("{", "");

            // The PassedTest flag in the Bundle from getArguments() chooses between showing blanks and
            // showing answers.
            if (!getArguments().getBoolean("PassedTest")) {
                // User has not completed the quiz
                String hitText = makeBlanks(spanText);

                // The blank has as many characters as the markup it replaces, and the answer in
                // the other branch is fitted to the same length, so start and end of the later
                // markups stay the same in the builder and in string.
                formattedText = formattedText.replace(start, end, hitText);
            } else {
                // user has completed the quiz, show the correct answer
                formattedText = formattedText.replace(start, end, fitToLength(answer.replace("{", " ").replace("}", " "), spanText.length()));
            }

            // Mark where the correct answer starts and answer ends
            AnswerRange range = new AnswerRange(answer, start, end);
            // Each blank counts as one question.
            questionCount++;

            // blankLength is the length of the markup, which is also the length of the range the
            // span covers.
            formattedText.setSpan(new FillBlankSpan(this, range, title, spanText.length()),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search goes on after this markup, so markups are handled from left to right.
            start = string.indexOf("{", end);
        }

        return formattedText;
    }

    /**
     * Returns one underscore for each character of the input, so "{1^Smith}" becomes nine
     * underscores.
     */
    private String makeBlanks(String string) {
        String hitText = "";

        for (int x = 0; x < string.length(); x++) {
            hitText += "_";
        }

        return hitText;
    }
    //endregion

    private void setFavorite(boolean status) {
        // Stores the flag, swaps the icon of the first menu item and saves the bookmark for the
        // section.
        this.favorite = status;
        if (favorite) {
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
        } else {
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
        }
        AppUtils.appDb.setBookmark(section, status, 0);
    }

    /**
     * Parses the section's asset, where each line is a command chosen by its prefix and lines
     * starting with "//" are skipped. Some lines rely on state set by an earlier line: "chk:" and
     * "chkx:" need a "checks:" line before them, "opt:" and "optx:" need "options:", "tr:" needs
     * "table:", and "checks:" and "options:" take the header made by the last "checks_q:" or
     * "options_q:". It also resets questionCount, the score text and submitted.
     */
    private void loadQuestions() {
        // read file content
        String questionContent = AppUtils.readAssetFile(activity, "data/tests/" + section.fileName);
        String[] lines = questionContent.split("\n");

        flowContainer.setGravity(Gravity.CENTER_VERTICAL);

        float[] fieldWidth = null;

        RadioGroup radioGroup = null;
        RadioButton radioButton = null;
        TextView questionTxt = null,
                optionsHeader = null;
        TableLayout tableLayout = null;
        questionCount = 0;
        scoreText.setText("");
        submitted = false;

        QuestionGroup questionGroup = null;

        for (String string : lines) {
            if (string.startsWith("//")) {
                continue;
            }

            // key_value1 is 1 for a correct option, while key_value2 keeps the option's raw HTML.
            // The box is added both to the flow on a new line and to the current group.
            if (string.startsWith("chkx:")) {
                // correct checkbox option
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                checkBox.setText(Html.fromHtml(string.substring(5)));
                checkBox.setTag(R.string.key_value1, 1);
                checkBox.setTag(R.string.key_value2, string.substring(5));
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setNewLine(true);
                flowContainer.addView(checkBox, layoutParams);
                questionGroup.checkBoxes.add(checkBox);
            } else if (string.startsWith("chk:")) {
                // normal checkbox
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                checkBox.setText(Html.fromHtml(string.substring(4)));
                // Options from "chk:" lines are tagged 0, so revealSolution leaves them unchecked.
                checkBox.setTag(R.string.key_value1, 0);
                checkBox.setTag(R.string.key_value2, string.substring(4));
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setNewLine(true);
                flowContainer.addView(checkBox, layoutParams);
                questionGroup.checkBoxes.add(checkBox);
            } else if (string.startsWith("checks:")) {
                /*start of checkbox questions*/
                questionGroup = new QuestionGroup();
                questionGroup.number = string.substring(7).trim().split("\\|")[0];
                questionGroup.maxAnswers = Integer.parseInt(string.substring(7).trim().split("\\|")[1]);
                questionGroup.label = questionTxt;
                questionGroup.checkBoxes = new ArrayList<CheckBox>();
                questionCount += questionGroup.maxAnswers;
            } else if (string.startsWith("checks_end")) {
                /*end of checkbox questions*/
                View v = new View(activity);
                v.setTag(questionGroup);
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(0, 0);
                flowContainer.addView(v, layoutParams);
            } else if (string.startsWith("image:")) {
                // "image:name|1.5" looks up the drawable by name, where an unknown name gives id
                // 0. The height follows the ratio: a 1080 px wide screen minus 20 dp (60 px at
                // density 3) gives a width of 1020 and a height of 680.
                String pic = string.substring(6).split("\\|")[0].trim();
                float ratio = Float.parseFloat(string.substring(6).split("\\|")[1].trim());
                int resID = activity.getResources().getIdentifier(pic, "drawable", activity.getPackageName());
                ImageView imageView = new ImageView(activity);
                imageView.setBackgroundResource(resID);
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setNewLine(true);
                layoutParams.width = screenWidth() - AppUtils.dpToPx(20, activity);
                layoutParams.height = (int) (layoutParams.width / ratio);
                flowContainer.addView(imageView, layoutParams);
            } else if (string.startsWith("options:")) {
                // Each options group counts as one question. It is tagged with its number and with
                // the header view from the last "options_q:" line, which grading rewrites.
                questionCount++;
                radioGroup = new RadioGroup(activity);
                radioGroup.setOrientation(RadioGroup.VERTICAL);
                radioGroup.setTag(R.string.question_number, string.substring(8).trim());
                // question header view
                radioGroup.setTag(R.string.options_question_view, optionsHeader);
            } else if (string.startsWith("opt:")) {
                // normal option
                radioButton = new RadioButton(activity);
                radioButton.setText(string.substring(4));
                // The Integer tag 0, or 1 for "optx:", is what grading and revealSolution compare
                // against "1". The buttons go into the group, which is added to the flow only at
                // "options_end".
                radioButton.setTag(0);
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                radioGroup.addView(radioButton, layoutParams);
            } else if (string.startsWith("optx:")) {
                radioButton = new RadioButton(activity);
                radioButton.setText(string.substring(5));
                radioButton.setTag(1);
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                radioGroup.addView(radioButton, layoutParams);
            } else if (string.startsWith("options_end")) {
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setNewLine(true);
                flowContainer.addView(radioGroup, layoutParams);
            } else if (string.startsWith("options_q:") && !string.contains("{") && !string.contains("}")) {
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                optionsHeader = new TextView(activity);
                optionsHeader.setTag(string.substring(10));
                optionsHeader.setText(Html.fromHtml(string.substring(10)));
                optionsHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (!string.contains("<font color=")) {
                    optionsHeader.setTextColor(Color.BLACK);
                }
                layoutParams.setNewLine(true);
                flowContainer.addView(optionsHeader, layoutParams);
            } else if (string.startsWith("checks_q:") && !string.contains("{") && !string.contains("}")) {
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                questionTxt = new TextView(activity);
                questionTxt.setTag(string.substring(9));
                questionTxt.setText(Html.fromHtml(string.substring(9)));
                questionTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (!string.contains("<font color=")) {
                    questionTxt.setTextColor(Color.BLACK);
                }
                layoutParams.setNewLine(true);
                flowContainer.addView(questionTxt, layoutParams);
            } else if (string.startsWith("table:")) {
                // "table:0.3|0.7" gives the column weights 0.3 and 0.7. Each row has a weightSum
                // of 1, so column i gets its share of the width, and a row needs no more fields
                // than there are weights.
                String[] weights = string.substring(6).split("\\|");
                fieldWidth = new float[weights.length];
                tableLayout = new TableLayout(activity);
                tableLayout.setBackgroundColor(Color.rgb(224, 233, 232)); //table background
                for (int i = 0; i < weights.length; i++) {
                    fieldWidth[i] = Float.valueOf(weights[i]);
                }
            } else if (string.startsWith("tr:")) {
                String text = string.substring(3);
                // A "tr:" line starting with "-----" becomes a 1 dp divider with 5 dp above and
                // below instead of a row.
                if (!text.startsWith("-----")) {
                    TableRow nextRow = new TableRow(activity);
                    nextRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    nextRow.setWeightSum(1);
                    String fields[] = text.split("\\|");
                    int column = 0;
                    for (String field : fields) {
                        // A cell containing both braces becomes a blank through setRichText, which
                        // also counts its blanks as questions.
                        if (field.contains("{") && field.contains("}")) {
                            TextView blankTextView = new TextView(activity);
                            blankTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            blankTextView.setTextColor(Color.BLACK);
                            blankTextView.setHighlightColor(Color.TRANSPARENT);
                            blankTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
                            blankTextView.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
                            setRichText(blankTextView, field);

                            // Width 0 with a weight lets the weight alone set the column width.
                            TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, fieldWidth[column]);
                            blankTextView.setLayoutParams(rowLayoutParams);
                            nextRow.addView(blankTextView);
                        } else {
                            TextView tv = new TextView(activity);
                            tv.setText(Html.fromHtml(field));
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            if (!field.contains("<font color=")) {
                                tv.setTextColor(Color.BLACK);
                            }
                            TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, fieldWidth[column]);
                            tv.setLayoutParams(rowLayoutParams);
                            nextRow.addView(tv);
                        }
                        column++;
                    }
                    tableLayout.addView(nextRow);
                } else {
                    //divider in table
                    View divider = new View(activity);
                    TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1, activity));
                    params.setMargins(0, AppUtils.dpToPx(5, activity), 0, AppUtils.dpToPx(5, activity));
                    divider.setBackgroundColor(Color.rgb(204, 212, 212));
                    tableLayout.addView(divider, params);
                }
            } else if (string.startsWith("table_end")) {
                // The table is added to the flow only here, after all its rows.
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setNewLine(true);
                flowContainer.addView(tableLayout, layoutParams);
            } else {
                // A line that is just "<br>" becomes a 10 dp spacer across the full width.
                if (string.equalsIgnoreCase("<br>")) {
                    View linebreak = new View(activity);
                    FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(10, activity));
                    layoutParams.setNewLine(true);
                    flowContainer.addView(linebreak, layoutParams);
                } else {
                    // A line with both braces is shown as a text view with clickable blanks on its
                    // own line.
                    if (string.contains("{") && string.contains("}")) {
                        TextView blankTextView = new TextView(activity);
                        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setNewLine(true);
                        layoutParams.setMargins(8, 8, 8, 8);
                        blankTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        blankTextView.setTextColor(Color.BLACK);
                        blankTextView.setHighlightColor(Color.TRANSPARENT);
                        blankTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
                        blankTextView.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
                        setRichText(blankTextView, string);
                        flowContainer.addView(blankTextView, layoutParams);
                    } else if (!string.contains("{") && !string.contains("}")) {
                        TextView textView = new TextView(activity);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        if (!string.contains("<font color=")) {
                            textView.setTextColor(Color.BLACK);
                        }
                        FlowLayout.LayoutParams layoutParams;
                        if (string.startsWith("center:")) {
                            layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                            int pos = string.indexOf("center:");
                            Spanned text = Html.fromHtml(string.substring(pos + 7));
                            textView.setText(text);
                        } else {
                            layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            Spanned text = Html.fromHtml(string);
                            textView.setText(text);
                        }
                        layoutParams.setNewLine(true);
                        flowContainer.addView(textView, layoutParams);
                    }
                }
            }
        }
        // Before submitting, the score area shows the total: for example, 8 blanks, one options
        // group and one "checks:…|2" group give "11 Questions".
        scoreText.setText(String.valueOf(questionCount) + " Questions");
    }

    /**
     * A "1" from isBookmarked means favorite, and any other value means not.
     */
    private void refreshFavoriteIcon() {
        // check if favorite or not
        String favorStr = AppUtils.appDb.isBookmarked(section.id, 0);
        if (favorStr.equalsIgnoreCase("1")) {
            favorite = true;
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
        } else {
            favorite = false;
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
        }
    }

    private void startDownload() {
        // Needs a network. It then refuses to start a second download while one for the same file
        // name is pending, paused or running.
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showAlert(activity, "Network unavailable!");
            return;
        }

        // check if the file is being downloaded
        boolean isRunning = false;
        progressText.setVisibility(View.VISIBLE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(
                DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED |
                        DownloadManager.STATUS_PENDING);
        Cursor c = downloadManager.query(query);
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);

        // The file name is taken from each queued download's URI and compared with audioFileName,
        // ignoring case.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (isRunning || audioFileName.equalsIgnoreCase(AppUtils.getFileName(c.getString(columnIndex)))) {
                isRunning = true;
                break;
            }
        }
        c.close();

        // start a new download
        if (!isRunning) {
            // The old file is removed first, so the new download targets the same path that the
            // play and download buttons check; a running download of it is left alone.
            deleteAudioFile();
            Uri url = Uri.parse(audioUrl);
            DownloadManager.Request request = new DownloadManager.Request(url);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle("IELTS Listening");
            request.setDescription("Downloading file");
            // The destination is the same path that the play button and the download button check.
            request.setDestinationInExternalFilesDir(activity, null, AppUtils.listeningDir + "/" + audioFileName);
            // The returned id is what the completion receiver and the polling thread query by.
            downloadId = downloadManager.enqueue(request);
            // Polls the download row in a loop until its status is successful or failed, or until
            // the row disappears, and passes the percentage to the UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean downloading = true;

                    while (downloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        Cursor cursor = downloadManager.query(q);
                        // the download entry is gone, nothing left to track
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        // The total is skipped while it is not positive, which happens while the
                        // size is still unknown and also avoids dividing by zero.
                        if (bytes_total > 0) {
                            // The long literal keeps the multiplication from overflowing int.
                            // 30,000,000 bytes times 100 is 3,000,000,000, which is more than the
                            // int maximum; halfway through such a file the result is 50.
                            downloadPercent = (int)(bytes_downloaded * 100l / bytes_total);
                            // update the downloaded percentage value
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views may be changed only on the UI thread, so the text is
                                    // set through runOnUiThread.
                                    progressText.setText(String.valueOf(downloadPercent) + "%");
                                }
                            });
                        }
                        cursor.close();
                    }
                }}).start();
        } else {
            AppUtils.showAlert(activity, "The file is being downloaded.");
        }
    }

    private int screenWidth() {
        // Returns the width of the default display in pixels, which sizes the images.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    private void pausePlayback() {
        // pause the player
        mediaPlayer.pause();
    }

    /** Leaves the player idle and paused after its audio failed, so that the next tap sets it up again. */
    private void playbackFailed(String message) {
        // reset returns the player to idle so a data source can be set again. Clearing prepared
        // makes the next play tap set it.
        mediaPlayer.reset();
        prepared = false;
        paused = true;
        playButton.setBackgroundResource(R.drawable.play);
        AppUtils.showAlert(activity, message);
    }

    /**
     * seekReady ensures the seek bar's max and listener are set only once per view.
     */
    private void startPlayback() {
        playButton.setBackgroundResource(R.drawable.pause);
        // Makes sure a player exists before it is started.
        initMediaPlayer();
        mediaPlayer.start();
        // The duration is read after start so the seek bar can use it as its max on the first
        // play.
        duration = mediaPlayer.getDuration();
        currentPosition = mediaPlayer.getCurrentPosition();

        if(seekReady == 0) {
            // add listener to the seekbar
            seekBar.setMax((int) duration);
            // Seeks only when fromUser is true, so the progressUpdater's own setProgress calls
            // never move playback.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            seekReady = 1;
        }
        seekBar.setEnabled(true);
        seekBar.setProgress((int) currentPosition);
        // Starts the 100 ms position updates.
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Each tap flips paused. The downloaded file is played when present, otherwise the URL is
     * streamed. The data source is set only on the first play that doesn't fail, so the source
     * chosen then stays for the player's lifetime.
     */
    private void togglePlayback() {
        String destinationPath = AppUtils.listeningDir + "/" + audioFileName;
        File file = new File(activity.getExternalFilesDir(null), destinationPath);


        if (file.exists()) {// play the downloaded file
            // paused flips before anything else, so each tap either pauses or plays.
            paused = !paused;// toggle

            if (paused) {
                //switch between pause and play icons
                playButton.setBackgroundResource(R.drawable.play);
                pausePlayback();
            } else {
                String localPath = activity.getExternalFilesDir(null).getPath() + "/" + destinationPath;
                try {
                    // prepared is set before setDataSource. If anything throws, playbackFailed
                    // clears it again so the next tap retries.
                    if (!prepared) {
                        prepared = true;
                        mediaPlayer.setDataSource(localPath);
                        // A local file is prepared synchronously, so playback can start right
                        // after.
                        mediaPlayer.prepare();
                    }
                    playButton.setBackgroundResource(R.drawable.pause);
                    startPlayback();
                } catch (Exception ex) {
                    playbackFailed("Error. Please download again.");
                }
            }
        } else {
            paused = !paused;// toggle
            if (paused) {
                //switch between pause and play icons
                playButton.setBackgroundResource(R.drawable.play);
                pausePlayback();
            } else {
                try {
                    if (!prepared) {
                        // stream from the URL; it prepares in the background and plays once prepared
                        prepared = true;
                        mediaPlayer.setDataSource(activity, Uri.parse(audioUrl));
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                startPlayback();
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer player, int what, int extra) {
                                playbackFailed("Error. Please check your internet connection.");
                                return true;
                            }
                        });
                        mediaPlayer.prepareAsync();
                        return;
                    }
                    // The player has been prepared already, so playback resumes from where it
                    // paused.
                    playButton.setBackgroundResource(R.drawable.pause);
                    startPlayback();
                } catch (Exception ex) {
                    playbackFailed("Error. Please check your internet connection.");
                }
            }
        }
    }

    private void deleteAudioFile() {
        // Deletes the audio file at the shared path if it exists.
        String destinationPath = AppUtils.listeningDir + "/" + audioFileName;
        File file = new File(activity.getExternalFilesDir(null), destinationPath);
        if (file.exists())
            file.delete();
    }

    /**
     * Holds one checkbox question: its number text, how many options must be ticked, the header
     * TextView whose tag keeps its raw HTML, and the boxes in file order. It is stored as the tag
     * of the group's marker view.
     */
    private class QuestionGroup
    {
        public String number;
        public int maxAnswers;
        public TextView label;
        public ArrayList<CheckBox> checkBoxes;
    }
    //endregion
}
