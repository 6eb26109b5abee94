/*
 * Drives the listening and reading test screens built from the shipped assets, with no server.
 * Each test starts from a fresh MainActivity with the remembered tab reset, and navigation helpers
 * idle the main looper after every action. Blanks are answered by tapping a LinkSpan and typing
 * into its alert, and submit, solution and confirm alerts are read through ShadowAlertDialog.
 * Results and bookmarks go through AppUtils.appDb, so tests seed it directly and check what the
 * screens save.
 */
package com.norvotia.ieltslisteningtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.LinkSpan;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Listening and reading tests from the shipped assets: lists, exams, results, bookmarks, last exam, guidelines. */
@RunWith(RobolectricTestRunner.class)
public class TestsAndExamsTest {
    private MainActivity activity;

    @Before
    public void start() {
        AppUtils.lastSelectedTab = 0; // the tab screens' remembered tab, as in a fresh process
        // Created only after the reset, so the screens read the reset tab.
        activity = AppTestSupport.startMain();
    }

    @Test
    public void listeningListShowsTestsFiltersByTopicAndMarksPassedSections() {
        // Section ids run through the tests in order, four per test, so id 6 is Test 2 Section 2.
        AppUtils.appDb.saveResult(6, "done");
        AppTestSupport.clickText(activity, "Tests List");
        assertEquals("Listening Tests", activity.getSupportActionBar().getTitle());
        showsFirst("TEST 1||Section 1|Hotel booking||Section 2|City museum tour||Section 3|Study group project||"
                + "Section 4|Coral reefs|TEST 2||Section 1|Gym membership||Section 2|Summer festival|");
        ListView list = activity.findViewById(R.id.lstList);
        // Row 1 is TEST 2, and only its second section shows the pass image.
        View row = list.getAdapter().getView(1, null, list);
        assertNotNull(row.findViewById(R.id.imgSection2Pass).getBackground());
        assertNull(row.findViewById(R.id.imgSection1Pass).getBackground());
        // a download's percentage kept on section 2 shows in section 2's own progress text
        ((ListeningSection) row.findViewById(R.id.btn_download_2).getTag()).note = "40 %";
        // Passing the row as convertView rebinds it in place, so the note must show in section 2's
        // text and be cleared from section 1's.
        list.getAdapter().getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.text_progress_1)).getText().toString());
        assertEquals("40 %", ((TextView) row.findViewById(R.id.text_progress_2)).getText().toString());

        // The topic search ignores case, so "MUSEUM" matches "City museum tour" and keeps only
        // TEST 1.
        search("MUSEUM");
        assertEquals(1, list.getAdapter().getCount());
        showsFirst("TEST 1|");

        drawer(R.id.nav_listening_test);
        // Reopening from the drawer clears the filter and shows both tests.
        assertEquals(2, ((ListView) activity.findViewById(R.id.lstList)).getAdapter().getCount());
    }

    @Test
    public void listeningTestIsBuiltFromItsFileScoredSavedSolvedAndBookmarked() {
        drawer(R.id.nav_listening_test);
        AppTestSupport.clickText(activity, "Section 1");
        assertEquals("TEST 1 - Section 1", activity.getSupportActionBar().getTitle());
        ViewGroup flow = activity.findViewById(R.id.flowContainer);
        assertNotNull(flow.getChildAt(1).getBackground()); // the image: line's shipped drawable
        shows("|HOTEL BOOKING FORM|Guest: Anna _________, staying ___________ nights|Room|Price|Single|______ pounds|"
                + "4 The guest will arrive by|A bus|B train|C car|5-6 Which TWO extras does the guest ask for?|");
        List<TextView> blanks = blanks(flow);
        // The spaces and odd case are kept as typed, and the answer still counts as right.
        fill(blanks.get(0), 0, " sMiTh ");
        fill(blanks.get(0), 1, "THREE");
        AppTestSupport.clickText(flow, "B train");
        AppTestSupport.clickText(flow, "A breakfast");
        AppTestSupport.clickText(flow, "B parking");
        activity.findViewById(R.id.submit_btn).performClick();
        // Question 3, the price blank, is still empty, so the submit is refused.
        assertEquals("Please answer question 3", message());
        assertEquals(Color.BLUE, color(blanks.get(0), 1)); // nothing tells right from wrong before scoring
        refusesSolutionBeforeSubmit();

        fill(blanks.get(1), 0, "45");
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals("Do you want to submit?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Five of six: questions 1 to 4 are right, and the two-tick question 5-6 gets only
        // breakfast right.
        assertEquals("Result: 5/6", ((TextView) activity.findViewById(R.id.txtScore)).getText().toString());
        String saved = AppUtils.appDb.getResults(1).get(0).text;
        // The saved result is HTML with a coloured font tag for each answer.
        assertTrue(saved, saved.contains("<b>Question 2</b>: <font color='#1EA11B'>THREE</font>")
                && saved.contains(" - <font color='#C8152C'>B parking"));
        activity.findViewById(R.id.relTab3Selector).performClick();
        activity.findViewById(R.id.btnRefresh).performClick();
        // Refresh reloads the saved result, which keeps the typed casing.
        assertTrue(((TextView) activity.findViewById(R.id.txtResult)).getText().toString().startsWith("Question 1: sMiTh"));

        activity.findViewById(R.id.solution_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The solution fills each blank with its answer padded to the blank's width, for example
        // "3/three" plus four underscores makes 11.
        assertEquals("Guest: Anna Smith____, staying 3/three____ nights", blanks.get(0).getText().toString());
        assertEquals("45____ pounds", blanks.get(1).getText().toString());

        activity.findViewById(R.id.relTab2Selector).performClick();
        String script = ((TextView) activity.findViewById(R.id.txtTapescript)).getText().toString();
        assertTrue(script, script.startsWith("CLERK: Good morning") && script.contains("\nGUEST: "));

        bookmark();
        assertEquals("1", AppUtils.appDb.isBookmarked(1, 0));
        bookmark();
        // The bookmark item toggles the stored state, which is read back as the strings "1" and
        // "0".
        assertEquals("0", AppUtils.appDb.isBookmarked(1, 0));
    }

    @Test
    public void readingTestShowsPassageAndExamAndSavesTheScore() {
        // The second "Tests List" on home opens the reading tests.
        clickNth("Tests List", 1);
        assertEquals("Reading Tests", activity.getSupportActionBar().getTitle());
        showsFirst("READING TEST 1|Reading Passage 1|The honey bee|Reading Passage 2|Paper money|"
                + "Reading Passage 3|Sleep and memory|READING TEST 2|");
        AppTestSupport.clickText(activity, "Reading Passage 1");
        assertEquals("READING TEST 1 - Reading Passage 1", activity.getSupportActionBar().getTitle());
        shows("A honey bee colony has one queen");
        // Tab 1 holds the exam questions.
        selectTab(1);
        View flow = activity.findViewById(R.id.flowContainer);
        shows("|Questions 1-6|A colony has one _________.|");
        List<TextView> blanks = blanks(flow);
        fill(blanks.get(0), 0, "Queen");
        fill(blanks.get(1), 0, "6");
        AppTestSupport.clickText(flow, "B a dance");
        AppTestSupport.clickText(flow, "A queen");
        AppTestSupport.clickText(flow, "C worker");
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals("Please answer question 3", message());
        assertEquals(Color.BLUE, color(blanks.get(1), 0)); // an accepted alternative isn't marked before scoring
        refusesSolutionBeforeSubmit();

        fill(blanks.get(2), 0, "nectar");
        activity.findViewById(R.id.submit_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Result: 6/6", ((TextView) activity.findViewById(R.id.txtScore)).getText().toString());
        // A reading result stores only the score, unlike the listening HTML.
        assertEquals("6/6", AppUtils.appDb.getResults(101).get(0).text);
    }

    @Test
    public void bookmarkedSectionsQuizKeepsAnswersHiddenUntilItIsSubmitted() {
        AppTestSupport.openBookmarkedSection(activity);
        List<TextView> blanks = blanks(activity.findViewById(R.id.flowContainer));
        fill(blanks.get(0), 0, "stone");
        activity.findViewById(R.id.submit_btn).performClick();
        // This message ends with a period, unlike the listening section's.
        assertEquals("Please answer question 32.", message());
        assertEquals(Color.BLUE, color(blanks.get(0), 0));
        refusesSolutionBeforeSubmit();

        fill(blanks.get(1), 0, "coast");
        activity.findViewById(R.id.submit_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only "coast" is wrong, so one of two.
        assertEquals("Result: 1/2", ((TextView) activity.findViewById(R.id.txtScore)).getText().toString());
        activity.findViewById(R.id.solution_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // clay plus five underscores fills the 9-character blank.
        assertEquals("The oldest maps were made on clay_____.", blanks.get(0).getText().toString());
    }

    @Test
    public void homeOpensTheLastExamOfEachKind() {
        // Before any exam has been opened, home shows no "Last Exam" entry.
        assertFalse(frame(), frame().contains("Last Exam"));
        drawer(R.id.nav_listening_test);
        // The second "Section 2" belongs to TEST 2.
        clickNth("Section 2", 1);
        drawer(R.id.nav_reading_test);
        AppTestSupport.clickText(activity, "Reading Passage 3");
        drawer(R.id.nav_home);
        // The first "Last Exam" is the listening one and the second is the reading one.
        clickNth("Last Exam", 0);
        assertEquals("TEST 2 - Section 2", activity.getSupportActionBar().getTitle());
        shows("The festival lasts __________ days.");
        drawer(R.id.nav_home);
        clickNth("Last Exam", 1);
        assertEquals("READING TEST 1 - Reading Passage 3", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void bookmarksListTheirKindFilterByTopicAndOpenTheExamTabs() {
        AppUtils.appDb.setBookmark(new ListeningSection(1, "Test 1", "Section 1", "Hotel booking", "l1s1.txt"), true, 0);
        AppUtils.appDb.setBookmark(new ListeningSection(8, "Test 2", "Section 4", "History of maps", "l2s4.txt"), true, 0);
        // The last argument marks the kind: 0 for listening, 1 for reading.
        AppUtils.appDb.setBookmark(new ListeningSection(101, "Reading Test 1", "Reading Passage 1", "The honey bee", "r1p1.txt"), true, 1);
        // Seeds a result so the bookmarked section's results tab has content.
        AppUtils.appDb.saveResult(8, "<b>Question 31</b>: clay");
        ListView home = activity.findViewById(R.id.lstMenu);
        // Home row 1's right button lists the reading bookmarks.
        home.getAdapter().getView(1, null, home).findViewById(R.id.btnRight).performClick();
        AppTestSupport.idle();
        assertEquals("The honey bee|Reading Test 1  |  Reading Passage 1|", frame());
        ListView list = activity.findViewById(R.id.lstList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.idle();
        // a reading bookmark opens the passage and its exam
        assertEquals("READING TEST 1 - Reading Passage 1", activity.getSupportActionBar().getTitle());
        shows("A honey bee colony has one queen");
        shows("|Questions 1-6|A colony has one _________.|");

        drawer(R.id.nav_home);
        home = activity.findViewById(R.id.lstMenu);
        // Home row 0's right button lists the listening bookmarks.
        home.getAdapter().getView(0, null, home).findViewById(R.id.btnRight).performClick();
        AppTestSupport.idle();
        assertEquals("Bookmarks", activity.getSupportActionBar().getTitle());
        assertEquals("Hotel booking|Test 1  |  Section 1|History of maps|Test 2  |  Section 4|", frame());

        search("maps");
        assertEquals("History of maps|Test 2  |  Section 4|", frame());
        list = activity.findViewById(R.id.lstList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.idle();
        assertEquals("TEST 2 - Section 4", activity.getSupportActionBar().getTitle());
        selectTab(2);
        String tabs = frame();
        // Tab 2 shows the questions, the tapescript and the seeded result together.
        assertTrue(tabs, tabs.contains("The oldest maps were made on _________.") && tabs.contains("PROFESSOR: The oldest maps")
                && tabs.contains("Question 31: clay"));
    }

    @Test
    public void homeShowsTheGuidelines() {
        // The first "Guidelines" is listening and the second is reading.
        clickNth("Guidelines", 0);
        assertEquals("IELTS Listening Guidelines", activity.getSupportActionBar().getTitle());
        shows("The test has four sections and 40 questions.");
        drawer(R.id.nav_home);
        clickNth("Guidelines", 1);
        assertEquals("IELTS Reading Guidelines", activity.getSupportActionBar().getTitle());
        shows("The test has three passages and 40 questions");
    }

    @Test
    public void checkBoxGroupRefusesTooFewAndTooManyTicks() {
        drawer(R.id.nav_listening_test);
        AppTestSupport.clickText(activity, "Section 1");
        View flow = activity.findViewById(R.id.flowContainer);
        List<TextView> blanks = blanks(flow);
        fill(blanks.get(0), 0, "Smith");
        fill(blanks.get(0), 1, "3");
        fill(blanks.get(1), 0, "45");
        AppTestSupport.clickText(flow, "B train");
        AppTestSupport.clickText(flow, "A breakfast");
        activity.findViewById(R.id.submit_btn).performClick();
        // One tick is too few for the two-answer question.
        assertEquals("Please answer question 5-6.", message());
        AppTestSupport.clickText(flow, "C late checkout");
        AppTestSupport.clickText(flow, "D newspaper");
        activity.findViewById(R.id.submit_btn).performClick();
        // Three ticks is too many, and a different message says so.
        assertEquals("Question 5-6: MAX answers number is 2", message());
    }

    @Test
    public void blankAnswerIsFittedToItsWidthSoOtherBlanksKeepTheirPlace() {
        drawer(R.id.nav_listening_test);
        AppTestSupport.clickText(activity, "Section 1");
        TextView line = blanks(activity.findViewById(R.id.flowContainer)).get(0);
        fill(line, 0, "Smithsonian");
        // The 11-letter answer is cut to the 9 underscores of its blank, so the text after it
        // stays in place.
        assertEquals("Guest: Anna Smithsoni, staying ___________ nights", line.getText().toString());
        fill(line, 1, "3");
        fill(line, 0, "Li");
        // The 11-character second blank holds "3" plus ten underscores, and refilling the first
        // blank with "Li" pads it back to 9.
        assertEquals("Guest: Anna Li_______, staying 3__________ nights", line.getText().toString());
    }

    // --- steps a user takes ---

    /** The solution button asks for the exam to be submitted first, and submitting still works after it. */
    private void refusesSolutionBeforeSubmit() {
        // Must be called before the exam is submitted.
        activity.findViewById(R.id.solution_btn).performClick();
        assertEquals("Please submit your exam before showing the solution.", message());
    }

    private static int color(TextView line, int index) {
        Spanned text = (Spanned) line.getText();
        // linkColor is the blank's state, blue before scoring and then the right or wrong colour.
        return text.getSpans(0, text.length(), LinkSpan.class)[index].linkColor;
    }

    private String frame() {
        // Only views that are visible count, so hidden tabs are left out.
        return AppTestSupport.visibleText(activity.findViewById(R.id.frame));
    }

    private void shows(String part) {
        assertTrue(frame(), frame().contains(part));
    }

    private void showsFirst(String part) {
        assertTrue(frame(), frame().startsWith(part));
    }

    private void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        AppTestSupport.idle();
    }

    /** Clicks the n-th (from 0) visible view showing text. */
    private void clickNth(String text, int n) {
        for (TextView tv : AppTestSupport.textViews(activity.findViewById(R.id.frame)))
            if (tv.getVisibility() == View.VISIBLE && text.contentEquals(tv.getText()) && n-- == 0) {
                tv.performClick();
                AppTestSupport.idle();
                return;
            }
        // The message includes the frame's text so a failure shows what was on screen.
        throw new AssertionError("no " + text + " in " + frame());
    }

    private void search(String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        AppTestSupport.idle();
    }

    private void bookmark() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bookmark, 0);
        AppTestSupport.idle();
    }

    private void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        AppTestSupport.idle();
    }

    /** The TextViews below root that hold blanks, table cells included, in layout order. */
    private static List<TextView> blanks(View root) {
        List<TextView> found = new ArrayList<>();
        // Keeps only TextViews whose text carries a LinkSpan, so an index counts lines with
        // blanks, not blanks.
        for (TextView tv : AppTestSupport.textViews(root))
            if (tv.getText() instanceof Spanned && ((Spanned) tv.getText()).getSpans(0, tv.length(), LinkSpan.class).length > 0)
                found.add(tv);
        return found;
    }

    /** Taps the index-th blank of line and types answer into its dialog. */
    private static void fill(TextView line, int index, String answer) {
        Spanned text = (Spanned) line.getText();
        // A line can hold several blanks, so index chooses the span, for example 1 for the nights
        // blank on the guest line.
        text.getSpans(0, text.length(), LinkSpan.class)[index].onClick(line);
        // Idling lets the answer dialog show before its EditText is read.
        AppTestSupport.idle();
        ((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(answer);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Works for any alert, so it is used both for answer dialogs and for confirmation prompts.
        dialog.getButton(button).performClick();
        AppTestSupport.idle();
    }

    private static String message() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
