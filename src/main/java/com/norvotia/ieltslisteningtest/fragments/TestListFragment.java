/*
 * Shows the listening or reading tests as rows of sections read from asset files, and marks
 * sections that have stored results as passed. In listening mode it also lets each section's audio
 * be downloaded or deleted. The activity saved in onAttach is used throughout, so onAttach must
 * run first. Downloads go through DownloadManager, with one DownloadProgressTask thread per
 * download writing percentages into the per-column progress maps and each section's note, which
 * getView reads when it rebinds rows. Tapping a section stores it in selectedSection and opens it,
 * after an interstitial ad when one is loaded.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.IndexedText;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TestListFragment extends Fragment implements
        OnClickListener {

	/**
	 * Read from the fragment arguments; it picks the asset files and the subtitle prefix, and
	 * whether rows have a fourth section.
	 */
	private boolean isListening = false;
	/**
	 * Every row built by loadTests; filterTests returns this same list for a blank search.
	 */
	private ArrayList<TestRow> testRows;
	/**
	 * Written by the play click and read by openTest, which may run later from the ad's close
	 * callback.
	 */
	private ListeningSection selectedSection;
	private AdView adView;
	private InterstitialAd interstitialAd;
	/**
	 * Progress maps, one per section column, mapping list position to the latest percentage;
	 * DownloadProgressTask writes them on its thread and UpdateProgressTask reads them on the UI
	 * thread.
	 */
	private HashMap<Integer, Integer> progress1 = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> progress2 = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> progress3 = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> progress4 = new HashMap<Integer, Integer>();
    /**
     * Assigned in onCreateView; the download click and the progress tasks use it.
     */
    DownloadManager downloadManager;

	/**
	 * Handles the download button of any section; getView tags each button with its section, so
	 * one listener serves all four columns.
	 */
	private OnClickListener downloadClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			final ListeningSection section = (ListeningSection)view.getTag();
			// A section with hasAudioFile set already has its audio file, so the button offers
			// deletion instead of a download.
			if (!section.hasAudioFile) {
				// listPosition holds the row's list position, written on every bind in getView.
				// sectionNumber holds the section's column number (1 to 4), set in loadTests. Together
				// they locate the progress text and button that this download updates.
				startDownload(section, section.listPosition, section.sectionNumber, listView);
			} else {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// The audio path swaps .txt for .mp3 in the section file name
								// under listeningDir, the same relative path used as the download
								// destination and by isAudioDownloaded; e.g. t1s2.txt becomes
								// listeningDir/t1s2.mp3.
								String fileName = AppUtils.listeningDir + "/" + section.fileName.replace(".txt", ".mp3");
								deleteDownloadedFile(fileName);
								// view is the tapped button, so its icon changes now without
								// waiting for a rebind.
								view.setBackgroundResource(R.drawable.cloud_download);

								// Clearing hasAudioFile and the note lets the next bind show the
								// download icon with no stale percentage.
								section.hasAudioFile = false;
								section.note="";
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
								break;
						}
					}
				};

				// Both dialog buttons share one listener; the delete runs only on Yes.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
				builder.setMessage("Do you want to remove this section's audio?")
						.setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener)
						.show();
			}
		}
	};

	/**
	 * Handles taps on a section's title, text and area; when an interstitial is ready, the test
	 * opens from the ad's close callback instead of here.
	 */
	private OnClickListener playClickListener = new OnClickListener() {
         @Override
         public void onClick(View view) {
				selectedSection = (ListeningSection)view.getTag();
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				} else {
					openTest();
				}
         }
  };

    /**
     * Returns the row on screen for a position, or a new unattached row from the adapter when it
     * is off screen, so changes to that one do not appear. Example: first visible 5 and 4 children
     * give last 8, and position 7 maps to child 2.
     */
    View getRowView(int position, ListView listView) {
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getChildCount() + firstPosition -  1;
        View rowView;
        ListAdapter listAdapter;

        if (position < firstPosition || position > lastPosition) { // if item is not visible, build it using listAdapter
            listAdapter = listView.getAdapter();
            rowView = listAdapter.getView(position, null, listView);

        } else { // else get row view
            rowView = listView.getChildAt(position - firstPosition);
        }

        return rowView;
    }

    /**
     * Maps a section column (1 to 4) to that column's download button in the row; any other number
     * returns null.
     */
    ImageButton getDownloadButton(int sectionNumber, View rowView) {
        ImageButton ib_download = null;

        if (sectionNumber == 1) {
            ib_download = (ImageButton)rowView.findViewById(R.id.btn_download_1);
        }
        else if (sectionNumber == 2) {
            ib_download = (ImageButton)rowView.findViewById(R.id.btn_download_2);
        }
        else if (sectionNumber == 3) {
            ib_download = (ImageButton)rowView.findViewById(R.id.btn_download_3);
        }
        else if (sectionNumber == 4) {
            ib_download = (ImageButton)rowView.findViewById(R.id.btn_download_4);
        }

        return ib_download;
    }

    /**
     * Same mapping as getDownloadButton, for the progress text.
     */
    TextView getProgressText(int sectionNumber, View rowView) {
        TextView textView = null;

        if (sectionNumber == 1) {
            textView = (TextView)rowView.findViewById(R.id.text_progress_1);
        }
        else if (sectionNumber == 2) {
            textView = (TextView)rowView.findViewById(R.id.text_progress_2);
        }
        else if (sectionNumber == 3) {
            textView = (TextView)rowView.findViewById(R.id.text_progress_3);
        }
        else if (sectionNumber == 4) {
            textView = (TextView)rowView.findViewById(R.id.text_progress_4);
        }

        return textView;
    }

	/**
	 * Linear search for the section whose title equals the test name and whose subtitle equals the
	 * prefix plus the number (e.g. "Section 2"), both ignoring case; returns the first match or
	 * null.
	 */
	private ListeningSection findSection(String testName, int sectionId, ArrayList<ListeningSection> sections, String prefix){
		for (ListeningSection section : sections) {
			if (section.title.equalsIgnoreCase(testName)
					&& section.subtitle.equalsIgnoreCase(prefix + sectionId)){
				return section;
			}
		}
		return null;
	}

    /**
     * Returns the progress map for a column from 1 to 4, or null for any other number.
     */
    HashMap<Integer, Integer> getProgressMap(int sectionNumber) {
        HashMap<Integer, Integer> map = null;

        if (sectionNumber == 1) {
            map = progress1;
        }
        else if (sectionNumber == 2) {
            map = progress2;
        }
        else if (sectionNumber == 3) {
            map = progress3;
        }
        else if (sectionNumber == 4) {
            map = progress4;
        }

        return map;
    }

    /**
     * Starts a download unless the network is down or a paused, pending or running download
     * already has the same file name. The enqueued id goes to a new DownloadProgressTask thread
     * along with the row position and column, which it needs to find the row's views.
     */
    private void startDownload(final ListeningSection section, final int position, final int sectionNumber, final ListView listView) {

        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                AppUtils.showAlert(activity, "Network unavailable!");
                return;
            }
            String baseUrl = AppUtils.listeningBaseUrl;
            // The mp3 name, made by swapping .txt in the section file name, is both the last part
            // of the URL and the name of the saved file.
            String fileName = section.fileName.replace(".txt", ".mp3");
            String url = baseUrl + fileName;

            // check whether the file is already queued or being downloaded
            DownloadManager.Query query = new DownloadManager.Query();
            // setFilterByStatus takes a bit mask, so OR-ing the three statuses returns downloads
            // in any of them.
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED
                    | DownloadManager.STATUS_PENDING
                    | DownloadManager.STATUS_RUNNING);
            Cursor c = downloadManager.query(query);
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
            boolean isQueued = false;

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // Only the file name part of each queued URI is compared, ignoring case, so a
                // same-named file from another URL also counts as queued.
                if (isQueued == false && fileName.equalsIgnoreCase(AppUtils.getFileName(c.getString(columnIndex))))
                    isQueued = true;
            }

            c.close();

            if (isQueued == false) {
                Uri downloadUri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(
                        downloadUri);

                // Wi-Fi or mobile data, no roaming; the destination is relative to the app's
                // external files directory, matching where isAudioDownloaded and the delete
                // handler look.
                request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(section.subtitle)
                        .setDescription("Downloading")
                        .setDestinationInExternalFilesDir(activity, null, AppUtils.listeningDir + "/" + fileName);

                // enqueue returns the id that DownloadProgressTask later filters its queries on.
                long downloadId = downloadManager.enqueue(request);// add the new download to download manager. return an unique id for this download task
                // The task's constructor reads the row from listView right away, on this UI
                // thread.
                new Thread(new DownloadProgressTask(this, listView, position, sectionNumber, downloadId, section)).start();
            } else {
                AppUtils.showAlert(activity, "This file is being downloaded.");
            }
        } catch (Exception e) {
            // Any exception while checking or enqueuing ends here with a generic alert, and no
            // polling thread is started.
            AppUtils.showAlert(activity, "Error. Please download again.");
        }
    }

    /**
     * Builds a fresh adapter over either the filtered rows or all rows and sets it, which rebinds
     * every visible row through getView.
     */
    private void showTests(boolean isSearching, String strSearch){
		if (isSearching){
			ArrayList<TestRow> filteredTestRows = filterTests(strSearch);
			adapter = new TestAdapter(activity, R.layout.row_test, filteredTestRows);
		}
		else {
			adapter = new TestAdapter(activity, R.layout.row_test, testRows);
		}
		listView.setAdapter(adapter);
	}

	/**
	 * Adds a smart banner to the container and loads it; the listener hides the banner when
	 * loading fails and shows it when an ad arrives.
	 */
	private void initAdBanner(View rootView){
		try {
			LinearLayout adLayout = (LinearLayout)rootView.findViewById(R.id.adViewContainer);
			adView = new AdView(activity);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					adView.setVisibility(AdView.GONE);
				}
				@Override
				public void onAdLoaded() {
					adView.setVisibility(AdView.VISIBLE);
				}
			});
			adView.setVisibility(AdView.VISIBLE);
			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		catch (NoClassDefFoundError e){
			if (adView != null) {
				adView.setVisibility(AdView.GONE);
			}
		}
		catch (Exception e){
			if (adView != null) {
				adView.setVisibility(AdView.GONE);
			}
		}
	}

	/**
	 * Deletes a path relative to the app's external files directory; returns true when the file
	 * existed before the delete call.
	 */
	private boolean deleteDownloadedFile(String fileName) {
		File file = new File(activity.getExternalFilesDir(null), fileName);
		if (file.exists()) {
			file.delete();
			return true;
		}
		return false;
	}

    /**
     * Checks the same relative path that startDownload uses as the download destination.
     */
    private boolean isAudioDownloaded(String audioFileName) {
		String path = AppUtils.listeningDir + "/" + audioFileName;
        File file = new File(activity.getExternalFilesDir(null), path);
        return file.exists();
    }

	/**
	 * Keeps the rows where any section's group contains the search text, ignoring case; reading
	 * mode checks three sections because those rows have no fourth. A blank or whitespace-only
	 * search returns testRows itself. Example: "ab" matches a group named "Tables".
	 */
	private ArrayList<TestRow> filterTests(String strSearch){
		if (strSearch.trim().isEmpty()){
			return testRows;
		}
			
		ArrayList<TestRow> filteredTestRows = new ArrayList<TestRow>();
		if (isListening) {
			for (TestRow row : testRows) {
				if (row.section1.group.toLowerCase().contains(strSearch.toLowerCase())
						|| row.section2.group.toLowerCase().contains(strSearch.toLowerCase())
						|| row.section3.group.toLowerCase().contains(strSearch.toLowerCase())
						|| row.section4.group.toLowerCase().contains(strSearch.toLowerCase())) {
					filteredTestRows.add(row);
				}
			}
		}
		else {
			for (TestRow row : testRows) {
				if (row.section1.group.toLowerCase().contains(strSearch.toLowerCase())
						|| row.section2.group.toLowerCase().contains(strSearch.toLowerCase())
						|| row.section3.group.toLowerCase().contains(strSearch.toLowerCase())) {
					filteredTestRows.add(row);
				}
			}
		}
		
		return filteredTestRows;
	}
	
	/**
	 * Builds testRows from two asset files: a section list with one
	 * "id|title|subtitle|group|fileName" line per section, and a title list with one test per
	 * line. Each title gets the sections whose title matches it and whose subtitle is the prefix
	 * plus 1 to 3, or 1 to 4 in listening mode.
	 */
	private void loadTests() {
		String testListFile = !isListening ? "data/tests/reading_testlist.txt" : "data/tests/testlist.txt"; 
		String testList = AppUtils.readAssetFile(this.activity, testListFile);
		String[] lines = testList.split("\n");
		ArrayList<ListeningSection> tests = new ArrayList<ListeningSection>();
		
		for (String line : lines) {
			if (line.trim().length() > 0){
				// The pipe is escaped because split takes a regex. A line such as "12|Test
				// 3|Section 2|Form|t3s2.txt" gives id 12 and file t3s2.txt; a line with fewer than
				// five fields or a non-numeric id throws.
				String[] values = line.split("\\|");
				int id = Integer.parseInt(values[0]);
				String title = values[1];
				String subtitle = values[2];
				String group = values[3];
				String fileName = values[4];
				tests.add(new ListeningSection(id, title, subtitle, group, fileName));
			}				
		}
		
		// testRows is replaced on each call, so rows are rebuilt from the fresh section objects
		// parsed above.
		testRows = new ArrayList<TestRow>();
		String testTitlesFile = !isListening ? "data/tests/reading_testtitles.txt" : "data/tests/testtitles.txt";
		lines = AppUtils.readAssetFile(this.activity, testTitlesFile).split("\n");
		// A stored result marks the section with the same id, which getView shows as the
		// checked icon. The else-if chain means one index marks at most one section in a row.
		ArrayList<IndexedText> results = AppUtils.appDb.getResults(0);
		// The prefix must match the subtitles in the section list, e.g. "Section 2" or "Reading
		// Passage 2".
		String prefix = !isListening ? "Reading Passage " : "Section ";
		
		for (String line : lines) {
			// Every title line must have matching sections 1 to 3, and 4 in listening mode. A
			// missing one is null and fails on the result check or sectionNumber below.
			ListeningSection section1 = findSection(line, 1, tests, prefix);
			ListeningSection section2 = findSection(line, 2, tests, prefix);
			ListeningSection section3 = findSection(line, 3, tests, prefix);
			ListeningSection section4 = null;
			if (isListening) {
				section4 = findSection(line, 4, tests, prefix);
			}
			for (IndexedText result : results) {
				if (result.index == section1.id) {
					section1.isPassed = true;
				}
				else if (result.index == section2.id) {
					section2.isPassed = true;
				}
				else if (result.index == section3.id) {
					section3.isPassed = true;
				}
				else if (isListening && result.index == section4.id) {
					section4.isPassed = true;
				}
			}

			// sectionNumber is the section's column number (1 to 4), later passed on to
			// startDownload.
			section1.sectionNumber = 1;
			section2.sectionNumber = 2;
			section3.sectionNumber = 3;
			if (section4 != null)
				section4.sectionNumber = 4;

			// Row order follows the title file.
			TestRow row = new TestRow(line, section1, section2, section3, section4);
			testRows.add(row);
		}
	}
	
	/**
	 * Loads an interstitial for the play click; closing it opens selectedSection. Setup failures
	 * are ignored.
	 */
	private void loadInterstitial(){
		try {
			interstitialAd = new InterstitialAd(activity);
			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");	

			// Create ad request.
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		    interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					openTest();
				}
				@Override
				public void onAdLoaded() {
				}
			});

			// Begin loading your interstitial.
			interstitialAd.loadAd(adRequestBuilder.build());
		}
		catch (NoClassDefFoundError e){
			
		}
		catch (Exception e){
			
		}
	}
	
	/**
	 * Passes selectedSection as a serializable argument under "section" to the listening detail or
	 * reading exam fragment, chosen by mode.
	 */
	private void openTest() {
		AppUtils.checkedFlag = true;
		Bundle params = new Bundle();
		params.putSerializable("section", selectedSection);
		if (isListening){
			((MainActivity)activity).navigateTo(ListeningDetailFragment.class, "", params);
		}
		else {
			((MainActivity)activity).navigateTo(ReadingExamFragment.class, "", params);
		}				
	}

	/**************************
	 * !!!!Application Control
	 ****************************/
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View contentView = inflater.inflate(R.layout.fragment_testlist, container, false);
		// isListening must be set before loadTests, which picks its asset files from it; a missing
		// key reads as false.
		isListening = getArguments().getBoolean("is_listening");
		((MainActivity) activity).setActionBarTitle(isListening ? "Listening Tests" : "Reading Tests");

		listView = (ListView) contentView.findViewById(R.id.lstList);
		// loadTests must finish before showTests, which wraps testRows in the adapter.
		loadTests();
		showTests(false, "");
        // Set here and used only by the download click and its progress tasks.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		initAdBanner(contentView);
		loadInterstitial();
		return contentView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Saved here because onCreateView and the other methods that need a context use this
		// field.
		activity = (FragmentActivity) context;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.menu_lessonlookup, menu);

		//Search view
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// The search view uses the action bar's themed context and replaces the item's action
		// view.
		SearchView searchView = new SearchView(((MainActivity)activity).getSupportActionBar().getThemedContext());
		
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		searchItem.setActionView(searchView);
		
		// Only a submitted query changes the list; returning false keeps the default handling, and
		// typed text is ignored until it is submitted.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
            public boolean onQueryTextSubmit(String searchString) {
				showTests(true, searchString);
				return false;
            }

			@Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
    });
		searchView.setIconifiedByDefault(false);
		searchView.setOnSearchClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		searchItem.setOnActionExpandListener(new OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				// Returning true lets the search item expand and collapse; neither one changes the
				// list.
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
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
		// Needed for onCreateOptionsMenu to be called, which adds the search item.
		setHasOptionsMenu(true);
	}

	/** ********* Control Events ************** */
	private TestAdapter adapter;
	private ListView listView;
	FragmentActivity activity;
	
	@Override
	public void onClick(View arg0) {
		
	}

	/**
	 * Holds one row's views; it is created once per inflated row and kept in the row's tag, so
	 * rebinds skip the lookups.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView section1Title;
		public TextView section1Text;
		public TextView section2Title;
		public TextView section2Text;
		public TextView section3Title;
		public TextView section3Text;
		public TextView section4Title;
		public TextView section4Text;
		public RelativeLayout section1Layout;
		public RelativeLayout section2Layout;
		public RelativeLayout section3Layout;
		public RelativeLayout section4Layout;
        public ImageButton download1;
        public ImageButton download2;
        public ImageButton download3;
        public ImageButton download4;
        public TextView progress1Text;
        public TextView progress2Text;
        public TextView progress3Text;
        public TextView progress4Text;
	}
	
	/**
	 * Binds TestRow objects to row_test views; rows is the same list passed to super.
	 */
	private class TestAdapter extends ArrayAdapter<TestRow> {
		private ArrayList<TestRow> rows;

		public TestAdapter(Context context, int textViewResourceId, ArrayList<TestRow> objects) {
			super(context, textViewResourceId, objects);
			rows = objects;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			// A new row inflates the layout and attaches the shared click listeners once; a
			// recycled row reuses them from its holder.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_test, null);

				holder = new ViewHolder();
				holder.title = (TextView)v.findViewById(R.id.txtTitle);
				holder.section1Title = (TextView)v.findViewById(R.id.txtSection1);
				holder.section1Title.setOnClickListener(playClickListener);
				holder.section1Text = (TextView)v.findViewById(R.id.txtSection1Text);
				holder.section1Text.setOnClickListener(playClickListener);
				holder.section2Title = (TextView)v.findViewById(R.id.txtSection2);
				holder.section2Title.setOnClickListener(playClickListener);
				holder.section2Text = (TextView)v.findViewById(R.id.txtSection2Text);
				holder.section2Text.setOnClickListener(playClickListener);
				holder.section3Title = (TextView)v.findViewById(R.id.txtSection3);
				holder.section3Title.setOnClickListener(playClickListener);
				holder.section3Text = (TextView)v.findViewById(R.id.txtSection3Text);
				holder.section3Text.setOnClickListener(playClickListener);
				holder.section4Title = (TextView)v.findViewById(R.id.txtSection4);
				holder.section4Title.setOnClickListener(playClickListener);
				holder.section4Text = (TextView)v.findViewById(R.id.txtSection4Text);
				holder.section4Text.setOnClickListener(playClickListener);

				holder.section1Layout = (RelativeLayout)v.findViewById(R.id.relSection1);
				holder.section1Layout.setOnClickListener(playClickListener);
				holder.section2Layout = (RelativeLayout)v.findViewById(R.id.relSection2);					
				holder.section2Layout.setOnClickListener(playClickListener);
				holder.section3Layout = (RelativeLayout)v.findViewById(R.id.relSection3);					
				holder.section3Layout.setOnClickListener(playClickListener);
				holder.section4Layout = (RelativeLayout)v.findViewById(R.id.relSection4);					
				holder.section4Layout.setOnClickListener(playClickListener);

                holder.progress1Text = (TextView) v.findViewById(R.id.text_progress_1);
                holder.progress2Text = (TextView) v.findViewById(R.id.text_progress_2);
                holder.progress3Text = (TextView) v.findViewById(R.id.text_progress_3);
                holder.progress4Text = (TextView) v.findViewById(R.id.text_progress_4);

                holder.download1 = (ImageButton)v.findViewById(R.id.btn_download_1);
				holder.download1.setOnClickListener(downloadClickListener);
                holder.download2 = (ImageButton)v.findViewById(R.id.btn_download_2);
				holder.download2.setOnClickListener(downloadClickListener);
                holder.download3 = (ImageButton)v.findViewById(R.id.btn_download_3);
                holder.download3.setOnClickListener(downloadClickListener);
                holder.download4 = (ImageButton)v.findViewById(R.id.btn_download_4);
				holder.download4.setOnClickListener(downloadClickListener);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

			TestRow row = rows.get(position);

			if (row != null) {
				// listPosition is rewritten on every bind, so it follows the row's position in the
				// current adapter, which differs for filtered results.
				row.section1.listPosition = position;
				row.section2.listPosition = position;
				row.section3.listPosition = position;
				if (row.section4 != null)
					row.section4.listPosition = position;

				// The note carries a download percentage such as "42 %", so a rebound row shows
				// progress from its section rather than from the recycled view.
				holder.progress1Text.setText(row.section1.note);
				holder.progress2Text.setText(row.section2.note);
				holder.progress3Text.setText(row.section3.note);
				if (row.section4 != null)
					holder.progress4Text.setText(row.section4.note);

				holder.section1Layout.setTag(row.section1);
				holder.section1Title.setTag(row.section1);
				holder.section1Text.setTag(row.section1);
				holder.section2Layout.setTag(row.section2);
				holder.section2Title.setTag(row.section2);
				holder.section2Text.setTag(row.section2);
				holder.section3Layout.setTag(row.section3);
				holder.section3Title.setTag(row.section3);
				holder.section3Text.setTag(row.section3);
				// In reading mode section4 is null, so column four's views get a null tag.
				holder.section4Layout.setTag(row.section4);
				holder.section4Title.setTag(row.section4);
				holder.section4Text.setTag(row.section4);

                holder.download1.setTag(row.section1);
                holder.download2.setTag(row.section2);
                holder.download3.setTag(row.section3);
                holder.download4.setTag(row.section4);

                holder.title.setText(row.title.toUpperCase());

				holder.section1Text.setText(row.section1.subtitle);
				holder.section1Title.setText(row.section1.group);

				holder.section2Text.setText(row.section2.subtitle);
				holder.section2Title.setText(row.section2.group);

				holder.section3Text.setText(row.section3.subtitle);
				holder.section3Title.setText(row.section3.group);
					
				// Column four text is only filled in listening mode, where section4 exists.
				if (isListening) {
					holder.section4Text.setText(row.section4.subtitle);
					holder.section4Title.setText(row.section4.group);
				}

				// Pass icons are cleared first because a recycled view may still show another
				// row's checked icon.
				v.findViewById(R.id.imgSection1Pass).setBackgroundResource(0);
				v.findViewById(R.id.imgSection2Pass).setBackgroundResource(0);
				v.findViewById(R.id.imgSection3Pass).setBackgroundResource(0);
				if (isListening) {
					v.findViewById(R.id.imgSection4Pass).setBackgroundResource(0);
				}

				if (row.section1.isPassed) {
					v.findViewById(R.id.imgSection1Pass).setBackgroundResource(R.drawable.checked);
				}
				if (row.section2.isPassed) {
					v.findViewById(R.id.imgSection2Pass).setBackgroundResource(R.drawable.checked);
				}
				if (row.section3.isPassed) {
					v.findViewById(R.id.imgSection3Pass).setBackgroundResource(R.drawable.checked);
				}
				if (isListening && row.section4.isPassed) {
					v.findViewById(R.id.imgSection4Pass).setBackgroundResource(R.drawable.checked);
				}

				// Reset to VISIBLE before hiding with GONE because a recycled view may
				// come from a different mode.
				v.findViewById(R.id.txtSection4Text).setVisibility(View.VISIBLE);
				v.findViewById(R.id.txtSection4).setVisibility(View.VISIBLE);
				v.findViewById(R.id.imgSection4Pass).setVisibility(View.VISIBLE);
				v.findViewById(R.id.line3).setVisibility(View.VISIBLE);

				// Reading mode hides column four and every download control.
				if (!isListening) {
					v.findViewById(R.id.txtSection4Text).setVisibility(View.GONE);
					v.findViewById(R.id.txtSection4).setVisibility(View.GONE);
					v.findViewById(R.id.imgSection4Pass).setVisibility(View.GONE);
					v.findViewById(R.id.line3).setVisibility(View.GONE);

                    v.findViewById(R.id.btn_download_1).setVisibility(View.GONE);
                    v.findViewById(R.id.text_progress_1).setVisibility(View.GONE);
                    v.findViewById(R.id.btn_download_2).setVisibility(View.GONE);
                    v.findViewById(R.id.text_progress_2).setVisibility(View.GONE);
                    v.findViewById(R.id.btn_download_3).setVisibility(View.GONE);
                    v.findViewById(R.id.text_progress_3).setVisibility(View.GONE);
                    v.findViewById(R.id.btn_download_4).setVisibility(View.GONE);
                    v.findViewById(R.id.text_progress_4).setVisibility(View.GONE);
				}

                // audioFileChecked only records that the disk check has run for this section object.
                // Later changes come through hasAudioFile, which the download progress and delete
                // handlers set.
                if (!row.section1.audioFileChecked) {
                    if (isAudioDownloaded(row.section1.fileName.replace(".txt", ".mp3"))) {
                        // hasAudioFile means the audio file is on disk, and the button then shows the
                        // delete icon.
                        row.section1.hasAudioFile = true;
                    }
                    row.section1.audioFileChecked = true;
                }
                if (!row.section2.audioFileChecked) {
                    if (isAudioDownloaded(row.section2.fileName.replace(".txt", ".mp3"))) {
                        row.section2.hasAudioFile = true;
                    }
                    row.section2.audioFileChecked = true;
                }
                if (!row.section3.audioFileChecked) {
                    if (isAudioDownloaded(row.section3.fileName.replace(".txt", ".mp3"))) {
                        row.section3.hasAudioFile = true;
                    }
                    row.section3.audioFileChecked = true;
                }
                if (row.section4 != null) {
                    if (!row.section4.audioFileChecked) {
                        if (isAudioDownloaded(row.section4.fileName.replace(".txt", ".mp3"))) {
                            row.section4.hasAudioFile = true;
                        }
                        row.section4.audioFileChecked = true;
                    }
                }

				// Each button starts at the download icon so a recycled view does not keep another
				// row's delete icon.
				holder.download1.setBackgroundResource(R.drawable.cloud_download);
				if (row.section1.hasAudioFile) {
					holder.download1.setBackgroundResource(R.drawable.delete_file);
				}
				holder.download2.setBackgroundResource(R.drawable.cloud_download);
				if (row.section2.hasAudioFile) {
					holder.download2.setBackgroundResource(R.drawable.delete_file);
				}
                holder.download3.setBackgroundResource(R.drawable.cloud_download);
                if (row.section3.hasAudioFile) {
					holder.download3.setBackgroundResource(R.drawable.delete_file);
				}
				// Column four's button icon is reset only when that section exists.
				if (row.section4 != null) {
                    holder.download4.setBackgroundResource(R.drawable.cloud_download);
                    if (row.section4.hasAudioFile) {
						holder.download4.setBackgroundResource(R.drawable.delete_file);
					}
                }
                }

			return v;
		}
	}
	/**
	 * One test: its title line and its sections by column; section4 is null in reading mode.
	 */
	private class TestRow {
		public String title;
		public ListeningSection section1; 
		public ListeningSection section2;
		public ListeningSection section3;
		public ListeningSection section4;

		public TestRow(String title, ListeningSection section1, ListeningSection section2, ListeningSection section3, ListeningSection section4) {
			this.title = title;
			this.section1 = section1;
			this.section2 = section2;
			this.section3 = section3;
			this.section4 = section4;
		}
	}
}
