/*
 * Runs the news lesson screen under Robolectric, with a local content server started before and
 * stopped after each test and the download manager shadowed. Each test reaches a lesson through
 * the home screen and the news list, and later lookups search only the fragment's root view kept
 * by tapLesson. The fill and submit helpers go through the blank's answer dialog and the confirm
 * alert, so a quiz is answered the way a user does it. Several tests read the fragment's private
 * fields "player", "listenPlayer", "recordingPlayer" and "recorder" by reflection, so renaming
 * those fields breaks these tests.
 */
package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.host.ContentServer;
import com.norvotia.ieltslisteningtest.host.LoopbackDownloadManager;
import com.norvotia.ieltslisteningtest.model.LinkSpan;
import com.norvotia.ieltslisteningtest.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The news lesson screen, opened from the Daily News & Stories list: everything NewsDetailFragment does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackDownloadManager.class)
public class NewsLessonTest {
    /**
     * Set by tapLesson together with view and fragment, and replaced each time a lesson is
     * reopened, so find always searches the latest lesson.
     */
    private MainActivity activity;
    private View view;
    private Fragment fragment;
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        // Every test needs this host for list images, lesson audio and refresh requests, and
        // stopServer runs even when a test fails.
        server = ContentServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Home, Listening Practice's Daily News & Stories (level 2, with level 1), then the lesson. */
    private void openLesson(String title) {
        activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Daily News & Stories");
        // Repeated calls to tapLesson, as in the release test, reuse the activity and stay on the
        // list screen.
        tapLesson(title);
    }

    private void tapLesson(String title) {
        AppTestSupport.clickText(activity, title);
        // The lesson replaces the list in R.id.frame, so the fragment found there after the tap
        // must be the lesson screen; the class-name check fails early if the tap went anywhere
        // else.
        fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals("NewsDetailFragment", fragment.getClass().getSimpleName());
        // Keeping the fragment's own root means find never matches a view with the same id on the
        // list screen behind it.
        view = fragment.getView();
    }

    private <T extends View> T find(int id) {
        // The return type comes from the assignment target, so asking for the wrong view type
        // fails with a ClassCastException at the caller.
        return view.findViewById(id);
    }

