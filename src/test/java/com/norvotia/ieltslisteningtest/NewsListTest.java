package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.host.ContentServer;
import com.norvotia.ieltslisteningtest.host.LoopbackDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackDownloadManager.class)
public class NewsListTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void practiceListsLessonsOfItsLevelWithTabsSearchAndHeaderImage() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        String[][] entries = {
                {"Everyday Grammar", "5", "21", "Present Perfect or Past Simple|Everyday Grammar||Talking About the Past with Used To|Everyday Grammar||"},
                {"Education", "3", "41", "Small Classes, Big Results|Education||Learning Online at Home|Education||"},
                {"Daily News & Stories", "2", "61", "A Small Robot Helps Farmers|Science & Technology||Sleep Helps Us Remember|Health & Lifestyle||"
                        + "City Bikes Come Back|What's Trending||A Garden on the Roof|Health & Lifestyle||"}};
        for (String[] entry : entries) {
            if (entry != entries[0]) {
                activity.onBackPressed();
                AppTestSupport.idle();
            }
            AppTestSupport.clickText(activity, entry[0]);
            assertEquals(entry[3], NetTestSupport.rows(activity.findViewById(R.id.lstList)));
            assertEquals(entry[3], NetTestSupport.rows(activity.findViewById(R.id.lstLastUpdatedList)));
            assertEquals(entry[3].substring(0, entry[3].indexOf('|')),
                    ((TextView) activity.findViewById(R.id.txtFirstNews)).getText().toString());
            NetTestSupport.waitForRequest(server, "GET /eenspeaking/news_" + entry[1] + "_images/" + entry[2] + ".jpg");
        }
        assertEquals("News & Stories", activity.getSupportActionBar().getTitle());

        ViewFlipper flipper = activity.findViewById(R.id.viewflipper);
        activity.findViewById(R.id.relTab2Selector).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        activity.findViewById(R.id.relTab1Selector).performClick();
        assertEquals(0, flipper.getDisplayedChild());

        NetTestSupport.search(activity, "sleep");
        assertEquals("Sleep Helps Us Remember|Health & Lifestyle||", NetTestSupport.rows(activity.findViewById(R.id.lstList)));
    }

    @Test
    public void refreshStoresNewLessonsAndKeepsThemWhenServerIsDown() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Daily News & Stories");
        Button refresh = activity.findViewById(R.id.btnRefresh);
        refresh.performClick();
        assertEquals("Running...", refresh.getText().toString());
        NetTestSupport.waitFor("refresh", () -> refresh.getText().toString().equals("Refresh"));
        String post = String.join("\n", server.requests);
        assertTrue(post, post.contains("level=2") && post.contains("minid=62"));
        String rows = "A Library on Wheels|Arts & Culture||Walking Meetings at Work|Health & Lifestyle||"
                + "A Small Robot Helps Farmers|Science & Technology||Sleep Helps Us Remember|Health & Lifestyle||"
                + "City Bikes Come Back|What's Trending||A Garden on the Roof|Health & Lifestyle||";
        assertEquals(rows, NetTestSupport.rows(activity.findViewById(R.id.lstList)));
        assertEquals(rows, NetTestSupport.rows(activity.findViewById(R.id.lstLastUpdatedList)));

        server.stop();
        refresh.performClick();
        NetTestSupport.waitFor("refresh error", () -> refresh.getText().toString().equals("Refresh"));
        activity.onBackPressed();
        AppTestSupport.idle();
        AppTestSupport.clickText(activity, "Daily News & Stories");
        assertEquals(rows, NetTestSupport.rows(activity.findViewById(R.id.lstList)));
    }
}
