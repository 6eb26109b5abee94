/*
 * Plays one Hangman session on the IELTS word set through its screen. It solves a word, loses the
 * next word by ten misses, then reopens the game to see that the best score was kept in shared
 * preferences. The hidden word is never read from the game; word() infers it from the mask's
 * length, which works only because each length in IELTS names a single word. Sound is checked by
 * recording every ShadowMediaPlayer the app creates and looking for the coin sound in the STARTED
 * state.
 */
package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvotia.ieltslisteningtest.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Hangman over the IELTS word set: letters, the drawing, losing, winning, score and best score. */
@RunWith(RobolectricTestRunner.class)
public class HangmanTest {
    /** The IELTS word set of words1.db; each length names one word. */
    private static final String[] IELTS = {"data", "level", "assess", "concept", "research"};

    @Test
    public void lettersRevealOrDrawTenMissesLoseAndSolvedWordScoresAndKeepsBest() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The media info lets every player, the coin sound's included, prepare; the create
        // listener keeps each shadow for the check after the win.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        MainActivity activity = openHangman();
        assertEquals("Hangman", activity.getSupportActionBar().getTitle());

        String word = word(activity);
        Set<String> letters = new LinkedHashSet<>();
        // LinkedHashSet keeps each distinct letter once, in the word's order, so a repeated letter
        // is guessed only once.
        for (char c : word.toCharArray())
            letters.add(String.valueOf(c));
        Set<String> shown = new LinkedHashSet<>();
        for (Button b : buttons(activity))
            shown.add(b.getText().toString());
        // There must be twenty distinct letter buttons, and they must include every letter of the
        // word, or the word could not be solved.
        assertEquals(20, shown.size());
        assertTrue(shown + " " + word, shown.containsAll(letters));

        // A single miss first draws the first stage, hangman_01, and the solved word still scores
        // afterwards.
        click(activity, wrong(activity, word).get(0));
        assertEquals(R.drawable.hangman_01, drawing(activity));
        String guessed = "";
        for (String letter : letters) {
            click(activity, letter);
            guessed += letter;
            // After each guess, the mask shows the guessed letter in all its places; for example,
            // DATA after guessing D reads D _ _ _.
            assertEquals(mask(word, guessed), text(activity, R.id.txtAnswer));
        }
        assertEquals("CONTINUE", text(activity, R.id.btnNext));
        // The one miss did not cost the point: the score and the best score both become 1.
        assertEquals("1", text(activity, R.id.txtScore));
        assertEquals("1", text(activity, R.id.txtBestScore));
        boolean coin = false;
        for (ShadowMediaPlayer p : players)
            coin |= p.getSourceResId() == R.raw.coinpickup && p.getState() == ShadowMediaPlayer.State.STARTED;
        assertTrue(coin);

        click(activity, "CONTINUE");
        word = word(activity);
        // On the new word, the next button is hidden again until the round ends, and the score
        // carries over.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnNext).getVisibility());
        assertEquals("1", text(activity, R.id.txtScore));
        List<String> wrong = wrong(activity, word);
        // Ten misses bring the drawing to its last stage, hangman_10, and lose the round. With
        // twenty distinct buttons and at most six distinct letters in any IELTS word, at least
        // fourteen wrong letters exist.
        for (int i = 0; i < 10; i++)
            click(activity, wrong.get(i));
        assertEquals(R.drawable.hangman_10, drawing(activity));
        assertEquals("REPLAY", text(activity, R.id.btnNext));
        click(activity, "REPLAY");
        // Replay after a loss resets the score to 0; the best score stays as it was.
        assertEquals("0", text(activity, R.id.txtScore));

        activity = openHangman();
        assertEquals("1", text(activity, R.id.txtBestScore));
        // The fresh activity shows the best score read back from the "hangman" preferences, stored
        // under hangman_bestscore_1.
        assertEquals(1, activity.getSharedPreferences("hangman", Context.MODE_PRIVATE).getInt("hangman_bestscore_1", 0));
    }

    private static MainActivity openHangman() {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Hangman Game");
        return activity;
    }

    /** The hidden word, found in the IELTS set by the length of the mask on screen. */
    private static String word(MainActivity activity) {
        // Spaces separate the mask's cells, so removing them leaves one character per letter; for
        // example, _ _ _ _ gives 4 and thus DATA.
        int length = text(activity, R.id.txtAnswer).replace(" ", "").length();
        for (String w : IELTS)
            if (w.length() == length)
                return w.toUpperCase();
        throw new AssertionError("no word of length " + length);
    }

    private static String mask(String word, String guessed) {
        StringBuilder sb = new StringBuilder();
        for (char c : word.toCharArray())
            sb.append(guessed.indexOf(c) >= 0 ? c : '_').append(' ');
        return sb.toString().trim();
    }

    private static List<Button> buttons(MainActivity activity) {
        ViewGroup flow = activity.findViewById(R.id.flowButtons);
        List<Button> found = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++)
            found.add((Button) flow.getChildAt(i));
        return found;
    }

    private static List<String> wrong(MainActivity activity, String word) {
        List<String> found = new ArrayList<>();
        for (Button b : buttons(activity))
            if (!word.contains(b.getText()))
                found.add(b.getText().toString());
        return found;
    }

    private static void click(MainActivity activity, String text) {
        AppTestSupport.clickText(activity, text);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawing(MainActivity activity) {
        // The drawing is identified by the resource id that the background drawable was created
        // from.
        return Shadows.shadowOf(activity.findViewById(R.id.imgMan).getBackground()).getCreatedFromResId();
    }
}
