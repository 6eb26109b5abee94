/*
 * Checks what MainActivity does at launch and from the drawer. It covers Home's rows and the
 * drawer's items in order, the second back press needed to exit, the rating prompt driven by the
 * "apprater" preferences, and drawer links that start other activities. Each test starts a fresh
 * activity through AppTestSupport and sets any preference it relies on itself.
 */
package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.ieltslisteningtest.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeRowsAndDrawerAndBackNeedsSecondPress() {
        MainActivity activity = AppTestSupport.startMain();
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        // visibleText joins the texts with |, so each title is searched with its separator to
        // match a whole text, and the indices must increase in Home's order.
        String home = AppTestSupport.visibleText(activity.findViewById(R.id.frame));
        int listening = home.indexOf("Listening Tests|"), reading = home.indexOf("Reading Tests|"),
                vocab = home.indexOf("IELTS Vocabulary|"), practice = home.indexOf("Listening Practice|");
        assertTrue(home, listening >= 0 && listening < reading && reading < vocab && vocab < practice);

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        String[] titles = {"Home", "Listening tests", "Reading tests", "Vocabulary", "More apps", "Rate us", "Privacy policy"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());

        // A single back press only warns with a toast; the activity keeps running.
        activity.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void seventhStartAsksForRatingUntilNoThanks() {
        // Each startMain launches a new activity; the first six launches show no dialog, and the
        // seventh shows the rating dialog.
        for (int i = 1; i <= 6; i++) {
            AppTestSupport.startMain();
            assertNull("start " + i, ShadowDialog.getLatestDialog());
        }
        AppTestSupport.startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AppTestSupport.clickText(dialog.getWindow().getDecorView(), "No, thanks");
        assertFalse(dialog.isShowing());
        // reset forgets the dismissed dialog, so a null latest dialog afterwards means the eighth
        // start showed none.
        ShadowDialog.reset();
        AppTestSupport.startMain();
        assertNull(ShadowDialog.getLatestDialog());
        // No, thanks stored dontshowagain as true in the "apprater" preferences.
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));
    }

    @Test
    public void rateAndStoreLinksWithoutAStoreAppLeaveTheAppRunning() {
        // checkActivities makes startActivity throw when no activity resolves the intent, so the
        // assertions show that the app survives links no installed app can open.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app opens market://
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE)
                .edit().putLong("launch_count", 6).commit();
        MainActivity activity = AppTestSupport.startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppTestSupport.clickText(dialog.getWindow().getDecorView(), "Rate");
        assertFalse(dialog.isShowing());
        for (TextView tv : AppTestSupport.textViews(activity.findViewById(R.id.nav_view)))
            if ("More apps".contentEquals(tv.getText()) || "Rate us".contentEquals(tv.getText()))
                ((View) tv.getParent()).performClick();
        assertFalse(activity.isFinishing());
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerLinksOpenTheirAddresses() {
        MainActivity activity = AppTestSupport.startMain();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        String[] links = {"More apps", "Rate us", "Privacy policy"};
        String[] urls = {"market://search?q=pub:e-learning", "market://details?id=com.norvotia.ieltslisteningtest",
                "http://privacy.example/eprivacy/ieltsprivacy.html"};
        for (int i = 0; i < links.length; i++) {
            for (TextView tv : AppTestSupport.textViews(nav))
                if (links[i].contentEquals(tv.getText()))
                    ((View) tv.getParent()).performClick(); // the drawer row, as a tap on it
            // getNextStartedActivity hands out started intents in order, so each link's intent is
            // read right after its own tap.
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
            // Following a link leaves Home checked in the drawer.
            assertEquals(R.id.nav_home, nav.getCheckedItem().getItemId());
        }
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }
}
