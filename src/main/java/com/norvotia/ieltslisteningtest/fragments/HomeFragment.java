/*
 * Builds the home screen as a list of menu rows, each with a title, up to three labelled entries
 * and a button at the row's end. Each entry carries a MenuAction. loadMenuItems asks the app
 * database for the last listening and reading exams to decide whether each "Last Exam" entry is
 * active, and RowAdapter binds the rows by tagging every clickable view with its action's ordinal.
 * The shared menuClickListener reads that tag back and asks MainActivity to open a target fragment
 * with a Bundle of arguments. onAttach must run before onCreateView, because the stored activity
 * serves as context for the database, the list adapter and the banner ad that setupAds adds.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Ordinals of these constants are stored as view tags and turned back into constants with
     * values(), so both sides depend on the same declaration order. NOTHING marks an empty slot: a
     * hidden entry, or a right button whose tap does nothing.
     */
    private enum MenuAction {
        TESTS_LIST, LAST_EXAM, FAVORITE_EXAM, IELTS_GUIDELINES,VOCAB_LIST, HANGMAN_GAME, NOTHING,
        READING_TESTS_LIST, LAST_EXAM_READING, FAVORITE_EXAM_READING, READING_GUIDELINES, SPEAKING_PART_1, LISTENING_DAILY_NEWS, LISTENING_EDUCATION,LISTENING_GRAMMAR
    }

    /**
     * One home row: a title, three entries given as a label, action and icon each, and rightAction
     * for the button at the row's end. An icon of 0, as in the vocabulary row, clears the button
     * background through setBackgroundResource(0).
     */
    private class RowItem {
        public String title;
        public String label1;
        public String label2;
        public String label3;

        public MenuAction action1;
        public MenuAction action2;
        public MenuAction action3;
        public MenuAction rightAction;

        public int icon1;
        public int icon2;
        public int icon3;

        public RowItem(String title, String label1, String label2, String label3, MenuAction action1,
                       MenuAction action2, MenuAction action3, MenuAction rightAction, int icon1, int icon2, int icon3){
            this.title = title;
            this.label1 = label1;
            this.label2 = label2;
            this.label3 = label3;

            this.action1 = action1;
            this.action2 = action2;
            this.action3 = action3;
            this.rightAction = rightAction;
            this.icon1 = icon1;
            this.icon2 = icon2;
            this.icon3 = icon3;
        }
    }

    /**
     * Caches the view lookups of one inflated row_home view. It is stored as that view's tag, so a
     * recycled convertView skips findViewById.
     */
    private static class RowHolder {
        public TextView titleView;
        public TextView menu1Title;
        public TextView menu2Title;
        public TextView menu3Title;
        public RelativeLayout menu1Layout;
        public RelativeLayout menu2Layout;
        public RelativeLayout menu3Layout;
        public ImageButton menu1Button;
        public ImageButton menu2Button;
        public ImageButton menu3Button;
        public ImageButton rightButton;
    }

    private ListView listView;
    private ArrayList<RowItem> menuItems;
    /**
     * Set in onAttach. It serves as the context for the inflater, the adapter and the AdView, and
     * is cast to MainActivity for navigation and the action bar title.
     */
    private FragmentActivity activity;
    private RowAdapter adapter;

    /**
     * Kept as a field so the ad listener and the catch blocks in setupAds can hide the banner.
     */
    private AdView adView;

    /**
     * Reads rows by position from the list passed to the constructor, which is the menuItems list
     * built in loadMenuItems.
     */
    private class RowAdapter extends ArrayAdapter<RowItem> {
        private ArrayList<RowItem> items;
        public RowAdapter(Context context, int textViewResourceId, ArrayList<RowItem> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RowHolder holder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_home, null);
                holder = new RowHolder();

                holder.titleView = (TextView)v.findViewById(R.id.txtTopTitle);
                holder.menu1Title = (TextView)v.findViewById(R.id.txtMenu1);
                holder.menu2Title = (TextView)v.findViewById(R.id.txtMenu2);
                holder.menu3Title = (TextView)v.findViewById(R.id.txtMenu3);

                holder.menu1Button = (ImageButton) v.findViewById(R.id.btnMenu1);
                holder.menu2Button = (ImageButton) v.findViewById(R.id.btnMenu2);
                holder.menu3Button = (ImageButton) v.findViewById(R.id.btnMenu3);

                holder.rightButton = (ImageButton) v.findViewById(R.id.btnRight);
                // The one shared listener is attached once, at inflation. Rebinding only changes
                // the tags, so a tap dispatches on whatever action the currently shown row
                // carries.
                holder.menu1Title.setOnClickListener(menuClickListener);
                holder.menu2Title.setOnClickListener(menuClickListener);
                holder.menu3Title.setOnClickListener(menuClickListener);

                holder.menu1Button.setOnClickListener(menuClickListener);
                holder.menu2Button.setOnClickListener(menuClickListener);
                holder.menu3Button.setOnClickListener(menuClickListener);
                holder.rightButton.setOnClickListener(menuClickListener);

                holder. menu1Layout = (RelativeLayout) v.findViewById(R.id.relMenu1);
                holder. menu2Layout = (RelativeLayout) v.findViewById(R.id.relMenu2);
                holder. menu3Layout = (RelativeLayout) v.findViewById(R.id.relMenu3);
                holder. menu1Layout.setOnClickListener(menuClickListener);
                holder. menu2Layout.setOnClickListener(menuClickListener);
                holder. menu3Layout.setOnClickListener(menuClickListener);
                v.setTag(holder);
            }
            else {
                holder = (RowHolder)v.getTag();
            }
            RowItem rowItem = items.get(position);
            if (rowItem != null){

                // Each clickable view carries the ordinal of its MenuAction as tag
                holder.menu1Layout.setTag(rowItem.action1.ordinal());
                holder.menu2Layout.setTag(rowItem.action2.ordinal());
                holder.menu3Layout.setTag(rowItem.action3.ordinal());

                holder.menu1Title.setTag(rowItem.action1.ordinal());
                holder.menu2Title.setTag(rowItem.action2.ordinal());
                holder.menu3Title.setTag(rowItem.action3.ordinal());

                holder.menu1Button.setTag(rowItem.action1.ordinal());
                holder.menu2Button.setTag(rowItem.action2.ordinal());
                holder.menu3Button.setTag(rowItem.action3.ordinal());

                holder.rightButton.setTag(rowItem.rightAction.ordinal());

                holder.titleView.setText(rowItem.title);
                holder.menu1Title.setText(rowItem.label1);
                holder.menu2Title.setText(rowItem.label2);
                holder.menu3Title.setText(rowItem.label3);

                // A zero icon, such as icon3 of the vocabulary row, clears the background rather
                // than loading a drawable.
                holder.menu1Button.setBackgroundResource(rowItem.icon1);
                holder.menu2Button.setBackgroundResource(rowItem.icon2);
                holder.menu3Button.setBackgroundResource(rowItem.icon3);

                // The right button loses its background for rows with no right action; its tag
                // still holds NOTHING, so a tap reaches the switch's default and does nothing. The
                // bookmark icon is set again on the other rows, as a recycled view may have lost it.
                if (rowItem.rightAction == MenuAction.NOTHING){
                    holder.rightButton.setBackgroundResource(0);
                } else {
                    holder.rightButton.setBackgroundResource(R.drawable.favorite);
                }

                // The title and label must both match, ignoring case. The Last Exam label is then
                // coloured from action2: grey (171, 177, 177) when it is NOTHING, otherwise blue
                // (24, 97, 179). The grey is set first and then overwritten, so each bind leaves
                // one definite colour.
                if (rowItem.title.equalsIgnoreCase("listening tests") && rowItem.label2.equalsIgnoreCase("last exam")){
                    holder. menu2Title.setTextColor(Color.rgb(171, 177, 177));
                    if (rowItem.action2 != MenuAction.NOTHING){
                        holder. menu2Title.setTextColor(Color.rgb(24, 97, 179));
                    }
                }

                if (rowItem.title.equalsIgnoreCase("reading tests") && rowItem.label2.equalsIgnoreCase("last exam")){
                    holder. menu2Title.setTextColor(Color.rgb(171, 177, 177));
                    if (rowItem.action2 != MenuAction.NOTHING){
                        holder. menu2Title.setTextColor(Color.rgb(24, 97, 179));
                    }
                }

                // The third entry and its separator line2 are hidden first and shown again only if
                // action3 is set. The reset is needed because a recycled view may still be VISIBLE
                // from another row. For example, the vocabulary row has action3 NOTHING, so it
                // shows only two entries.
                v.findViewById(R.id.line2).setVisibility(View.GONE);
                holder.menu3Button.setVisibility(View.GONE);
                holder.menu3Title.setVisibility(View.GONE);
                if (rowItem.action3 != MenuAction.NOTHING){
                    v.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                    holder.menu3Button.setVisibility(View.VISIBLE);
                    holder.menu3Title.setVisibility(View.VISIBLE);
                }
                // The same reset for the second entry and separator line1. When no last exam
                // exists, a test row has action2 NOTHING and shows only Tests List and Guidelines.
                v.findViewById(R.id.line1).setVisibility(View.GONE);
                holder. menu2Button.setVisibility(View.GONE);
                holder. menu2Title.setVisibility(View.GONE);
                if (rowItem.action2 != MenuAction.NOTHING){
                    v.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                    holder. menu2Button.setVisibility(View.VISIBLE);
                    holder. menu2Title.setVisibility(View.VISIBLE);
                }
            }
            return v;
        }
    }

    /**
     * Left empty. The menu taps are handled by menuClickListener, which is attached to each row
     * view in getView.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Dispatches every tap on a row entry or right button. The action comes from the view's tag,
     * and most branches set AppUtils.checkedFlag to true before opening a fragment through
     * MainActivity.navigateTo with an empty tag string.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle bundle;
            Class<?> clazz;
            // The tag is the Integer ordinal set in getView. values() indexed by it gives back the
            // constant; for example, ordinal 2 is FAVORITE_EXAM.
            int itemTag = (Integer) v.getTag();
            MenuAction action = MenuAction.values()[itemTag];
            switch (action){
                case TESTS_LIST:
                    clazz = TestListFragment.class;
                    // The condition only ever moves the flag from false to true, so after any
                    // navigation from this screen checkedFlag is true.
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    bundle = new Bundle();
                    // The same TestListFragment serves both test lists. This flag is true here and
                    // false in the reading branch.
                    bundle.putBoolean("is_listening", true);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;

                case READING_TESTS_LIST:
                    clazz = TestListFragment.class;
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    bundle = new Bundle();
                    bundle.putBoolean("is_listening", false);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;

                case LAST_EXAM:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    clazz = ListeningDetailFragment.class;
                    // The last listening exam is read again at tap time rather than taken from
                    // loadMenuItems. It is passed under the "section" key.
                    ListeningSection exam = AppUtils.appDb.getLastExam(0);
                    bundle = new Bundle();
                    bundle.putSerializable("section",exam);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;

                case FAVORITE_EXAM:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    clazz = BookmarkListFragment.class;
                    bundle = new Bundle();
                    // 0 selects listening bookmarks and 1 reading bookmarks, matching the
                    // getLastExam arguments.
                    bundle.putInt("exam_type",0);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                case FAVORITE_EXAM_READING:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    clazz = BookmarkListFragment.class;
                    bundle = new Bundle();
                    bundle.putInt("exam_type",1);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                case IELTS_GUIDELINES:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    clazz = TextContentFragment.class;
                    bundle = new Bundle();
                    // The asset path and screen title are handed to TextContentFragment. The
                    // reading branch passes the same keys with its own values.
                    bundle.putString("file_name", "data/guidelines/listening.txt");
                    bundle.putString("title", "IELTS Listening Guidelines");
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                case READING_GUIDELINES:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    clazz = TextContentFragment.class;
                    bundle = new Bundle();
                    bundle.putString("file_name", "data/guidelines/reading.txt");
                    bundle.putString("title", "IELTS Reading Guidelines");
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;

                case LAST_EXAM_READING:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    clazz = ReadingExamFragment.class;
                    // Type 1 selects reading, as in loadMenuItems. The result goes to
                    // ReadingExamFragment under the "section" key, which that fragment reads in
                    // onCreateView.
                    ListeningSection readExam = AppUtils.appDb.getLastExam(1);
                    bundle = new Bundle();
                    bundle.putSerializable("section",readExam);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                case VOCAB_LIST:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }
                    clazz = VocabListFragment.class;
                    bundle = new Bundle();
                    // Opens the vocabulary list with level 0. Note that this key is "Level",
                    // unlike the "level" key of the practice branches.
                    bundle.putInt("Level",0);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                case HANGMAN_GAME:
                    // The hangman branch leaves the flag handling to openWordSet.
                    openWordSet(1);
                    break;

                case LISTENING_DAILY_NEWS:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }

                    clazz = NewsListFragment.class;
                    bundle = new Bundle();
                    // The three practice entries share NewsListFragment and differ only by level:
                    // 2 for news, 3 for education and 5 for grammar.
                    bundle.putInt("level", 2);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                case LISTENING_EDUCATION:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }

                    clazz = NewsListFragment.class;
                    bundle = new Bundle();
                    bundle.putInt("level", 3);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                case LISTENING_GRAMMAR:
                    if(AppUtils.checkedFlag == false){
                        AppUtils.checkedFlag = true;
                    }

                    clazz = NewsListFragment.class;
                    bundle = new Bundle();
                    bundle.putInt("level", 5);
                    ((MainActivity)activity).navigateTo(clazz, "", bundle);
                    break;
                // Reached by NOTHING, which is the tag of right buttons on rows without a bookmark
                // action.
                default:
                    break;
            }
        }
    };

    /**
     * Sets the shared flag like the menu branches do, then opens HangmanFragment with the word set
     * index under "wordset".
     */
    private void openWordSet(int index) {
        if(AppUtils.checkedFlag == false){
            AppUtils.checkedFlag = true;
        }
        Class<?> clazz = HangmanFragment.class;
        Bundle bundle = new Bundle();
        bundle.putInt("wordset", index);
        ((MainActivity)activity).navigateTo(clazz, "", bundle);
    }

    /**
     * Rebuilds four rows in a fixed order: listening tests, reading tests, vocabulary, then
     * practice. It is called from onCreateView, so each new view reflects the current last-exam
     * state in the database.
     */
    private void loadMenuItems(){
        menuItems = new ArrayList<RowItem>();

        ListeningSection exam = AppUtils.appDb.getLastExam(0);
        ListeningSection readExam = AppUtils.appDb.getLastExam(1);

        // A null result makes action2 NOTHING, so the Last Exam entry is hidden. For example, when
        // no listening exam is recorded, the row shows Tests List and Guidelines with the bookmark
        // button.
        if (exam != null){
            menuItems.add(new RowItem("Listening Tests" , "Tests List", "Last Exam", "Guidelines",
                    MenuAction.TESTS_LIST, MenuAction.LAST_EXAM, MenuAction.IELTS_GUIDELINES, MenuAction.FAVORITE_EXAM, R.drawable.testlist, R.drawable.lastexam, R.drawable.guideline));
        }else{
            menuItems.add(new RowItem("Listening Tests" , "Tests List", "Last Exam", "Guidelines",
                    MenuAction.TESTS_LIST, MenuAction.NOTHING, MenuAction.IELTS_GUIDELINES, MenuAction.FAVORITE_EXAM, R.drawable.testlist, R.drawable.lastexam, R.drawable.guideline));
        }

        if (readExam != null){
            menuItems.add(new RowItem("Reading Tests" , "Tests List", "Last Exam", "Guidelines",
                    MenuAction.READING_TESTS_LIST, MenuAction.LAST_EXAM_READING, MenuAction.READING_GUIDELINES, MenuAction.FAVORITE_EXAM_READING, R.drawable.reading, R.drawable.lastexam, R.drawable.guideline));
        }else{
            menuItems.add(new RowItem("Reading Tests" , "Tests List", "Last Exam", "Guidelines",
                    MenuAction.READING_TESTS_LIST, MenuAction.NOTHING, MenuAction.READING_GUIDELINES, MenuAction.FAVORITE_EXAM_READING, R.drawable.reading, R.drawable.lastexam, R.drawable.guideline));
        }

        // The empty third label, a zero icon and NOTHING as both action3 and rightAction leave
        // this row with two entries and no right button background.
        menuItems.add(new RowItem("IELTS Vocabulary" , "Vocabulary List", "Hangman Game", "",
                MenuAction.VOCAB_LIST, MenuAction.HANGMAN_GAME, MenuAction.NOTHING, MenuAction.NOTHING, R.drawable.vocab, R.drawable.hangman, 0));

        menuItems.add(new RowItem("Listening Practice" , "Daily News & Stories", "Education", "Everyday Grammar",
                MenuAction.LISTENING_DAILY_NEWS, MenuAction.LISTENING_EDUCATION, MenuAction.LISTENING_GRAMMAR, MenuAction.NOTHING, R.drawable.news, R.drawable.presentation,R.drawable.grammar));

        // getView is overridden, so the resource id passed here is not used by ArrayAdapter's
        // default binding.
        adapter = new RowAdapter(activity, R.layout.row_home, menuItems);
        listView.setAdapter(adapter);
    }

    /**
     * Creates the banner in code, adds it to adViewContainer and starts one load. The listener
     * shows the banner on success and hides it on failure. NoClassDefFoundError is an Error rather
     * than an Exception, so it needs its own catch. Both catches hide the AdView only if it was
     * created before the failure.
     */
    private void setupAds(View v) {
        try {
            LinearLayout adViewContainer = (LinearLayout) v.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

            });
            // The banner is shown before loading starts. onAdFailedToLoad hides it again if no ad
            // arrives.
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        }
        catch (NoClassDefFoundError e)
        {
            if (adView != null) adView.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            if (adView != null) adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // The database must be initialised before loadMenuItems, which queries AppUtils.appDb.
        AppUtils.initAppDb(activity);
        ((MainActivity) activity).setActionBarTitle("Home");

        listView = (ListView) v.findViewById(R.id.lstMenu);
        loadMenuItems();
        setupAds(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is a FragmentActivity. It is later also cast to MainActivity.
        this.activity = (FragmentActivity) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and R.menu.main would not be
        // inflated.
        setHasOptionsMenu(true);
    }

}
