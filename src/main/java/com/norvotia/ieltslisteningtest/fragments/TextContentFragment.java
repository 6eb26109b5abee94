/*
 * Shows HTML text in txtContent from one of two sources chosen by the "file_name" argument. A
 * non-empty name is read as an asset and the refresh button is hidden. An empty name shows the
 * first stored result for the "section" argument's id from AppUtils.appDb, and the refresh button
 * re-reads it on demand. When the fragment is not nested in another fragment and a "title"
 * argument is given, MainActivity's title is set from it. activity comes from onAttach and must be
 * a MainActivity for that title call.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.util.ArrayList;

public class TextContentFragment extends Fragment implements View.OnClickListener {

    private FragmentActivity activity;
    /**
     * Read from the "section" argument. Its id is used only when "file_name" is empty, so only
     * then must it be non-null.
     */
    private ListeningSection section;

    private TextView contentView;
    private Button refreshButton;
    private AdView adView;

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
     * "file_name" must be present, because its length is read without a null check. With an empty
     * name, only the first IndexedText from getResults is shown, and an empty result list shows
     * blank text.
     */
    private void loadContent() {
        String text = "";

        Bundle bundle = getArguments();
        if (bundle.getString("file_name").length() > 0) {
            text =  AppUtils.readAssetFile(activity, bundle.getString("file_name"));

            // Asset text is fixed, so there is nothing to refresh.
            refreshButton.setVisibility(View.GONE);
        } else {
            ArrayList<IndexedText> content = AppUtils.appDb.getResults(section.id);

            if (content.size() > 0) {
                IndexedText txtObj = content.get(0);
                text = txtObj.text;
            } else
                text = "";
        }

        contentView.setText(Html.fromHtml(text));
    }

    @Override
    public void onClick(View view) {

        // Queries the database again and shows the first result. Unlike loadContent, an empty
        // result list leaves the current text in place instead of clearing it.
        if (view.getId() == R.id.btnRefresh) {
            ArrayList<IndexedText> content = AppUtils.appDb.getResults(section.id);

            if (content.size() > 0) {
                IndexedText txtObj = content.get(0);

                contentView.setText(Html.fromHtml(txtObj.text));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_textcontent, container, false);

        // A screen of its own, such as the guidelines, shows its "title"; the exam screens' tabs
        // keep their screen's title.
        if (getArguments().getString("title") != null && getParentFragment() == null)
            ((MainActivity) activity).setActionBarTitle(getArguments().getString("title"));

        // section, contentView and refreshButton are all set before loadContent, which reads each
        // of them.
        section = (ListeningSection) getArguments().getSerializable("section");

        contentView = (TextView) root.findViewById(R.id.txtContent);
        refreshButton = (Button) root.findViewById(R.id.btnRefresh);
        // The fragment handles the click itself, and onClick dispatches on the btnRefresh id.
        refreshButton.setOnClickListener(this);

        loadContent();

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

        // Lets the fragment add the main menu in onCreateOptionsMenu.
        setHasOptionsMenu(true);

    }
}
