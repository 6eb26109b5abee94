/*
 * Shows a listening script as formatted text. loadScript reads the asset "data/tests/script_" plus
 * the "file_name" argument, drops blank lines and gives each speaker label before a colon a bold
 * colored tag. It then joins the lines with double breaks and renders the result through
 * Html.fromHtml into txtContent. onCreateView finds the text view, loads the script and then adds
 * an ad banner; activity must be set by onAttach first, because both use it.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

public class TapescriptFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; used to read the asset and to create the ad view.
     */
    private FragmentActivity activity;
    private AdView adView;
    private TextView scriptView;

    /**
     * Builds a smart banner, adds it to adViewContainer and requests an ad. The listener hides the
     * banner on failure and shows it once loaded. Any exception or missing ads class is caught and
     * the banner is hidden if it was created.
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
     * Indexes 0 to 6 each return a distinct color. Any other index, negative ones included,
     * returns the same color as index 5.
     */
    private String colorForIndex(int index) {
        if (index == 0) {
            return "#4B95FE";
        } else if (index == 1) {
            return "#25B63D";
        } else if (index == 2) {
            return "#C98F28";
        } else if (index == 3) {
            return "#D94712";
        } else if (index == 4) {
            return "#CA39D1";
        } else if (index == 5) {
            return "#7E58DE";
        } else if (index == 6) {
            return "#DB6A93";
        }

        return  "#7E58DE";
    }

    /**
     * Speakers are colored in order of first appearance and keep that color for the whole script.
     * For example, "Man: Hello" as the first speaker line becomes "<b><font
     * color='…'>Man</font></b>: Hello<br><br>", with index 0's color. A label is the text before
     * the first colon, matched exactly and case-sensitively, so "Man" and "man" get separate
     * colors. An eighth distinct speaker and any after it fall back to the default color.
     */
    private void loadScript() {
        Map<String, String> speakers = new HashMap<String, String>();
        int speakerIndex = 0;
        String scriptData = "";

        Bundle bundle = getArguments();
        String scriptContent = AppUtils.readAssetFile(activity,  "data/tests/script_" + bundle.getString("file_name"));

        String[] lines = scriptContent.split("\n");

        for (String text: lines) {
            if (text.trim().length() > 0) {
                // A colon at position 0 or no colon at all leaves the line uncolored, because the
                // label would be empty or missing.
                if (text.indexOf(":") > 0) {
                    if (!(speakers.containsKey(text.substring(0, text.indexOf(":"))))){
                        speakers.put(text.substring(0, text.indexOf(":")), colorForIndex(speakerIndex));
                        speakerIndex += 1;
                    }

                    text = ("<b><font color='@color@'>" + text.substring(0, text.indexOf(":")) +
                            "</font></b>").replace("@color@", speakers.get(text.substring(0, text.indexOf(":"))))
                            + text.substring(text.indexOf(":"));
                }

                // Every non-blank line, labelled or not, is followed by two line breaks.
                scriptData += text + "<br><br>";
            }
        }

        scriptView.setText(Html.fromHtml(scriptData));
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
        View root = inflater.inflate(R.layout.fragment_tapescript, container, false);

        scriptView = (TextView) root.findViewById(R.id.txtContent);

        // scriptView must be assigned before this call, because loadScript writes to it.
        loadScript();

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
