/*
 * Shows the lessons of one level, taken from the "level" argument, as two lists in a ViewFlipper
 * with tabs, plus a header lesson that is the last one opened or else the first in the list.
 * Refresh posts the level and the next id to the news API, saves each returned lesson in the local
 * database, then reloads both lists and builds new adapters for them. A row's download button
 * either enqueues that lesson's mp3 with DownloadManager and starts a DownloadTask thread, or,
 * after a confirmation, deletes the downloaded file. DownloadTask shares activity,
 * downloadManager, progressMap and getChildView with this class, so onAttach and onCreateView must
 * run before any download starts.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.norvotia.ieltslisteningtest.App;
import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.ExamPart;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment implements OnClickListener {

    /**
     * Set in onAttach; it is package-visible because DownloadTask posts its UI updates through it.
     */
    FragmentActivity activity;
    private ListView newsListView, lastUpdatedListView;
    /**
     * Both lists are replaced on each database load, so the adapters must then be rebuilt to show
     * the new lists.
     */
    private ArrayList<ExamPart> newsItems, lastUpdatedItems;
    private NewsAdapter newsAdapter;
    private LastUpdatedAdapter lastUpdatedAdapter;
    /**
     * selectedLesson is the lesson that openLessonDetail passes on. It is set by a row tap or by a
     * tap on the header, which uses firstNewsLesson.
     */
    private ExamPart selectedLesson, firstNewsLesson;
    private TextView firstNewsTitle;
    private ImageView firstNewsImage;
    private String imageUrlPrefix;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private Button refreshButton;
    /**
     * tabIndex chooses which ListView a download reports progress to: 0 for newsListView and 1 for
     * lastUpdatedListView.
     */
    private int tabIndex, level;
    private ViewFlipper viewFlipper;
    private RelativeLayout tab1Selector, tab2Selector;
    /**
     * lastSelectedId is -1 or another negative value when no lesson is stored. minId is set just
     * before the refresh request and is read later when Volley asks for the request parameters.
     */
    private int lastSelectedId = -1, minId;
    private TextView tab1Line, tab2Line;
    /**
     * Assigned near the end of onCreateView. It is package-visible because DownloadTask queries
     * it.
     */
    DownloadManager downloadManager;
    /**
     * Holds a percentage keyed by list row position. DownloadTask threads write it and
     * UpdateProgressRunnable reads it on the UI thread.
     */
    HashMap<Integer, Integer> progressMap = new HashMap<>();

    /**
     * Title and topic views carry their row's lesson as the view tag, so one listener serves every
     * row.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onLessonClicked(view);
        }
    };

    private OnClickListener downloadClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final ExamPart lesson = (ExamPart) view.getTag();
            // The flag decides what the button does: start a download, or offer to delete the
            // saved audio.
            if (!lesson.isDownloaded) {
                if (tabIndex == 0) {
                    // listPosition is the row position written by the adapter's getView.
                    downloadLesson(lesson, lesson.listPosition, false, true, newsListView);
                } else if (tabIndex == 1) {
                    downloadLesson(lesson, lesson.listPosition, false, true, lastUpdatedListView);
                }
            } else {
                // Yes deletes the file, turns the button back into the download icon and clears
                // notes, so the row shows no progress text when it is next bound. No only closes
                // the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This is the same name and folder that downloadLesson writes to.
                                // For example, lesson 42 becomes "42.mp3" inside the lesson's
                                // level folder.
                                String lessonFileName = lesson.number + ".mp3";
                                deleteLessonFile(getLevelFolder(lesson) + "/" + lessonFileName);
                                view.setBackgroundResource(R.drawable.cloud_download);
                                lesson.isDownloaded = false;
                                lesson.notes = "";
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                builder.setMessage("Do you want to remove this lesson's audio?");
                builder.setPositiveButton("Yes", dialogClickListener);
                builder.setNegativeButton("No", dialogClickListener);
                builder.show();
            }
        }
    };

    /**
     * Rows run from first to first plus childCount minus 1. For example, with first 10 and 6
     * children, the last row is 15, so index 12 returns getChildAt(2) and index 20 returns a new
     * view from the adapter that is not attached to the list.
     */
    View getChildView(int index, ListView listview) {
        int first = listview.getFirstVisiblePosition();
        int last = first + listview.getChildCount() - 1;
        return index < first || index > last ? listview.getAdapter().getView(index, null, listview) : listview.getChildAt(index - first);
    }

    /**
     * Maps level 1–5 to the level's subfolder under the app's external files directory; any
     * other value gives an empty folder name.
     */
    private String getLevelFolder(ExamPart lesson) {
        // downloadLesson, deleteLessonFile and isLessonDownloaded all build their paths from this
        // folder, so the saved file, the deleted file and the checked file stay the same.
        if (lesson.level == 1) {
            return AppUtils.newsKey1;
        } else if (lesson.level == 2) {
            return AppUtils.newsKey2;
        } else if (lesson.level == 3) {
            return AppUtils.newsKey3;
        } else if (lesson.level == 4) {
            return AppUtils.newsKey4;
        } else if (lesson.level == 5) {
            return AppUtils.newsKey5;
        }

        return "";
    }

    private void downloadLesson(ExamPart lesson, int position, boolean isRetry, boolean isDownloadSelect, ListView listview) {
        try {
            // The network is checked first, and nothing is queried or enqueued while it is down.
            if (AppUtils.isNetworkAvailable(activity)) {
                String lessonFileName = lesson.number + ".mp3";
                String audioSource = "";
                // The URL is the level's base URL plus the file name; for example, lesson 42 at
                // level 2 gives newsBaseUrl2 followed by "42.mp3".
                if (lesson.level == 1) {
                    audioSource = AppUtils.newsBaseUrl1 + lessonFileName;
                } else if (lesson.level == 2) {
                    audioSource = AppUtils.newsBaseUrl2 + lessonFileName;
                } else if (lesson.level == 3) {
                    audioSource = AppUtils.newsBaseUrl3 + lessonFileName;
                } else if (lesson.level == 4) {
                    audioSource = AppUtils.newsBaseUrl4 + lessonFileName;
                } else if (lesson.level == 5) {
                    audioSource = AppUtils.newsBaseUrl5 + lessonFileName;
                }

                // check whether this file is already pending, running or paused
                DownloadManager.Query query = new DownloadManager.Query();
                // The three status flags are combined with OR, so the query returns downloads in
                // any of those states.
                query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
                Cursor cursor = downloadManager.query(query);
                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the
                // loop below does not run.
                cursor.moveToFirst();
                boolean alreadyQueued = false;
                while (!cursor.isAfterLast()) {
                    // Only the file name is compared, so the same lesson number queued from
                    // another level also counts as in progress. Once set, alreadyQueued stays true for the
                    // rest of the walk.
                    if (alreadyQueued || lessonFileName.equalsIgnoreCase(AppUtils.getFileName(cursor.getString(uriIndex)))) {
                        alreadyQueued = true;
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                if (alreadyQueued == false) {
                    Uri source = Uri.parse(audioSource);
                    DownloadManager.Request request = new DownloadManager.Request(source);
                    // Wi-Fi or mobile data is allowed, but not while roaming.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setAllowedOverRoaming(false);
                    request.setTitle(lesson.name);
                    request.setDescription("Downloading");
                    // The destination is the app's external files directory, followed by the level
                    // folder and the file name.
                    request.setDestinationInExternalFilesDir(activity, null, getLevelFolder(lesson) + "/" + lessonFileName);
                    // The id returned here is the one DownloadTask filters on while it polls for
                    // progress.
                    long downloadId = downloadManager.enqueue(request);

                    //update progress
                    new Thread(new DownloadTask(
                            this,
                            listview,
                            position,
                            downloadId,
                            lesson
                    )).start();
                } else {
                    // A queued download with the same file name blocks a second request.
                    AppUtils.showAlert(activity, "This file is being downloaded.");
                }
            } else {
                AppUtils.showAlert(activity, "Network unavailable!");
            }
        } catch (Exception ex) {
            // Any exception while querying or enqueuing ends in this one generic alert.
            AppUtils.showAlert(activity, "Error. Please download again.");
        }
    }

    /**
     * A new adapter is set each time, so every row goes through getView again and gets a fresh
     * listPosition and view tags.
     */
    private void showNewsList(boolean isSearch, String keyword) {
        if (isSearch) {
            // For a blank keyword, filterNews returns newsItems itself, so the full list is shown.
            ArrayList<ExamPart> filterList = filterNews(keyword);
            newsAdapter = new NewsAdapter(activity, R.layout.row_newslist, filterList);
        } else {
            newsAdapter = new NewsAdapter(activity, R.layout.row_newslist, newsItems);
        }

        newsListView.setAdapter(newsAdapter);
    }

    /**
     * fileName is looked up inside the level folder; only existence is checked.
     */
    private boolean isLessonDownloaded(String fileName, ExamPart lesson) {
        File file = new File(activity.getExternalFilesDir(null), getLevelFolder(lesson) + "/" + fileName);

        return file.exists();
    }

    /**
     * The lesson is stored before the branch because both paths read it. When an ad is shown, the
     * detail screen opens from the ad's onAdClosed instead of here.
     */
    private void onLessonClicked(View view) {
        selectedLesson = (ExamPart) view.getTag();
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            openLessonDetail();
        }
    }

    /**
     * In this class it is called only with isSearch false, because search submits go to
     * showNewsList.
     */
    private void showLastUpdatedList(boolean isSearch, String keyword) {
        if (isSearch) {
            ArrayList<ExamPart> filterList = filterLastUpdated(keyword);
            lastUpdatedAdapter = new LastUpdatedAdapter(activity, R.layout.row_newslist, filterList);
        } else {
            lastUpdatedAdapter = new LastUpdatedAdapter(activity, R.layout.row_newslist, lastUpdatedItems);
        }

        lastUpdatedListView.setAdapter(lastUpdatedAdapter);
    }

    /**
     * Returns true whenever the file existed before the delete call, and false otherwise. The
     * dialog caller ignores the result.
     */
    private boolean deleteLessonFile(String filePath) {
        File file = new File(activity.getExternalFilesDir(null), filePath);
        if (file.exists()) {
            file.delete();
            return true;
        }

        return false;
    }

    /**
     * The banner is built in code and added to the container. Its listener hides it when loading
     * fails and shows it when loading succeeds.
     */
    private void loadBannerAd(View rootView) {
        try {
            LinearLayout adContainerView = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
            bannerAd = new AdView(activity);
            bannerAd.setAdSize(AdSize.SMART_BANNER);
            bannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    bannerAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            });

            // The banner is shown before the request, and the failure callback hides it again if
            // no ad arrives.
            bannerAd.setVisibility(View.VISIBLE);
            adContainerView.addView(bannerAd);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
        } catch (NoClassDefFoundError error) {
            if (bannerAd == null) {
                return;
            }
            bannerAd.setVisibility(View.GONE);
        } catch (Exception ex) {
            if (bannerAd == null) {
                return;
            }
            bannerAd.setVisibility(View.GONE);
        }
    }

    /**
     * Matches keyword as a substring of the lesson name, ignoring case; for example, "Ocean"
     * matches "Saving the ocean".
     */
    private ArrayList<ExamPart> filterNews(String keyword) {
        if (keyword.trim().isEmpty()) {
            return newsItems;
        }

        ArrayList<ExamPart> filterList = new ArrayList<>();
        for (ExamPart lesson : newsItems) {
            if (lesson.name.toLowerCase().contains(keyword.toLowerCase())) {
                filterList.add(lesson);
            }
        }
        return filterList;
    }

    /**
     * Works like filterNews, but over lastUpdatedItems; a blank keyword returns that list itself.
     */
    private ArrayList<ExamPart> filterLastUpdated(String keyword) {
        if (keyword.trim().isEmpty()) {
            return lastUpdatedItems;
        }

        ArrayList<ExamPart> filterList = new ArrayList<>();
        for (ExamPart lesson : lastUpdatedItems) {
            if (lesson.name.toLowerCase().contains(keyword.toLowerCase())) {
                filterList.add(lesson);
            }
        }
        return filterList;
    }

    /**
     * Topic matching ignores case; an unknown topic gives an empty label. Topics arrive in the
     * topic field, filled from the JSON "topic" key.
     */
    private String getTopicLabel(String topic) {
        if (topic.equalsIgnoreCase("health")) {
            return "Health & Lifestyle";
        } else if (topic.equalsIgnoreCase("science")) {
            return "Science & Technology";
        } else if (topic.equalsIgnoreCase("art")) {
            return "Arts & Culture";
        } else if (topic.equalsIgnoreCase("asitis")) {
            return "As It Is";
        } else if (topic.equalsIgnoreCase("trending")) {
            return "What's Trending";
        }

        return "";
    }

    /**
     * Scrolls so the row above the stored lesson is at the top, which leaves the stored lesson
     * second. For example, a match at 5 selects 4, and a match at 0 is clamped from -1 to 0. If no
     * lesson matches, the list does not scroll.
     */
    private void scrollToSelectedNews() {
        if (lastSelectedId >= 0) {
            for (int i = 0; i < newsItems.size(); i++) {
                if (newsItems.get(i).number == lastSelectedId) {
                    int index = i - 1;
                    if (index <= 0) {
                        index = 0;
                    }
                    newsListView.setSelection(index);
                    break;
                }
            }
        }
    }

    /**
     * When an id is stored but not found, the method returns and firstNewsLesson keeps its current
     * value. With no stored id, the header gets the first lesson, and an empty list leaves the
     * header unset.
     */
    private void findSelectedLesson() {
        int firstNewsIndex = 0;
        if (lastSelectedId >= 0) {
            boolean found = false;
            for (int i = 0; i < newsItems.size(); i++) {
                if (newsItems.get(i).number == lastSelectedId) {
                    firstNewsIndex = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }
        } else if (newsItems.size() > 0) {
            firstNewsIndex = 0;
        } else {
            return;
        }
        firstNewsLesson = newsItems.get(firstNewsIndex);
    }

    /**
     * The key includes the level, for example "NEWS_3", so each level remembers its own last
     * lesson.
     */
    private void loadLastSelectedId() {
        String keyName = "NEWS_" + level;
        lastSelectedId = AppUtils.appDb.getLastLessonId(keyName);
    }

    /**
     * While the request runs, the button shows "Running...". The success path, the error path and
     * the catch below each set it back to "Refresh".
     */
    private void fetchNews() {
        try {
            refreshButton.setBackgroundResource(R.drawable.refreshbutton0);
            refreshButton.setText("Running...");

            // minId must be set before the request is queued, because getParams reads the field
            // when Volley sends the POST.
            minId = AppUtils.news3Db.getNextNewsId(level);

            StringRequest jsonReq = new StringRequest(Request.Method.POST,
                    AppUtils.newsApiUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The response must be a JSON array. A missing key in any object throws
                        // JSONException, which stops the loop; lessons saved before that point
                        // stay in the database, but the lists are not reloaded.
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // The fourth argument is the news id plus ".jpg"; for example, id
                                // 57 gives "57.jpg".
                                ExamPart lesson = new ExamPart(
                                        object.getInt("newsid"),
                                        object.getString("title"),
                                        object.getString("content"),
                                        object.getInt("newsid") + ".jpg"
                                );
                                lesson.vocab = object.getString("vocab");
                                lesson.quiz = object.getString("quiz");
                                // level picks the folder and base URL for downloads.
                                lesson.level = object.getInt("level");
                                lesson.topic = object.getString("topic");

                                AppUtils.news3Db.saveNews(lesson);
                            }

                            // Both lists are read back from the database and given new adapters.
                            // An empty array changes nothing.
                            loadNewsFromDatabase();
                            showNewsList(false, "");
                            showLastUpdatedList(false, "");
                        }
                    } catch (JSONException ignored) {
                    } finally {
                        // The finally block resets the button whether parsing succeeded or failed.
                        refreshButton.setBackgroundResource(R.drawable.refreshbutton);
                        refreshButton.setText("Refresh");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    refreshButton.setBackgroundResource(R.drawable.refreshbutton);
                    refreshButton.setText("Refresh");
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("level", String.valueOf(level));
                    params.put("minid", String.valueOf(minId));

                    return params;
                }
            };
            // The request goes into the application's shared Volley queue under the tag
            // "get_news".
            App.getInstance().addToRequestQueue(jsonReq, "get_news");
        } catch (Exception ex) {
            refreshButton.setBackgroundResource(R.drawable.refreshbutton);
            refreshButton.setText("Refresh");
        }
    }

    /**
     * Both lists come from news3Db for the current level, using two different queries.
     */
    private void loadNewsFromDatabase() {
        newsItems = AppUtils.news3Db.getAllNewsByLevel(level);
        lastUpdatedItems = AppUtils.news3Db.getNewsByLevel(level);
    }

    /**
     * When an ad closes, the next ad is requested and the stored lesson opens. This is how a row
     * tap reaches the detail screen when an ad was shown. Load errors are swallowed.
     */
    private void loadInterstitialAd() {
        try {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    interstitialAd.loadAd(adRequestBuilder.build());
                    openLessonDetail();
                }

                @Override
                public void onAdLoaded() {

                }
            });

            interstitialAd.loadAd(adRequestBuilder.build());
        } catch (NoClassDefFoundError ignored) {
        } catch (Exception ignored) {
        }
    }

    /**
     * The lesson is passed as a Serializable under "data", and MainActivity switches to
     * NewsDetailFragment. The shared checkedFlag is set first.
     */
    private void openLessonDetail() {
        AppUtils.checkedFlag = true;
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", selectedLesson);
        ((MainActivity) activity).navigateTo(NewsDetailFragment.class, "", bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_newslist, container, false);
        // Bundle.getInt returns 0 when the key is missing, and 0 matches none of the level
        // branches below.
        level = getArguments().getInt("level");
        // Levels outside 1–5 leave the title unchanged and imageUrlPrefix null.
        if (level == 1 || level == 2) {
            ((MainActivity) activity).setActionBarTitle("News & Stories");
        } else if (level == 3) {
            ((MainActivity) activity).setActionBarTitle("Education");
        } else if (level == 4) {
            ((MainActivity) activity).setActionBarTitle("Ask A Teacher");
        } else if (level == 5) {
            ((MainActivity) activity).setActionBarTitle("Everyday Grammar");
        }

        // Both databases are set up before loadNewsFromDatabase and loadLastSelectedId read them.
        AppUtils.initAppDb(activity);
        AppUtils.initNews3Db(activity);

        //set image path prefix
        if (level == 1) {
            // imageUrlPrefix takes the image base URLs and is used only to build the header image
            // address.
            imageUrlPrefix = AppUtils.newsImageUrl1;
        } else if (level == 2) {
            imageUrlPrefix = AppUtils.newsImageUrl2;
        } else if (level == 3) {
            imageUrlPrefix = AppUtils.newsImageUrl3;
        } else if (level == 4) {
            imageUrlPrefix = AppUtils.newsImageUrl4;
        } else if (level == 5) {
            imageUrlPrefix = AppUtils.newsImageUrl5;
        }

        //newslist
        newsListView = (ListView) rootView.findViewById(R.id.lstList);

        //lastUpdatedList
        lastUpdatedListView = (ListView) rootView.findViewById(R.id.lstLastUpdatedList);

        //first news
        firstNewsTitle = (TextView) rootView.findViewById(R.id.txtFirstNews);
        firstNewsImage = (ImageView) rootView.findViewById(R.id.imgFirstNews);

        //viewflipper
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);

        //tab
        tab1Selector = (RelativeLayout) rootView.findViewById(R.id.relTab1Selector);
        tab2Selector = (RelativeLayout) rootView.findViewById(R.id.relTab2Selector);
        tab1Line = (TextView) rootView.findViewById(R.id.txtTab1Line);
        tab2Line = (TextView) rootView.findViewById(R.id.txtTab2Line);
        // The fragment's own onClick handles the tabs, the header and the refresh button, and
        // tells them apart by view id.
        tab1Selector.setOnClickListener(this);
        tab2Selector.setOnClickListener(this);

        firstNewsTitle.setOnClickListener(this);
        firstNewsImage.setOnClickListener(this);

        //refresh button
        refreshButton = (Button) rootView.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(this);
        refreshButton.setBackgroundResource(R.drawable.refreshbutton);

        // The order matters: lessons load first, then the stored id, then the header lesson is
        // chosen, and the adapters are set before the list scrolls.
        loadNewsFromDatabase();

        //first news
        loadLastSelectedId();
        findSelectedLesson();
        if (firstNewsLesson != null) {
            firstNewsTitle.setText(firstNewsLesson.name);
            firstNewsImage.setBackgroundResource(R.drawable.imageloading);
            // The header image URL is the level's prefix plus the lesson number plus ".jpg"; for
            // example, lesson 57 gives the prefix followed by "57.jpg".
            RequestBuilder<Drawable> imageRequest = Glide.with(activity).load(imageUrlPrefix + firstNewsLesson.number + ".jpg");
            imageRequest.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // The loading placeholder is cleared once the image is ready. Returning false
                    // lets Glide put the image into the view. On failure the placeholder stays.
                    firstNewsImage.setBackgroundResource(0);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    return false;
                }
            });

            imageRequest.into(firstNewsImage);
        } else {
            // With no header lesson, the header shows a prompt and a fixed picture instead.
            firstNewsTitle.setText("Tap Refresh to get lessons");
            firstNewsImage.setBackgroundResource(R.drawable.teacher);
        }

        //show news
        showNewsList(false, "");

        //show lastUpdated
        showLastUpdatedList(false, "");

        //default tab
        setTabSelected(0);

        // Runs after the adapter is set, so the list has rows to select.
        scrollToSelectedNews();

        // Download clicks need this, and they cannot happen before the view is returned.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        //interstitial ad
        loadInterstitialAd();

        //banner ad
        loadBannerAd(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity. Every use of activity in this class depends on this
        // field.
        this.activity = (FragmentActivity) context;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The SearchView is created with the action bar's themed context and placed on the search
        // item. A submitted query filters only the news list.
        inflater.inflate(R.menu.menu_lessonlookup, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                showNewsList(true, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // The search field is shown expanded rather than as an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Returning true lets the search item expand and collapse.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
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
        // Without this call the fragment does not receive onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    /**
     * Both underlines are hidden first, then the chosen one is shown. Any index other than 0 or 1
     * leaves both hidden and keeps the old tabIndex.
     */
    public void setTabSelected(int tabSelectedIndex) {
        tab1Line.setVisibility(View.INVISIBLE);
        tab2Line.setVisibility(View.INVISIBLE);

        if (tabSelectedIndex == 0) {
            tab1Line.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(0);
            tabIndex = 0;
        } else if (tabSelectedIndex == 1) {
            tab2Line.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(1);
            tabIndex = 1;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnRefresh:
                fetchNews();
                break;

            case R.id.txtFirstNews:
            case R.id.imgFirstNews:
                // Header taps skip the interstitial ad and open the header lesson directly.
                selectedLesson = firstNewsLesson;
                openLessonDetail();
                break;

            case R.id.relTab1Selector:
                setTabSelected(0);
                break;

            case R.id.relTab2Selector:
                setTabSelected(1);
                break;
        }
    }

    /**
     * One holder is stored in each inflated row's tag, so a recycled row finds its views again
     * without searching.
     */
    private class ViewHolder {
        public TextView titleView;
        public TextView topicView;
        public ImageButton downloadButton;
        public TextView progressView;
    }

    /**
     * The adapter keeps its own reference to the list, so getView reads the list it was built
     * with, whether that is the full list or a search result.
     */
    private class NewsAdapter extends ArrayAdapter<ExamPart> {

        private ArrayList<ExamPart> items;

        public NewsAdapter(Context context, int resourceId, ArrayList<ExamPart> items) {
            super(context, resourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // Rows are inflated only when no recycled view is given. Listeners are attached once
            // per row view, and each bind supplies the lesson through the view tags.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_newslist, null);

                holder = new ViewHolder();
                holder.titleView = (TextView) v.findViewById(R.id.txtTitle);
                holder.titleView.setOnClickListener(itemClickListener);
                holder.topicView = (TextView) v.findViewById(R.id.textTopic);
                holder.topicView.setOnClickListener(itemClickListener);
                holder.progressView = (TextView) v.findViewById(R.id.text_progress);
                holder.downloadButton = (ImageButton) v.findViewById(R.id.btn_download);
                holder.downloadButton.setOnClickListener(downloadClickListener);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            ExamPart lesson = items.get(position);
            if (lesson != null) {
                // A recycled row gets new tags, so a click always carries the lesson currently
                // shown in that row.
                lesson.listPosition = position;
                holder.titleView.setTag(lesson);
                holder.topicView.setTag(lesson);
                holder.downloadButton.setTag(lesson);

                // notes holds the progress text, such as "45 %", written by
                // UpdateProgressRunnable, so a rebound row shows the last known progress.
                holder.progressView.setText(lesson.notes);
                holder.titleView.setText(lesson.name.trim());
                holder.topicView.setText(getTopicLabel(lesson.topic.trim()));
                // At levels 3 to 5 a fixed section name replaces the topic label.
                if (level == 3) {
                    holder.topicView.setText("Education");
                } else if (level == 4) {
                    holder.topicView.setText("Ask A Teacher");
                } else if (level == 5) {
                    holder.topicView.setText("Everyday Grammar");
                }

                //selected
                boolean isSelectedMode = false;
                if (lesson.number == lastSelectedId) {
                    isSelectedMode = true;
                }

                //set color
                holder.titleView.setTextColor(Color.rgb(98, 103, 99));
                v.setBackgroundColor(Color.WHITE);
                if (isSelectedMode) {
                    holder.titleView.setTextColor(Color.rgb(30, 82, 255));
                    v.setBackgroundColor(Color.rgb(208, 255, 208));
                }

                //download
                if (lesson.fileChecked == false) {
                    // The file check runs once per lesson object, because fileChecked is set below.
                    // After that, isDownloaded is kept up to date by the download and delete code.
                    if (isLessonDownloaded(AppUtils.getFileName(lesson.category), lesson)) {
                        lesson.isDownloaded = true;
                    }

                    lesson.fileChecked = true;
                }

                //set background icon for complete lesson or not
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if (lesson.isDownloaded) {
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }

            return v;
        }
    }

    /**
     * Binds rows the same way as NewsAdapter, except that it does not highlight the last opened
     * lesson or trim the name and topic.
     */
    private class LastUpdatedAdapter extends ArrayAdapter<ExamPart> {

        private ArrayList<ExamPart> items;

        public LastUpdatedAdapter(Context context, int resourceId, ArrayList<ExamPart> items) {
            super(context, resourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_newslist, null);

                holder = new ViewHolder();
                holder.titleView = (TextView) v.findViewById(R.id.txtTitle);
                holder.titleView.setOnClickListener(itemClickListener);
                holder.topicView = (TextView) v.findViewById(R.id.textTopic);
                holder.topicView.setOnClickListener(itemClickListener);
                holder.progressView = (TextView) v.findViewById(R.id.text_progress);
                holder.downloadButton = (ImageButton) v.findViewById(R.id.btn_download);
                holder.downloadButton.setOnClickListener(downloadClickListener);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            ExamPart lesson = items.get(position);
            if (lesson != null) {
                lesson.listPosition = position;
                holder.titleView.setTag(lesson);
                holder.topicView.setTag(lesson);
                holder.downloadButton.setTag(lesson);

                holder.progressView.setText(lesson.notes);
                holder.titleView.setText(lesson.name);
                holder.topicView.setText(getTopicLabel(lesson.topic));
                if (level == 3) {
                    holder.topicView.setText("Education");
                } else if (level == 4) {
                    holder.topicView.setText("Ask A Teacher");
                } else if (level == 5) {
                    holder.topicView.setText("Everyday Grammar");
                }

                //download
                if (lesson.fileChecked == false) {
                    // Same one-time file check as NewsAdapter, based on the lesson's fileChecked
                    // flag.
                    if (isLessonDownloaded(AppUtils.getFileName(lesson.category), lesson)) {
                        lesson.isDownloaded = true;
                    }

                    lesson.fileChecked = true;
                }

                //set background icon for complete lesson or not
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if (lesson.isDownloaded) {
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }

            return v;
        }
    }
}