    private String latestAlert() {
        // Relies on an alert having been shown; it reads the most recent one, so it must be called
        // right after the action that raises it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The blanks' TextViews below the quiz, table cells included, in layout order. */
    private List<TextView> blanks() {
        List<TextView> found = new ArrayList<>();
        // Views with no LinkSpan, such as questions and option rows, are skipped, so indexes count
        // blanks only.
        for (TextView tv : AppTestSupport.textViews(find(R.id.flowContainer)))
            if (tv.getText() instanceof Spanned && ((Spanned) tv.getText()).getSpans(0, tv.length(), LinkSpan.class).length > 0)
                found.add(tv);
        return found;
    }

    private static LinkSpan span(TextView tv) {
        // Only the first LinkSpan is used, so this helper treats each TextView as a single blank.
        return ((Spanned) tv.getText()).getSpans(0, tv.length(), LinkSpan.class)[0];
    }

    private void fill(TextView blank, String answer) {
        // Clicking the span opens the answer dialog, whose view is an EditText; the positive
        // button commits the text and idle lets the posted UI updates run before the next blank.
        span(blank).onClick(blank);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText(answer);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private String submit() {
        find(R.id.submit_btn).performClick();
        // The first alert asks for confirmation, and only its positive button actually scores the
        // quiz; the score text, such as "Result: 5/7", is read afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        return ((TextView) find(R.id.txtScore)).getText().toString();
    }

    @Test
    public void lessonShowsTappableAssetTextVocabularyAndQuizAndTheListRemembersIt() {
        openLesson("A Garden on the Roof");
        Spanned text = (Spanned) ((TextView) find(R.id.txtContent)).getText();
        String s = text.toString();
        assertTrue(s, s.contains("On a busy street in the city, a group of neighbours turned the flat roof"));
        // Counts every word: a word starts at a non-space character that is either the first one
        // or follows whitespace, and the loop skips all other positions.
        int words = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i)) || (i > 0 && !Character.isWhitespace(s.charAt(i - 1))))
                continue;
            int end = i;
            while (end < s.length() && !Character.isWhitespace(s.charAt(end))) end++;
            ClickableSpan[] at = text.getSpans(i, i + 1, ClickableSpan.class);
            // Exactly one ClickableSpan must start at the word's first character and end where the
            // word ends; for "a group" the words run 0 to 1 and 2 to 7.
            assertEquals(s.substring(i, end), 1, at.length);
            assertEquals(end, text.getSpanEnd(at[0]));
            words++;
        }
        // An equal total proves there are no spans beyond the words themselves.
        assertEquals(words, text.getSpans(0, s.length(), ClickableSpan.class).length);

        Spanned vocab = (Spanned) ((TextView) find(R.id.txtVocabList)).getText();
        int term = vocab.toString().indexOf("herb - a small plant");
        ForegroundColorSpan[] colour = vocab.getSpans(term, term + 1, ForegroundColorSpan.class);
        // OR-ing the alpha bits makes the check pass whether or not the span colour carries an
        // opaque alpha.
        assertEquals(0xFFDB1CC4, colour[0].getForegroundColor() | 0xFF000000);
        // The coloured span covers the term and its trailing space, ending at term + 5 for "herb
        // ".
        assertEquals(term + "herb ".length(), vocab.getSpanEnd(colour[0]));

        ViewFlipper flipper = find(R.id.viewflipper);
        assertEquals(View.VISIBLE, find(R.id.relTab3Selector).getVisibility());
        int[] tabs = {R.id.relTab3Selector, R.id.relTab2Selector, R.id.relTab1Selector, R.id.relTab2Selector};
        // Tab N shows child N - 1, and going back from tab 1 to tab 2 checks that switching works
        // in both directions.
        int[] shown = {2, 1, 0, 1};
        for (int i = 0; i < tabs.length; i++) {
            find(tabs[i]).performClick();
            assertEquals(shown[i], flipper.getDisplayedChild());
        }
        // Before the quiz is answered, the score line shows the question count.
        assertEquals("2 Questions", ((TextView) find(R.id.txtScore)).getText().toString());

        activity.onBackPressed();
        AppTestSupport.idle();
        // The lesson just opened now heads the list in txtFirstNews.
        assertEquals("A Garden on the Roof", ((TextView) activity.findViewById(R.id.txtFirstNews)).getText().toString());
    }

    @Test
    public void tappedWordOpensTheDictionaryCleanedAndTheMenuItemOpensItEmpty() {
        openLesson("A Garden on the Roof");
        TextView content = find(R.id.txtContent);
        Spanned text = (Spanned) content.getText();
        String[] tapped = {"\"We", "herbs,\"", "Ana,"};
        // Each looked-up word has its quotes and commas stripped and is lower-cased, for example
        // "herbs,\"" becomes "herbs".
        String[] looked = {"we", "herbs", "ana"};
        for (int i = 0; i < tapped.length; i++) {
            int at = text.toString().indexOf(tapped[i]);
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(content);
            WordMeaningDialog dlg = (WordMeaningDialog) ShadowDialog.getLatestDialog();
            assertTrue(dlg.isShowing());
            assertEquals(looked[i], ((EditText) dlg.findViewById(R.id.txtHeader)).getText().toString());
            // Closing each dialog before the next tap means the next getLatestDialog returns the
            // dialog for the next word.
            dlg.dismiss();
        }
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The dictionary item comes before the bookmark item in the toolbar menu.
        assertEquals(R.id.action_dict, menu.getItem(0).getItemId());
        assertEquals(R.id.action_bookmark, menu.getItem(1).getItemId());
        menu.performIdentifierAction(R.id.action_dict, 0);
        WordMeaningDialog dlg = (WordMeaningDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // Opened from the menu, the dictionary starts with an empty header.
        assertEquals("", ((EditText) dlg.findViewById(R.id.txtHeader)).getText().toString());
    }

    @Test
    public void quizScoresBlanksOptionsChecksAndTableOnceAndMarksAnswers() {
        openLesson("Sleep Helps Us Remember");
        find(R.id.relTab3Selector).performClick();
        assertEquals("7 Questions", ((TextView) find(R.id.txtScore)).getText().toString());
        List<TextView> blanks = blanks();
        // Four blanks sit in the seven-question quiz; the other questions are answered with
        // options and checks.
        assertEquals(4, blanks.size());
        fill(blanks.get(0), "7");
        fill(blanks.get(1), "dreams");
        fill(blanks.get(2), "More");
        View flow = find(R.id.flowContainer);
        AppTestSupport.clickText(flow, "In the evening");
        AppTestSupport.clickText(flow, "A quiet room");
        AppTestSupport.clickText(flow, "Going to bed at the same time");

        // Five of seven are right: blanks 0 and 2, plus the option and check questions, while
        // "dreams" and the empty fourth blank are wrong.
        assertEquals("Result: 5/7", submit());
        int green = Color.rgb(14, 153, 28);
        // After scoring, a right blank turns green and a wrong or empty one turns red.
        int[] colours = {green, Color.RED, green, Color.RED};
        for (int i = 0; i < 4; i++)
            assertEquals("blank " + i, colours[i], span(blanks().get(i)).linkColor);
        String quiz = AppTestSupport.visibleText(flow);
        assertTrue(quiz, quiz.contains("When did the students in the study learn the words? CORRECT"));
        // A non-breaking space and a check mark follow each option that was ticked correctly.
        assertTrue(quiz, quiz.contains("A quiet room\u00a0\u2713") && quiz.contains("Going to bed at the same time\u00a0\u2713"));

        find(R.id.submit_btn).performClick();
        // A second submit is refused with an alert instead of scoring again.
        assertEquals("You've submitted your quiz.", latestAlert());

        AppTestSupport.clickText(flow, "Tap to Listen");
        // With no clip on disk, listening is refused.
        assertEquals("Please download audios before listening.", latestAlert());
        File audio = new File(activity.getExternalFilesDir(null), "listening/test1_s1.mp3");
        writeFile(audio);
        // The data source is built from a Uri of the path, as the player opens it; 3000 ms is the
        // clip length and 0 is the prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(audio.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppTestSupport.clickText(flow, "Tap to Listen"); // plays
        AppTestSupport.clickText(flow, "Stop");
        AppTestSupport.clickText(flow, "Tap to Listen"); // plays to the end
        // Idling 4 s, past the 3 s clip, lets playback complete, and the button returns to "Tap to
        // Listen".
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(AppTestSupport.visibleText(flow).startsWith("Tap to Listen|"));
    }

    @Test
    public void recordingAsksForThePermissionThenRecordsTheLessonFileAndPlaysItBack() {
        openLesson("A Garden on the Roof");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);
        TextView start = find(R.id.txtStartRecording), play = find(R.id.txtPlayRecording);
        start.performClick();
        // With RECORD_AUDIO denied, the first tap only asks for the permission.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Start Recording", start.getText().toString());
        // No recorder is created until the permission is granted.
        assertNull(ReflectionHelpers.getField(fragment, "recorder"));

        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        start.performClick();
        assertEquals("Finish", start.getText().toString());
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(fragment, "recorder"));
        File file = new File(activity.getExternalFilesDir(null), "eRecordingNews_1/12.news.3gp");
        // The recording goes to a fixed per-lesson file under the app's external files directory.
        assertEquals(file.getPath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        start.performClick();
        // The second tap stops the recording and releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("Successful.", ShadowToast.getTextOfLatestToast());

        // The file does not exist yet because ShadowMediaRecorder writes nothing, so createNewFile
        // in writeFile can still succeed.
        assertFalse(file.exists());
        writeFile(file); // what the device's recorder writes; ShadowMediaRecorder writes nothing
        // 60000 ms gives the recording a length long enough to still be playing when Stop is
        // pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        MediaPlayer player = ReflectionHelpers.getField(fragment, "recordingPlayer");
        assertTrue(player.isPlaying());
        ((TextView) find(R.id.txtStopPlayRecording)).performClick();
        assertEquals("Stopped.", ShadowToast.getTextOfLatestToast());
        // Stop ends and releases the player, so its state is END rather than paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void leavingTheLessonReleasesTheRecorderAndThePlayersStillRunning() {
        openLesson("Sleep Helps Us Remember");
        File audio = new File(activity.getExternalFilesDir(null), "listening/test1_s1.mp3");
        writeFile(audio);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(audio.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppTestSupport.clickText(find(R.id.flowContainer), "Tap to Listen");
        // Read right after the tap, while the clip is still playing.
        MediaPlayer clip = ReflectionHelpers.getField(fragment, "listenPlayer");
        activity.onBackPressed();
        AppTestSupport.idle();
        // Leaving the lesson released the clip player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).getState());

        tapLesson("A Garden on the Roof");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        find(R.id.txtStartRecording).performClick();
        // Recording is started and then left running, so the release below comes from leaving the
        // lesson.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(fragment, "recorder"));
        activity.onBackPressed();
        AppTestSupport.idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        File file = new File(activity.getExternalFilesDir(null), "eRecordingNews_1/12.news.3gp");
        // Created only after the recorder was released; the lesson then finds a recording to play.
        writeFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        tapLesson("A Garden on the Roof");
        find(R.id.txtPlayRecording).performClick();
        MediaPlayer recording = ReflectionHelpers.getField(fragment, "recordingPlayer");
        activity.onBackPressed();
        AppTestSupport.idle();
        // Going back also releases the recording player while it plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(recording).getState());
    }

    private static void writeFile(File file) {
        try {
            // mkdirs creates the lesson folders that the app would make, for example listening/ or
            // eRecordingNews_1/.
            file.getParentFile().mkdirs();
            // createNewFile returns false when the file already exists, so each path may be
            // written only once per test.
            assertTrue(file.createNewFile());
        } catch (java.io.IOException e) {
            // Turning the IOException into an AssertionError fails the test without a checked
            // exception in every caller.
            throw new AssertionError(e);
        }
    }

    @Test
    public void bookmarkItemStoresTheLessonForItsLevelAndClearsItOnTheNextTap() {
        openLesson("A Garden on the Roof");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        int[] icons = {R.drawable.favorite, R.drawable.infavorite};
        for (int i = 0; i < 2; i++) {
            // Each tap toggles the bookmark: the first stores it and shows R.drawable.favorite,
            // and the second removes it and shows infavorite.
            menu.performIdentifierAction(R.id.action_bookmark, 0);
            assertEquals(icons[i], shadowOf(menu.findItem(R.id.action_bookmark).getIcon()).getCreatedFromResId());
            Cursor c = AppUtils.appDb.getReadableDatabase().rawQuery(
                    "SELECT title FROM bookmarks_news WHERE lesson_id = 12 AND exam_type = 3", null);
            // 1 - i expects one row after the first tap and none after the second; moveToFirst is
            // false on the empty cursor, so the title check is skipped then.
            assertEquals(1 - i, c.getCount());
            if (c.moveToFirst())
                assertEquals("A Garden on the Roof", c.getString(0));
            c.close();
        }
    }

    @Test
    public void quizWithTooFewChecksSaysMissingAndLeavesWhatFollowsUngraded() {
        openLesson("Sleep Helps Us Remember");
        View flow = find(R.id.flowContainer);
        fill(blanks().get(0), "seven");
        AppTestSupport.clickText(flow, "A quiet room");
        // Only one of seven counts, and the quiz is still scored even though questions are left
        // unanswered.
        assertEquals("Result: 1/7", submit());
        String quiz = AppTestSupport.visibleText(flow);
        // Unanswered questions get MISSING after their text in place of a mark.
        assertTrue(quiz, quiz.contains("learn the words? MISSING|") && quiz.contains("help you sleep well?MISSING|"));
        // The right option shows a check mark even when it was not chosen, and the wrongly chosen
        // option has none.
        assertTrue(quiz, quiz.contains("In the evening\u00a0\u2713|") && quiz.contains("|A quiet room|"));
        // A blank after the missing questions stays blue, so it was never graded.
        assertEquals(Color.BLUE, span(blanks().get(2)).linkColor);
    }

    private MediaPlayer player() {
        // Read on every call rather than stored, so it returns whatever the field holds after the
        // latest click.
        return ReflectionHelpers.getField(fragment, "player");
    }

    @Test
    public void lessonAudioDownloadsWithProgressThenPlaysTheFileOrElseStreams() throws Exception {
        openLesson("Sleep Helps Us Remember");
        find(R.id.download_btn).performClick();
        TextView progress = find(R.id.txtProgress);
        // The download runs against the local server, so the test polls until progress reads 100%
        // and the completion alert is shown.
        NetTestSupport.waitFor("download", () -> "100%".equals(progress.getText().toString())
                && ShadowAlertDialog.getLatestAlertDialog() != null && "Download Complete.".equals(latestAlert()));
        File file = new File(activity.getExternalFilesDir(null), "eNews2/60.mp3");
        // The saved file must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(ContentServer.DATA, "files/eenspeaking/news_2/60.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        find(R.id.play_btn).performClick();
        assertTrue(player().isPlaying());
        // A downloaded lesson plays from the local file, not the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player()).getDataSource());
        // A second tap on play pauses.
        find(R.id.play_btn).performClick();
        assertFalse(player().isPlaying());

        activity.onBackPressed();
        AppTestSupport.idle();
        tapLesson("A Small Robot Helps Farmers");
        String url = AppUtils.newsBaseUrl2 + "61.mp3";
        // Streaming works in this test only if the app's base URL points at the local server.
        assertTrue(url, url.startsWith(server.base()));
        // The 1000 ms prepare delay keeps the player preparing long enough for the waiting view to
        // be seen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        find(R.id.play_btn).performClick();
        assertEquals(View.VISIBLE, find(R.id.relWaiting).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Once preparation finishes after a second, the waiting view hides and the stream plays
        // from the URL.
        assertEquals(View.INVISIBLE, find(R.id.relWaiting).getVisibility());
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
    }
}
