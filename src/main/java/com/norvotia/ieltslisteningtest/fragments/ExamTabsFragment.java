/*
 * Shows one listening section as three swipeable tabs (exam questions, tapescript and result) and
 * adds a bookmark toggle to the options menu. onAttach keeps the host activity, and onCreateView
 * reads the section from the arguments, titles the action bar and links a ViewPager to a
 * TabLayout. The tab selection is kept in the static fields AppUtils.lastSelectedTab and
 * AppUtils.currentIndex, so it carries over when the view is rebuilt. Bookmark state lives in
 * AppUtils.appDb. onCreateOptionsMenu must store the menu, and onCreateView must set section,
 * before either bookmark method runs.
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
import androidx.viewpager.widget.ViewPager;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.material.tabs.TabLayout;


public class ExamTabsFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Mirrors the stored bookmark state so that onOptionsItemSelected knows which way to flip it.
	 */
	private boolean isBookmarked = false;
	private ListeningSection section;
	private ViewPager tabPager;
	/**
	 * Makes the restore from AppUtils.currentIndex happen at most once per fragment instance;
	 * later runs fall back to lastSelectedTab.
	 */
	private boolean tabRestored = false;
	private Menu menu;
	/**
	 * The order must match the positions in ExamPagerAdapter.getItem (0 exam, 1 tapescript, 2
	 * result), and the length gives the page count of 3.
	 */
	private String[] tabTitles = { "Exam", "Tapescript", "Result" };
	private androidx.fragment.app.FragmentActivity activity;

	/**
	 * Needs menu to be set, with item 0 as the bookmark action, because the icon changes before
	 * the database write.
	 */
	private void setBookmarked(boolean bookmark)
	{
		this.isBookmarked = bookmark;
		if (isBookmarked)
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		else
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
		// Passes the same 0 that updateBookmarkIcon passes to isBookmarked, so both read and write
		// the same entry.
		AppUtils.appDb.setBookmark(section, bookmark, 0);
	}

	private void updateBookmarkIcon()
	{
		// The database answers with a string, and only "1" in any case counts as bookmarked; any
		// other value shows the empty icon.
		String result = AppUtils.appDb.isBookmarked(section.id, 0);
		if (result.equalsIgnoreCase("1"))
		{
			isBookmarked = true;
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		}
		else
		{
			isBookmarked = false;
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_exam, container, false);
		// The "section" argument must hold a ListeningSection; its id drives the bookmark, and its
		// fileName feeds the tapescript tab.
		section = (ListeningSection) getArguments().getSerializable("section");
		((MainActivity) activity).setActionBarTitle(section.title.toUpperCase() + " - " + section.subtitle);

		// Reset to -1, so the posted Runnable reselects AppUtils.lastSelectedTab unless currentIndex is
		// set to 0 or more before it runs.
		AppUtils.currentIndex = -1;

		tabPager = (ViewPager) view.findViewById(R.id.pager);
		final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

		tabPager.setAdapter(new ExamPagerAdapter(getChildFragmentManager(), tabTitles.length));

		// Posting waits until the TabLayout has been laid out, and it links the tabs only after
		// the adapter is set, so the tabs take their titles from getPageTitle.
		tabLayout.post(new Runnable() {
			@Override
			public void run()
			{
				tabLayout.setupWithViewPager(tabPager);

				// restore the saved tab once, otherwise show the last selected tab
				if (AppUtils.currentIndex >= 0 && !tabRestored)
				{
					tabRestored = true;
					// For example, currentIndex 2 selects the Result tab; otherwise the tab from
					// lastSelectedTab is selected.
					tabLayout.getTabAt(AppUtils.currentIndex).select();
				}
				else
					tabLayout.getTabAt(AppUtils.lastSelectedTab).select();
			}
		});

		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		// Swiping the pager moves the tab indicator; the listener below does the reverse for tab
		// taps.
		tabPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// Remembers the chosen tab in AppUtils.lastSelectedTab, which the posted Runnable
				// reselects when the view is built again.
				AppUtils.lastSelectedTab = tab.getPosition();
				// A tap on a tab moves the pager, which keeps both views on the same page.
				tabPager.setCurrentItem(tab.getPosition());
			}
		});
		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		activity = (androidx.fragment.app.FragmentActivity) context;
	}

	/**
	 * Builds each tab's fragment on demand; the count passed in is tabTitles.length.
	 */
	public class ExamPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
	{
		int count;

		public ExamPagerAdapter(androidx.fragment.app.FragmentManager fm, int count)
		{
			super(fm);
			this.count = count;
		}

		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return tabTitles[position];
		}

		@Override
		public Fragment getItem(int position)
		{
			// Positions 0 and 2 forward the same serialized section from the arguments; position 1
			// passes only the section's fileName.
			Fragment fragment;
			Bundle bundle = new Bundle();

			switch (position)
			{
			case 0:
				fragment = new QuizDetailFragment();
				bundle.putSerializable("section", getArguments().getSerializable("section"));
				break;
			case 1:
				fragment = new TapescriptFragment();
				bundle.putString("file_name", section.fileName);
				break;
			case 2:
				fragment = new TextContentFragment();
				bundle.putString("file_name", "");
				bundle.putSerializable("section", getArguments().getSerializable("section"));
				break;
			default:
				// With a count of 3, positions other than 0 to 2 are not requested.
				return null;
			}

			fragment.setArguments(bundle);
			return fragment;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call the fragment would not receive onCreateOptionsMenu, and the bookmark
		// item would never be set up.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_detail, menu);
		// Keeps the menu so that setBookmarked and updateBookmarkIcon can reach item 0 later.
		this.menu = menu;
		updateBookmarkIcon();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_bookmark)
		{
			// Each tap flips the state, updates the icon and writes the new value.
			if (isBookmarked)
			{
				setBookmarked(false);
			}
			else
			{
				setBookmarked(true);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
	}
}
