/*
 * Checks the word dialog opened from a Vocabulary row against a local ContentServer, started
 * before and stopped after each test. The test opens Vocabulary from the drawer, taps the
 * dictionary button of row 4, and reads the dialog four times. It reads the opened word's
 * meanings, an unknown word, a blank query and, after the server is stopped, a network failure.
 * lookup waits until the loading text is replaced before it reads.
 */
package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.host.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start();
    }

    @After
    public void stopServer() {
        // When the test reaches its network check, it has already stopped the server, so stop runs
        // a second time here.
        server.stop();
    }

    @Test
    public void dictionaryShowsMeaningsAndSaysNotFoundEmptyAndNetworkError() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_vocab, 0);
        AppTestSupport.idle();
        ListView words = activity.findViewById(R.id.lstList);
        // Row 4 is built by the adapter, not read from the screen; its dialog opens with the word
        // whose meanings are asserted next.
        words.getAdapter().getView(4, null, words).findViewById(R.id.cmdDict).performClick();
        WordMeaningDialog dialog = (WordMeaningDialog) ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.txtContent);
        assertEquals("\u2022 noun -the radiation that makes things visible -Synonyms: illumination, visible light "
                + "-Examples: + The light was too weak for reading \u2022 adj -of little weight -Synonyms: lightweight "
                + "-Examples: + A light bag + Light clothes for summer",
                lookup(dialog, null));
        assertEquals("NOT FOUND", lookup(dialog, "Zebra"));
        // A query of spaces only is reported as EMPTY rather than looked up.
        assertEquals("EMPTY", lookup(dialog, "  "));
        server.stop();
        // This is the same word as the first lookup, so the different result can only come from
        // the server being down.
        assertEquals("Network Error", lookup(dialog, "light"));
    }

    /** Searches word (null: the word the dialog opened with) and returns what the dialog shows, spaces collapsed. */
    private static String lookup(WordMeaningDialog dialog, String word) throws InterruptedException {
        TextView content = dialog.findViewById(R.id.txtContent);
        if (word != null) {
            ((EditText) dialog.findViewById(R.id.txtHeader)).setText(word);
            dialog.findViewById(R.id.imgSearch).performClick();
        }
        // A search that never leaves the loading text fails once the wait's 15 seconds run out.
        NetTestSupport.waitFor("dictionary", () -> !content.getText().toString().equals("LOADING..."));
        // Runs of whitespace, non-breaking spaces included, collapse to one space, so line breaks
        // in the formatted meanings don't affect the comparison.
        return content.getText().toString().replaceAll("[\\s\u00a0]+", " ").trim();
    }
}
