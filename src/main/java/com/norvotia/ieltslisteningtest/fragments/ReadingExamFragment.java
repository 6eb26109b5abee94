/*
 * Shows one reading test as two tabs in a ViewPager: the passage text and the exam questions. Both
 * are built from the ListeningSection passed as "section". The bookmark menu item toggles the
 * bookmark state in AppUtils.appDb with type 1. The selected tab is shared through the static
 * AppUtils.currentIndex and lastSelectedTab. onAttach must set activity before onCreateView, and
 * onCreateOptionsMenu must store the menu before any favorite method touches it.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.material.tabs.TabLayout;

public class ReadingExamFragment extends Fragment implements View.OnClickListener{

    private FragmentActivity activity;
    private ViewPager pager;
    private ListeningSection section;
    private Menu menu;
    /**
     * Limits restoring currentIndex to the first posted run for this fragment instance.
     */
    private boolean tabRestored = false;

    /**
     * Gives the tab titles, and its length of 2 sets the pager's page count.
     */
    private String[] tabTitles = new String[]{"Passage", "Exam"};

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Mirrors the stored bookmark state so that onOptionsItemSelected can toggle it.
     */
    private boolean favorite = false;

    /**
     * Swaps the icon of the first menu item, then saves the new state with type 1. It needs menu,
     * which is set in onCreateOptionsMenu.
     */
    private void setFavorite(boolean value){
        favorite = value;
        if (favorite){
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
        }else{
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
        }
        AppUtils.appDb.setBookmark(section, favorite,1);
    }

    private void updateFavoriteIcon(){
        // The stored state comes back as a string. Only "1", ignoring case, counts as bookmarked;
        // any other value shows the empty icon.
        if (AppUtils.appDb.isBookmarked(section.id,1).equalsIgnoreCase("1")){
            favorite = true;
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
        }else{
            favorite = false;
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_readingexam, container, false);

        // The "section" argument must be present, or the title line below fails.
        section = (ListeningSection) getArguments().getSerializable("section");

        ((MainActivity) activity).setActionBarTitle(section.title.toUpperCase() + " - " +section.subtitle);
        // Reset on every view creation, so the restore branch below runs only if currentIndex is
        // set to 0 or more before the posted task runs. Otherwise the tab in AppUtils.lastSelectedTab is
        // selected.
        AppUtils.currentIndex = -1;
        pager = (ViewPager) v.findViewById(R.id.pager);
        final TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);

        // Pages are nested fragments, so they go through the child fragment manager.
        pager.setAdapter(new SectionPagerAdapter(getChildFragmentManager(), tabTitles.length));
        // The tabs are linked and a tab is selected only after the TabLayout has been laid out. An
        // index outside 0 to 1 would make getTabAt return null.
        tabLayout.post(new Runnable() {
            @Override public void run() {
                tabLayout.setupWithViewPager(pager);
                // Restore the saved tab once, otherwise show the last selected one
                if(AppUtils.currentIndex >= 0 && !tabRestored){
                    tabRestored = true;
                    tabLayout.getTabAt(AppUtils.currentIndex).select();
                }else{
                    tabLayout.getTabAt(AppUtils.lastSelectedTab).select();
                }

            }
        });
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // These two listeners keep the tabs and the pager in step both ways: swiping moves the tab
        // indicator, and tapping a tab moves the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Remembered in AppUtils.lastSelectedTab so the same tab is selected when this screen is
                // opened again.
                AppUtils.lastSelectedTab = tab.getPosition();
                pager.setCurrentItem(tab.getPosition());
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (FragmentActivity) context;
    }

    /**
     * Creates the pages on demand from the outer fragment's arguments. Position 0 gives the
     * passage and 1 gives the exam; positions beyond the count of 2 are never requested.
     */
    public class SectionPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        int pageCount;
        public SectionPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    TextContentFragment readPassage = new TextContentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", ((ListeningSection)getArguments().getSerializable("section")).subtitle);
                    // The passage file is looked up under data/tests/ plus the section's fileName.
                    bundle.putSerializable("file_name", "data/tests/"+((ListeningSection)getArguments().getSerializable("section")).fileName);
                    readPassage.setArguments(bundle);
                    return readPassage;
                case 1:
                    ReadingDetailFragment fragment2 = new ReadingDetailFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putSerializable("section", getArguments().getSerializable("section"));
                    fragment2.setArguments(bundle2);
                    return fragment2;
            }
            return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is stored before updateFavoriteIcon runs, because that method reads
        // menu.getItem(0).
        inflater.inflate(R.menu.menu_detail, menu);
        this.menu = menu;
        updateFavoriteIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_bookmark: {
                // Flips the stored state. For example, an unbookmarked test becomes bookmarked
                // with the filled icon.
                if (favorite) {
                    setFavorite(false);
                } else {
                    setFavorite(true);
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the bookmark tap as handled. Other items fall through to the
        // superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the bookmark item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {

    }
}
