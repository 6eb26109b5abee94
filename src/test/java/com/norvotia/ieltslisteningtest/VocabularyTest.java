/*
 * Drives MainActivity's vocabulary screens under Robolectric against a loopback ContentServer that
 * is started before each test and stopped after it. One test opens vocabulary from the drawer,
 * checks the word lists of two set tabs, narrows them with a search query and opens the meaning
 * dialog for one row. One checks that a word's audio needs its mp3 in the app's external files,
 * and that the listen button stays disabled and shows the speaking image until playback ends. One
 * feeds speech-recognition results back to the activity and reads the verdict alert.
 */
package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.host.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Vocabulary screens: word sets in tabs, search, dictionary, a word's audio, pronunciation check. */
@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {
    /**
     * A new server for each test, so every test gets its own port and its own request log.
     */
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start();
    }

    @After
    public void stopServer() {
        // Without this the server from one test would keep running while the next test starts
        // another.
        server.stop();
    }

    @Test
    public void drawerVocabularyListsWordSetsInTabsSearchesAndOpensDictionary() {
        MainActivity activity = AppTestSupport.startMain();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_vocab, 0);
        AppTestSupport.idle();
        assertEquals("Vocabulary", activity.getSupportActionBar().getTitle());
        // the word whose mp3 is not '1' is left out
        assertEquals("about|people|water|house|light|", AppTestSupport.visibleText(list(activity, 0)));

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppTestSupport.idle();
        assertEquals("data|level|assess|concept|research|", AppTestSupport.visibleText(list(activity, 1)));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("CON", true);
        AppTestSupport.idle();
        assertEquals("concept|", AppTestSupport.visibleText(list(activity, 1)));

        row(list(activity, 1), "concept").findViewById(R.id.cmdDict).performClick();
        // The cast fails if any other kind of dialog was the last one shown, so this also checks
        // which dialog the click opened.
        WordMeaningDialog dialog = (WordMeaningDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("concept", ((EditText) dialog.findViewById(R.id.txtHeader)).getText().toString());
    }

    @Test
    public void wordAudioNeedsTheDownloadedSetAndShowsSpeakingUntilDone() throws Exception {
        MainActivity activity = openHomeVocabulary();
        ImageButton listen = row(list(activity, 0), "water").findViewById(R.id.cmdListen);
        listen.performClick();
        // No mp3 exists yet for this word, so the click must warn instead of playing.
        assertEquals("Please download audios before listening.", alertMessage());

        // An empty file is enough, because ShadowMediaPlayer takes the length of playback from the
        // MediaInfo registered below for this path, not from the file's contents.
        File mp3 = new File(activity.getExternalFilesDir(null), "v_0/water.mp3");
        assertTrue(mp3.createNewFile());
        // The MediaInfo gives 500 ms of playback and no preparation delay; any other data source
        // gets null.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(org.robolectric.shadows.util.DataSource
                .toDataSource(mp3.getPath())) ? new ShadowMediaPlayer.MediaInfo(500, 0) : null);
        listen.performClick();
        assertFalse(listen.isEnabled());
        assertEquals(R.drawable.speaking, Shadows.shadowOf(listen.getDrawable()).getCreatedFromResId());
        // Advancing 600 ms passes the 500 ms length, so completion fires and the button must
        // return to enabled with the speak image.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(listen.isEnabled());
        assertEquals(R.drawable.speak, Shadows.shadowOf(listen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pronunciationCheckComparesRecognizedWordIgnoringCaseAndPunctuation() {
        MainActivity activity = openHomeVocabulary();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // "People!" matches "people" once case and punctuation are dropped, but "Peoples" has an
        // extra letter, so the two rounds expect opposite verdicts.
        String[] said = {"People!", "Peoples"};
        String[] shown = {"AWESOME!\n\nYour pronunciation is correct.", "WRONG!\n\nTRY AGAIN"};
        for (int i = 0; i < said.length; i++) {
            // The row is found again each round because row builds a new view on every call.
            row(list(activity, 0), "people").findViewById(R.id.cmdListen1).performClick();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
            // Only the low 16 bits are compared, so 1234 still matches if the caller set higher
            // bits in the request code.
            assertEquals(1234, started.requestCode & 0xffff);
            Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                    new ArrayList<>(Arrays.asList(said[i])));
            // The result is delivered to the activity that started the request, matched by its
            // intent, as if recognition had finished.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
            AppTestSupport.idle();
            assertEquals(shown[i], alertMessage());
        }
    }

    private static MainActivity openHomeVocabulary() {
        // Reaches vocabulary through the home list row instead of the drawer.
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Vocabulary List");
        return activity;
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was already dismissed fails here, so the message read below belongs to a
        // dialog that is still showing.
        assertTrue(dialog.isShowing());
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** The word list of the page showing word set set. */
    private static ListView list(MainActivity activity, int set) {
        return AppTestSupport.wordSetPage(activity, set).findViewById(R.id.lstList);
    }

    private static View row(ListView list, String word) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes a new row that is not attached to the list, but
            // its buttons still run the adapter's click handlers. The first row whose bottomtext
            // equals the word wins.
            View row = list.getAdapter().getView(i, null, list);
            if (word.contentEquals(((TextView) row.findViewById(R.id.bottomtext)).getText()))
                return row;
        }
        // Reached only when no row matches, so a missing word fails the test with its name.
        throw new AssertionError("no row " + word);
    }
}
