/*
 * Exercises audio downloads end to end against a local ContentServer, with DownloadManager
 * replaced by the LoopbackDownloadManager shadow named in @Config. Each test starts the server
 * first and stops it afterwards; a test that stops it early does so to force failures.
 * ShadowMediaPlayer gets media info so that players can prepare, and tests that check what was
 * played install a provider that records each data source. The row tests share
 * checkRowDownloadsThenDeletes. The play tests share failsThenPlays and playsOnTap, which read the
 * play button's drawable to tell whether playback started.
 */
package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.host.ContentServer;
import com.norvotia.ieltslisteningtest.host.LoopbackDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Audio downloads through DownloadManager from the content server, and playing them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackDownloadManager.class)
public class DownloadTest {
    /**
     * The package prefix that running() matches against thread stacks, to tell whether a
     * fragment's background polling still runs.
     */
    private static final String FRAGMENTS = "com.norvotia.ieltslisteningtest.fragments.";
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start();
        // The default media info is 500 ms long with no preparation delay, so any player the app
        // creates prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newsLessonAudioDownloadsFromTheListAndIsDeletedOnRequest() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Daily News & Stories");
        ListView lessons = activity.findViewById(R.id.lstList);
        // getChildAt takes the laid-out row itself rather than a fresh adapter view, because the
        // test then watches that row's progress text and button change.
        View row = lessons.getChildAt(0);
        // The lesson's audio must not exist before the tap; otherwise the waits below could pass
        // without any download.
        File mp3 = new File(activity.getExternalFilesDir(null), "eNews2/61.mp3");
        assertFalse(mp3.exists());
        row.findViewById(R.id.btn_download).performClick();
        checkRowDownloadsThenDeletes(row, R.id.text_progress, R.id.btn_download, mp3, "Do you want to remove this lesson's audio?");
    }

    @Test
    public void wordSetArchivesDownloadOneAfterAnotherAndUnpackSoTheirWordsPlay() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Vocabulary List");
        // Each pair holds the archive name and one word whose audio the unpacked archive must
        // contain. The index is also the tab, the page's wordset argument and the v_ folder
        // number.
        String[][] sets = {{"mostcommon", "water"}, {"ielts_academic", "concept"}};
        for (int set = 0; set < sets.length; set++) {
            ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(set).select();
            AppTestSupport.idle();
            TextView status = AppTestSupport.wordSetPage(activity, set).findViewById(R.id.txtDownload);
            status.performClick();
            // The status tap opens a confirmation dialog, and Download is clicked by its text
            // inside that dialog's window.
            AppTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download");
            // Each set must report Completed. before the next tab is used, so the two archives
            // download one after the other.
            NetTestSupport.waitFor("unpacked word set " + set, () -> status.getText().toString().equals("Completed."));
        }
        Thread.sleep(300); // settled: nothing later overwrites a status line or reports an error
        AppTestSupport.idle();
        // The latest dialog is the last confirmation unless an error dialog appeared after it;
        // neither may be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (int set = 0; set < sets.length; set++) {
            View page = AppTestSupport.wordSetPage(activity, set);
            assertEquals("Completed.", ((TextView) page.findViewById(R.id.txtDownload)).getText().toString());
            File dir = new File(activity.getExternalFilesDir(null), "v_" + set);
            assertTrue(new File(dir, sets[set][1] + ".mp3").exists());
            // Once unpacked, the zip is gone and only the extracted audio stays in the set's v_
            // folder.
            assertFalse(new File(dir, sets[set][0] + ".zip").exists());
        }
        // The IELTS archive also holds a folder, which is unpacked within the word set's folder.
        assertTrue(new File(activity.getExternalFilesDir(null), "v_1/uk/concept.mp3").exists());
        ListView words = AppTestSupport.wordSetPage(activity, 1).findViewById(R.id.lstList);
        ImageButton listen = words.getChildAt(3).findViewById(R.id.cmdListen);
        listen.performClick();
        // A disabled listen button after the tap shows that playback of the unpacked audio
        // started.
        assertFalse(listen.isEnabled());
    }

    @Test
    public void wordSetDownloadThatFailsSaysSoAndUnpacksNothing() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Vocabulary List");
        // The server is stopped before the tap, so the first set's archive can never arrive.
        server.stop();
        TextView status = activity.findViewById(R.id.txtDownload);
        status.performClick();
        AppTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download");
        NetTestSupport.waitFor("failure", () -> status.getText().toString().equals("Error. Please check your internet connection."));
        assertFalse(new File(activity.getExternalFilesDir(null), "v_0/water.mp3").exists());
    }

    @Test
    public void listeningSectionDownloadsFromTheTestListAndIsDeletedOnRequest() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Tests List");
        View row = ((ListView) activity.findViewById(R.id.lstList)).getChildAt(0);
        // Tapping this button downloads the row's section into listening/l1s1.mp3, and
        // text_progress_1 shows its progress.
        row.findViewById(R.id.btn_download_1).performClick();
        checkRowDownloadsThenDeletes(row, R.id.text_progress_1, R.id.btn_download_1,
                new File(activity.getExternalFilesDir(null), "listening/l1s1.mp3"), "Do you want to remove this section's audio?");
    }

    @Test
    public void testScreenStreamsTheSectionUntilItIsDownloadedThenPlaysTheFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the app opens, in order. Each source gets 5000 ms of media
        // with a 1000 ms preparation delay, so the waiting view stays visible until the clock
        // moves.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(5000, 1000);
        });
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Tests List");
        AppTestSupport.clickText(activity, "City museum tour");
        View waiting = activity.findViewById(R.id.relWaiting);
        activity.findViewById(R.id.play_btn).performClick();
        AppTestSupport.idle();
        // With no local file, the first source opened is the server's URL for the section, so the
        // audio is streamed.
        assertEquals(DataSource.toDataSource(server.base() + "/ielts/listening/l1s2.mp3"), played.get(0));
        assertEquals(View.VISIBLE, waiting.getVisibility());
        // Advancing the main looper's clock one second passes the 1000 ms preparation delay, so
        // the player is prepared and the waiting view hides.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, waiting.getVisibility());

        activity.findViewById(R.id.download_btn).performClick();
        // The download completes asynchronously, so the test waits for the alert instead of
        // expecting it right away.
        NetTestSupport.waitFor("download alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Download Complete.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File mp3 = new File(activity.getExternalFilesDir(null), "listening/l1s2.mp3");
        assertTrue(mp3.exists());

        // Back returns to the list, and reopening the section builds a new test screen, which now
        // finds the downloaded file.
        activity.onBackPressed();
        AppTestSupport.idle();
        AppTestSupport.clickText(activity, "City museum tour");
        activity.findViewById(R.id.play_btn).performClick();
        // The last recorded source is the local file's path, not the URL.
        assertEquals(DataSource.toDataSource(mp3.getPath()), played.get(played.size() - 1));
        // Pause shows right after the tap, without advancing the clock, so the local file plays at
        // once, unlike the stream.
        assertEquals(R.drawable.pause, Shadows.shadowOf(activity.findViewById(R.id.play_btn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void failedListeningDownloadsStopPolling() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // With the server down, the list row's download fails, and later the screen's download
        // fails too.
        server.stop();
        AppTestSupport.clickText(activity, "Tests List");
        ((ListView) activity.findViewById(R.id.lstList)).getChildAt(0).findViewById(R.id.btn_download_1).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The test polls DownloadManager's own records for a failed download, whatever the row
        // shows.
        NetTestSupport.waitFor("failure", () -> downloads.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED)).getCount() > 0);
        // Once the failure is recorded, no thread may still run DownloadProgressTask; a poller
        // that kept running would make this wait time out.
        NetTestSupport.waitFor("the list's polling to end", () -> !NetTestSupport.running(FRAGMENTS + "DownloadProgressTask"));

        AppTestSupport.clickText(activity, "City museum tour");
        activity.findViewById(R.id.download_btn).performClick();
        NetTestSupport.waitFor("download alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Download error. Please try again later.", message());
        // The trailing $ limits the match to classes nested in the fragment, such as its anonymous
        // runnables, not the fragment class itself.
        NetTestSupport.waitFor("the screen's polling to end", () -> !NetTestSupport.running(FRAGMENTS + "ListeningDetailFragment$"));
    }

    @Test
    public void testScreenSaysWhenItsAudioFailsAndSetsItUpAgainOnTheNextTap() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.clickText(activity, "Tests List");
        AppTestSupport.clickText(activity, "City museum tour");
        failsThenPlays(activity, "/ielts/listening/l1s2.mp3");
        // After failsThenPlays has played the audio, the waiting view is hidden again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relWaiting).getVisibility());
    }

    @Test
    public void bookmarkedSectionStreamsInTheBackgroundSaysWhenItsAudioFailsAndPlaysInARebuiltView() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.openBookmarkedSection(activity);
        // The same sequence runs in the exam's tabbed screen that the bookmark opens.
        failsThenPlays(activity, "/ielts/listening/l2s4.mp3");

        // the quiz page's view is dropped two pages away and rebuilt on return
        ViewPager pages = activity.findViewById(R.id.pager);
        pages.setCurrentItem(2, false);
        AppTestSupport.idle();
        pages.setCurrentItem(0, false);
        AppTestSupport.idle();
        // playsOnTap looks up play_btn again, so it checks that the rebuilt view is wired to
        // playback.
        playsOnTap(activity);
    }

    /**
     * Taps play while the stream can't be opened, then with a downloaded file that can't be played:
     * each says so. Once the audio is sound, the next tap streams it in the background and plays.
     */
    private void failsThenPlays(MainActivity activity, String path) throws Exception {
        // The shadow player throws IOException when given the streaming URL, so the first tap
        // fails as an unreachable server would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.base() + path), new IOException("unreachable"));
        activity.findViewById(R.id.play_btn).performClick();
        AppTestSupport.idle();
        assertEquals("Error. Please check your internet connection.", message());

        // The file's name is the path's last segment; for example, /ielts/listening/l1s2.mp3 gives
        // listening/l1s2.mp3 under the external files dir.
        File mp3 = new File(activity.getExternalFilesDir(null), "listening" + path.substring(path.lastIndexOf('/')));
        mp3.getParentFile().mkdirs();
        // A one-byte file is enough to exist locally, so the next tap opens it instead of
        // streaming; the exception registered next makes opening it fail.
        Files.write(mp3.toPath(), new byte[] {1});
        ShadowMediaPlayer.addException(DataSource.toDataSource(mp3.getPath()), new IOException("corrupt"));
        activity.findViewById(R.id.play_btn).performClick();
        assertEquals("Error. Please download again.", message());
        // Deleting the bad file makes the next tap stream again; if delete fails, the test stops
        // here.
        assertTrue(mp3.delete());

        // resetStaticState clears the registered exceptions and the media info provider, so a
        // provider is set again straight after.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        playsOnTap(activity);
    }

    private static void playsOnTap(MainActivity activity) {
        View play = activity.findViewById(R.id.play_btn);
        play.performClick();
        AppTestSupport.idle();
        // The button is not yet pause right after the tap, because playback waits for the 1000 ms
        // preparation; advancing the clock one second then prepares and starts it.
        assertNotEquals(R.drawable.pause, Shadows.shadowOf(play.getBackground()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.pause, Shadows.shadowOf(play.getBackground()).getCreatedFromResId());
    }

    private static String message() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the row to show the percentage and the delete icon, then deletes the file through it. */
    static void checkRowDownloadsThenDeletes(View row, int progressId, int buttonId, File file, String question) throws Exception {
        View button = row.findViewById(buttonId);
        NetTestSupport.waitFor("download of " + file, () -> file.exists()
                && Shadows.shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.delete_file);
        // The progress text must read 100 % once the file exists and the delete icon is shown.
        assertEquals("100 %", ((TextView) row.findViewById(progressId)).getText().toString());
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking the question's text first checks that the dialog asks it, since clickText fails
        // when the text is not shown.
        AppTestSupport.clickText(dialog.getWindow().getDecorView(), question);
        AppTestSupport.clickText(dialog.getWindow().getDecorView(), "Yes");
        assertFalse(file.exists());
        // After deletion the button shows the download icon again, so the row can be downloaded
        // anew.
        assertEquals(R.drawable.cloud_download, Shadows.shadowOf(button.getBackground()).getCreatedFromResId());
    }
}
