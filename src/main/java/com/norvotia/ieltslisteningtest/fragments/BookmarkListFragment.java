/*
 * Shows the bookmarks stored in AppUtils.appDb for the "exam_type" argument. onCreateView loads
 * them into sections, shows them through a new SectionAdapter and adds an ad banner. A submitted
 * search query rebuilds the adapter over a filtered copy. A row tap hands the selected section to
 * MainActivity.navigateTo. activity is set in onAttach and cast to MainActivity in onCreateView,
 * the item click handler and the options menu, so the host activity must be a MainActivity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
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

/**
 * Lists the bookmarked sections for one exam type. The search action view filters the list by
 * group name, and tapping a row opens that section's exam screen.
 */
public class BookmarkListFragment extends Fragment implements View.OnClickListener {

    /**
     * Full bookmark list, loaded in onCreateView. Filtering reads it but never changes it, so a
     * later search starts again from every bookmark.
     */
    private ArrayList<ListeningSection> sections;
    /**
     * Assigned in onAttach. It is the context for the adapters, the ad view and the row inflater,
     * and it is cast to MainActivity for the title, navigation and action bar.
     */
    private FragmentActivity activity;
    private AdView adView;
    private ListView listView;
    private SectionAdapter adapter;

    /**
     * Builds a new adapter on every call instead of changing the current one. Unfiltered, the
     * adapter wraps sections itself; filtered, it wraps whatever filterSections returns for
     * searchText.
     */
    private void updateList(boolean filtered, String searchText) {
        if (filtered) {
            ArrayList<ListeningSection> searchItems = filterSections(searchText);
            adapter = new SectionAdapter(activity, R.layout.row_section, searchItems);
        } else {

            adapter = new SectionAdapter(activity, R.layout.row_section, sections);
        }

        // Replaces the rows shown, so item clicks then resolve positions against this adapter's
        // list.
        listView.setAdapter(adapter);
    }

    /**
     * Builds a smart banner, adds it to adViewContainer in the given root and requests an ad. The
     * listener hides the banner when loading fails and shows it once an ad loads. Both catch
     * blocks hide the banner if it was created, so an ad error or a missing ads class ends here
     * instead of failing view creation.
     */
    private void setupAdBanner(View view) {
        try {
            LinearLayout adViewContainer = (LinearLayout) view.findViewById(R.id.adViewContainer);

            // Create a new adView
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
            // Visible before any ad arrives; the listener switches it later.
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);
            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);

        } catch (NoClassDefFoundError err) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception err) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    /**
     * Matches case-insensitively on each section's group. For example, the query "PART" keeps a
     * section whose group is "Part 1". A blank or whitespace-only query returns sections itself
     * rather than a copy. Only the blank check trims; the match uses the untrimmed query, so "
     * part" only matches groups containing " part". Each group must be non-null for toLowerCase.
     */
    private ArrayList<ListeningSection> filterSections(String searchText) {
        if (searchText.trim().isEmpty())
            return sections;

        ArrayList<ListeningSection> items = new ArrayList<ListeningSection>();

        for (ListeningSection item : sections) {
            if (item.group.toLowerCase().contains(searchText.toLowerCase()))
                items.add(item);
        }

        return items;
    }

    /**
     * The fragment needs arguments, because getArguments is not checked for null. Bundle.getInt
     * returns 0 when "exam_type" is absent, so the bookmarks for exam type 0 are then loaded.
     */
    private void loadSections() {
        Bundle arg = getArguments();
        int examType = arg.getInt("exam_type");

        sections = AppUtils.appDb.getBookmarks(examType);
    }

    @Override
    public void onClick(View view) {


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){

        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_sectionlist, container, false);

        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setActionBarTitle("Bookmarks");

        listView = (ListView) root.findViewById(R.id.lstList);

        // sections must be loaded before updateList, which wraps it in the adapter.
        loadSections();
        updateList(false, "");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selected section
                ListeningSection item = (ListeningSection) listView.getItemAtPosition(position);

                // Set on every row tap, before navigating.
                AppUtils.checkedFlag = true;

                Bundle arg = new Bundle();
                // The tapped section travels serialized under "section" for the destination
                // fragment to read.
                arg.putSerializable("section", item);

                MainActivity mainActivity = (MainActivity) activity;
                // Reading bookmarks (exam_type 1) open the passage and its exam, as Home's reading
                // Last Exam does.
                mainActivity.navigateTo(getArguments().getInt("exam_type") == 1 ? ReadingExamFragment.class
                        : ExamTabsFragment.class, "", arg);
            }
        });

        // Added after the list is set up; a failure inside is caught there and does not affect the
        // list.
        setupAdBanner(root);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu_lessonlookup must contain menu_search, or searchMenu is null and the calls below
        // throw.
        inflater.inflate(R.menu.menu_lessonlookup, menu);

        final MenuItem searchMenu = menu.findItem(R.id.menu_search);

        // Initialise the search view
        final Context searchContext = ((MainActivity) activity).getSupportActionBar().getThemedContext();
        final SearchView searchView = new SearchView(searchContext);

        // Collapse-action-view lets the item expand into the search view and collapse back to an
        // icon.
        searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW |
                MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Display the search view
        searchMenu.setActionView(searchView);

        // onQueryTextSubmit rebuilds the list filtered by the text it is given, and onQueryTextChange
        // does nothing. Both return false, so the search view's default handling still runs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filter the list
                updateList(true, query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String str) {
                return false;
            }
        });

        // The field shows expanded inside the action view instead of as a search icon.
        searchView.setIconifiedByDefault(false);

        // Listen to search view expand and collapse events
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Returning true lets expand and collapse proceed. Collapsing does not reset the list, so
        // the last submitted filter stays in place.
        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called and the search item to appear.
        setHasOptionsMenu(true);

    }

    /**
     * Keeps its own reference to the list it was given, so getView reads the same rows that the
     * base ArrayAdapter counts.
     */
    private class SectionAdapter extends ArrayAdapter<ListeningSection> {

        private ArrayList<ListeningSection> sections;

        public SectionAdapter(Context context, int textViewResourceId,
                               ArrayList<ListeningSection> objects) {
            super(context, textViewResourceId, objects);
            this.sections = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row view on every call, without a parent.
            View v = vi.inflate(R.layout.row_section, null);
            ListeningSection item = sections.get(position);

            // A null entry is returned as an unfilled row.
            if (item != null) {

                TextView title = (TextView) v.findViewById(R.id.txtTitle);
                TextView subtitle = (TextView) v.findViewById(R.id.txtSubtitle);

                title.setText(item.group);
                // For example, title "Test 1" and subtitle "Section 2" show as "Test 1  |  Section
                // 2".
                subtitle.setText(item.title + "  |  " + item.subtitle);
            }

            return v;
        }
    }
}
