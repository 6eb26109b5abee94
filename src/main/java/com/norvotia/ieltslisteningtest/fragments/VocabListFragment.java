/*
 * Hosts the vocabulary pager. onCreateView sets the title, derives the starting tab from the
 * "Level" argument into AppUtils.currentIndex, and attaches a VocabPagerAdapter built from the
 * child fragment manager. A posted task links the tab bar and selects the starting tab. Each tab
 * selection writes AppUtils.lastSelectedTab and moves the pager. The static AppUtils fields are
 * shared with code outside this class. An ad banner follows, and storage and audio permissions are
 * requested when AppUtils.hasPermissions reports them missing.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

/**
 * Two tabs, "Common" and "IELTS", each showing a VocabularyFragment whose "wordset" equals the tab
 * position. The last selected tab is kept in AppUtils.lastSelectedTab.
 */
public class VocabListFragment extends Fragment implements View.OnClickListener {

    private FragmentActivity activity;
    private ViewPager pager;
    private AdView adView;
    /**
     * Per fragment instance, not per view. Once the Level tab has been applied, later view
     * creations on the same instance use AppUtils.lastSelectedTab instead.
     */
    private boolean levelApplied = false;
    /**
     * Its length, 2, becomes the pager's page count in onCreateView.
     */
    private String[] tabTitles = new String[] {"Common", "IELTS"};

    /**
     * pageCount also bounds the indexes into tabTitles in getPageTitle, so it must not exceed
     * tabTitles.length. getItem builds pages only for positions 0 to 4 and returns null for any higher
     * position.
     */
    public class VocabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * Number of pages reported to the pager; it is fixed at construction.
         */
        int pageCount;

        public VocabPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return this.pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * Gives each page a VocabularyFragment whose "wordset" argument equals its position. For
         * example, position 1 yields a fragment with wordset 1.
         */
        @Override
        public Fragment getItem(int position) {
            int wordsIndex = 0;
            Bundle args = new Bundle();
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new VocabularyFragment();
                    wordsIndex = 0;
                    break;

                case 1:
                    fragment = new VocabularyFragment();
                    wordsIndex = 1;
                    break;

                case 2:
                    fragment = new VocabularyFragment();
                    wordsIndex = 2;
                    break;

                case 3:
                    fragment = new VocabularyFragment();
                    wordsIndex = 3;
                    break;

                case 4:
                    fragment = new VocabularyFragment();
                    wordsIndex = 4;
                    break;

                default:
                    return null;
            }

            args.putInt("wordset", wordsIndex);

            fragment.setArguments(args);

            return fragment;
        }
    }

    /**
     * Builds a smart banner, adds it to adViewContainer and requests an ad. The listener hides the
     * banner on failure and shows it when loaded. Exceptions and a missing ads class are caught,
     * and the banner is hidden if it exists.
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
     * Asks for both permissions together through the activity, so the result with request code 1
     * goes to the activity's permission callback, not to this fragment.
     */
    private void requestPermissions() {
        // Here, activity is the current activity
        String[] PERMISSIONS = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO
        };

        int REQUEST_CODE = 1;

        if (!AppUtils.hasPermissions(activity, PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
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
        View root = inflater.inflate(R.layout.fragment_vocablist, container, false);

        ((MainActivity) activity).setActionBarTitle("Vocabulary");

        // Reset on each view creation so an earlier Level does not carry over. Bundle.getInt
        // returns 0 for a missing "Level", so without that key the first tab is chosen. Level 100
        // is mapped to 0, so it also opens the first tab. A negative Level leaves -1, and the
        // posted task then uses lastSelectedTab.
        AppUtils.currentIndex = -1;
        if (getArguments().getInt("Level") >= 0) {
            AppUtils.currentIndex = getArguments().getInt("Level");
        }

        if (AppUtils.currentIndex == 100)
            AppUtils.currentIndex = 0;

        pager = (ViewPager) root.findViewById(R.id.pager);

        final TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabLayout);

        // Passing tabTitles.length keeps the page count equal to the number of titles that
        // getPageTitle indexes.
        pager.setAdapter(new VocabPagerAdapter(getChildFragmentManager(), tabTitles.length));
        // Posted so it runs after the current layout pass. levelApplied lets the Level tab win
        // only once per fragment instance; later view creations reopen the tab stored in
        // AppUtils.lastSelectedTab.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Linking the tab bar inside the posted task means the tabs exist only when this
                // runs, so the selection must follow here.
                tabLayout.setupWithViewPager(pager);
                if (AppUtils.currentIndex >= 0 && !levelApplied) {
                    levelApplied = true;
                    tabLayout.getTabAt(AppUtils.currentIndex).select();
                }
                else
                    tabLayout.getTabAt(AppUtils.lastSelectedTab).select();

            }
        });

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Swipes in the pager move the tab indicator to match.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stored before the pager moves, so a later view creation reopens this tab.
                AppUtils.lastSelectedTab = tab.getPosition();

                pager.setCurrentItem(tab.getPosition());
            }
        });

        setupAdBanner(root);
		
		// The check is repeated inside requestPermissions, so the request is made only while
		// hasPermissions reports false.
		if (!AppUtils.hasPermissions(activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
										android.Manifest.permission.RECORD_AUDIO})) {
			requestPermissions();
		}

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Must be assigned before onCreateView, which casts it to MainActivity and uses it for the
        // banner and the permission calls.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
