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
import com.norvotia.ieltslisteningtest.model.IndexedText;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ExamTabsFragment extends Fragment implements View.OnClickListener
{
	private boolean isBookmarked = false;
	private ListeningSection section;
	private ViewPager tabPager;
	private boolean tabRestored = false;
	private Menu menu;
	private String[] tabTitles = { "Exam", "Tapescript", "Result" };
	private androidx.fragment.app.c activity;

	/**
	 * Changes the icon and stores the flag. Needs menu, set in onCreateOptionsMenu, with the
	 * bookmark as its first item.
	 */
	private void setBookmarked(boolean bookmark)
	{
		this.isBookmarked = bookmark;
		if (isBookmarked)
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		else
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
		// Passes the same 0 that updateBookmarkIcon passes to getBookmark, so both read and write
		// the same entry.
		AppUtils.appDb.setBookmark(section, bookmark, 0);
	}

	private void updateBookmarkIcon()
	{
		// Only "1", ignoring case, counts as bookmarked. Any other stored value shows and keeps
		// the item unbookmarked.
		String result = AppUtils.appDb.getBookmark(section.id, 0);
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
	public void Z()
	{
		super.Z();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_exam, container, false);
		// Arguments must hold a ListeningSection under "section", and onAttach must already have
		// set activity to a MainActivity.
		section = (ListeningSection) s().getSerializable("section");
		((MainActivity) activity).setActionBarTitle(section.title.toUpperCase() + " - " + section.subtitle);

		ArrayList<IndexedText> list = AppUtils.appDb.getSectionTexts(section.id);
		if (list.size() > 0)
		{
			IndexedText check = list.get(0);
		}
		// Reset to -1, so the posted Runnable reselects AppUtils.counter unless currentIndex is
		// set to 0 or more before it runs.
		AppUtils.currentIndex = -1;

		tabPager = (ViewPager) view.findViewById(R.id.pager);
		final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

		tabPager.setAdapter(new ExamPagerAdapter(t(), tabTitles.length));

		// Wiring happens after the view is posted. The tab picked there must be a valid index from
		// 0 to 2.
		tabLayout.post(new Runnable() {
			@Override
			public void run()
			{
				tabLayout.setupWithViewPager(tabPager);

				// restore the saved tab once, otherwise show the last selected tab
				if (AppUtils.currentIndex >= 0 && !tabRestored)
				{
					tabRestored = true;
					tabLayout.b(AppUtils.currentIndex).g();
				}
				else
					tabLayout.b(AppUtils.counter).g();
			}
		});

		tabLayout.setTabMode(0);
		tabPager.a(new TabLayout.h(tabLayout));

		tabLayout.a(new TabLayout.d() {

			@Override
			public void a(TabLayout.g tab)
			{
			}

			@Override
			public void b(TabLayout.g tab)
			{
			}

			@Override
			public void c(TabLayout.g tab)
			{
				// Remembers the chosen tab in AppUtils.counter, which the posted Runnable
				// reselects when the view is built again.
				AppUtils.counter = tab.c();
				tabPager.setCurrentItem(tab.c());
			}
		});
		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		activity = (androidx.fragment.app.c) context;
	}

	/**
	 * One page per tab. count must not exceed tabTitles.length, or the title lookup goes out of
	 * range.
	 */
	public class ExamPagerAdapter extends androidx.fragment.app.m
	{
		int count;

		public ExamPagerAdapter(androidx.fragment.app.h fm, int count)
		{
			super(fm);
			this.count = count;
		}

		@Override
		public int a()
		{
			return count;
		}

		@Override
		public CharSequence a(int position)
		{
			return tabTitles[position];
		}

		@Override
		public Fragment c(int position)
		{
			Fragment fragment;
			Bundle bundle = new Bundle();

			// Pages 0 and 2 get the whole section and page 1 only its file name. Any other
			// position gives null.
			switch (position)
			{
			case 0:
				fragment = new QuizDetailFragment();
				bundle.putSerializable("section", s().getSerializable("section"));
				break;
			case 1:
				fragment = new TapescriptFragment();
				// Relies on section having been read in onCreateView.
				bundle.putString("file_name", section.fileName);
				break;
			case 2:
				fragment = new TextContentFragment();
				bundle.putString("file_name", "");
				bundle.putSerializable("section", s().getSerializable("section"));
				break;
			default:
				return null;
			}

			fragment.m(bundle);
			return fragment;
		}
	}

	@Override
	public void c(Bundle savedInstanceState)
	{
		super.c(savedInstanceState);
		g(true);
		s();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_detail, menu);
		// Kept so the bookmark helpers can change item 0. menu_detail must list the bookmark item
		// first.
		this.menu = menu;
		updateBookmarkIcon();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean b(MenuItem item)
	{
		int id = item.getItemId();
		// Toggles the stored bookmark and reports the item as handled. Other items go to the
		// superclass.
		if (id == R.id.action_bookmark)
		{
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
		return super.b(item);
	}

	@Override
	public void onClick(View view)
	{
	}
}
