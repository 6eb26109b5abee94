/*
 * Drives the app under Robolectric. startMain builds MainActivity through its lifecycle and drains
 * the main looper, and clickText idles the looper after its click, so posted work has run before a
 * test looks at the screen. textViews walks the view tree depth first and asks list adapters for
 * fresh row views, so visibleText and clickText see every row, not only those laid out. When
 * clickText finds nothing, it fails with the visible text of the searched tree, which shows what
 * was on screen instead.
 */
package com.norvotia.ieltslisteningtest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tests: start the app as its launcher does and look at what it shows. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    public static void idle() {
        // Runs the main looper's tasks that are due now; tasks delayed further stay queued, which
        // is why some tests advance the clock themselves.
        ShadowLooper.idleMainLooper();
    }

    /** Bookmarks Test 2 Section 4 and opens it from Home's Bookmarks list, in the exam's tabs. */
    public static void openBookmarkedSection(MainActivity activity) {
        // The bookmark is stored in the database first, so the list reached from Home's first row
        // already holds it at position 0.
        AppUtils.appDb.setBookmark(new ListeningSection(8, "Test 2", "Section 4", "History of maps", "l2s4.txt"), true, 0);
        ListView home = activity.findViewById(R.id.lstMenu);
        home.getAdapter().getView(0, null, home).findViewById(R.id.btnRight).performClick();
        idle();
        ListView list = activity.findViewById(R.id.lstList);
        // performItemClick with a freshly built row calls the list's item click listener for
        // position 0, as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    /** The Vocabulary screen's page showing word set set. */
    public static View wordSetPage(MainActivity activity, int set) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Pages are matched by their "wordset" argument, not by their place in the fragment list;
        // every child fragment must have arguments, or getInt is called on null and this throws.
        for (Fragment f : tabs.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("wordset") == set)
                return f.getView();
        throw new AssertionError("no page for word set " + set);
    }

    /** Every TextView below view, list rows included, in layout order. */
    public static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // A TextView is a leaf. Buttons and EditTexts are TextViews too, so they are collected and
        // can be clicked by their text.
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                collect(list.getAdapter().getView(i, null, list), found);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The texts of the visible TextViews below view, joined with "|". */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : textViews(view))
            if (tv.getVisibility() == View.VISIBLE)
                sb.append(tv.getText()).append('|');
        return sb.toString();
    }

    /** Clicks the first visible view whose text equals text, in the activity's content. */
    public static void clickText(MainActivity activity, String text) {
        clickText(activity.findViewById(R.id.frame), text);
    }

    /** Clicks the first visible view below root whose text equals text. */
    public static void clickText(View root, String text) {
        for (TextView tv : textViews(root)) {
            // contentEquals compares the characters of any CharSequence, so styled text still
            // matches. A view that is not VISIBLE is skipped even when its text matches.
            if (tv.getVisibility() == View.VISIBLE && text.contentEquals(tv.getText())) {
                tv.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text + " in " + visibleText(root));
    }
}
