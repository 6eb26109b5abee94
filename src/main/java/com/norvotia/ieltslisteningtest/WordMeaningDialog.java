/*
 * Looks up an English word on a remote service and shows its meanings in this dialog as styled
 * HTML. The word comes from the constructor or from the header field: onCreate copies it into the
 * field and looks it up at once if it is not blank, and the search button or Enter/Done copies the
 * trimmed field text back into word before calling lookupWord. lookupWord POSTs the lowercased
 * word through the App request queue and builds one block per meaning, joining in the synonyms and
 * examples that share that meaning's synset id. Plain status text replaces the content for
 * loading, empty input, not found, malformed JSON and network failures.
 */
package com.norvotia.ieltslisteningtest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norvotia.ieltslisteningtest.util.AppUtils;

public class WordMeaningDialog extends Dialog implements View.OnClickListener {

    public Button closeButton;
    /**
     * Current lookup term; it is replaced by the trimmed search text on each search and also used
     * to leave the term itself out of its synonym list.
     */
    private String word;

    private TextView contentView;
    private EditText searchInput;
    private ImageButton searchButton;

    public WordMeaningDialog(Context context, String word) {

        super(context);

        this.word = word;
    }

    /**
     * Maps one-letter part-of-speech codes to labels: " N " becomes "n" and then "noun", and both
     * "s" and "a" give "adj". Any other value comes back trimmed and lowercased but otherwise
     * unchanged. raw must not be null, since trim is called on it first.
     */
    private String normalizePartOfSpeech(String raw) {

        String pos = raw.trim().toLowerCase();

        if (pos.equalsIgnoreCase("n"))
            return "noun";
        else if (pos.equalsIgnoreCase("v"))
            return "verb";
        else if (pos.equalsIgnoreCase("s") || pos.equalsIgnoreCase("a"))
            return "adj";
        else if (pos.equalsIgnoreCase("r"))
            return "adv";

        return pos;

    }

    private void lookupWord() {
        try {
            // Shown at once; the response or error listener later overwrites it.
            contentView.setText("LOADING...");

            String baseURL = AppUtils.englishWordApiUrl;
            StringRequest sr = new StringRequest(
                    Request.Method.POST,
                    baseURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String ret = "";

                            try {

                                JSONObject jObj = new JSONObject(response);

                                // All three arrays must be present; a missing key throws
                                // JSONException and the content shows SERVER ERROR.
                                JSONArray jsonData = jObj.getJSONArray("meanings");

                                JSONArray jsonaSamples = jObj.getJSONArray("samples");
                                JSONArray jsonaSynonyms = jObj.getJSONArray("synonyms");

                                if (jsonData.length() > 0) {

                                    for (int i = 0; i < jsonData.length(); i++) {

                                        JSONObject jsonDataRow = jsonData.getJSONObject(i);
                                        // Each entry's "row" value is itself a JSON string, so it
                                        // is parsed a second time, as are the synonym and sample
                                        // rows below.
                                        JSONObject jsonRecord = new JSONObject(jsonDataRow.getString("row"));

                                        String synsetId = jsonRecord.getString("synsetid").trim();
                                        String sSynonyms = "-<b>Synonyms</b>: ";
                                        String sSamples = "-<b>Examples</b>:<br>";

                                        boolean foundSynonyms = false;
                                        // The whole synonym array is scanned again for every
                                        // meaning, so the work grows as meanings times synonyms.
                                        for (int k = 0; k < jsonaSynonyms.length(); k++) {

                                            JSONObject jsonObjSynonyms = jsonaSynonyms.getJSONObject(k);
                                            JSONObject jsonRecordSynonyms = new JSONObject(jsonObjSynonyms.getString("row"));
                                            // The synonym is the part of sensekey before its first
                                            // '%', with underscores later shown as spaces; for
                                            // "ab_cd%x" it is "ab_cd", displayed as "ab cd".
                                            String curWord = jsonRecordSynonyms.getString("sensekey").substring(0, jsonRecordSynonyms.getString("sensekey").indexOf("%")).trim();

                                            // Keeps only synonyms of this meaning, skipping the
                                            // searched word itself; the comparison ignores case
                                            // and treats underscores as spaces.
                                            if ((jsonRecordSynonyms.getString("synsetid").trim().equalsIgnoreCase(synsetId)) &&
                                                    (!curWord.replace("_", " ").equalsIgnoreCase(word))) {
                                                sSynonyms += curWord.replace("_", " ") + ", ";

                                                foundSynonyms = true;
                                            }
                                        }

                                        // Every synonym is appended with ", ", so the trailing
                                        // space is trimmed and the last comma dropped: ": a, b, "
                                        // becomes ": a, b".
                                        sSynonyms = sSynonyms.trim();
                                        if (sSynonyms.endsWith(","))
                                            sSynonyms = sSynonyms.substring(0, sSynonyms.length() - 1);

                                        boolean foundSamples = false;
                                        for (int j = 0; j < jsonaSamples.length(); j++) {

                                            JSONObject jsonObjSample = jsonaSamples.getJSONObject(j);
                                            JSONObject jsonRecordSample = new JSONObject(jsonObjSample.getString("row"));

                                            if (jsonRecordSample.getString("synsetid").trim().equalsIgnoreCase(synsetId)) {
                                                // Each matching sample is capitalized and placed on
                                                // its own line under the Examples heading.
                                                sSamples += "&nbsp&nbsp;+&nbsp;" + AppUtils.capitalize(jsonRecordSample.getString("sample")) + "<br>";

                                                foundSamples = true;
                                            }
                                        }

                                        // Each meaning gets a bullet with its part of speech and
                                        // then its definition. Synonyms and examples are added
                                        // only if found, and when there are no examples a blank
                                        // line still separates it from the next meaning.
                                        ret += "<b><font color='Blue'> &bull; "+
                                                normalizePartOfSpeech(jsonRecord.getString("pos")) +
                                                "</font></b><br>";

                                        ret += "-" + jsonRecord.getString("definition") + "<br>";

                                        if (foundSynonyms)
                                            ret += "<font color='#ad4427'>" + sSynonyms + "</font><br>";

                                        if (foundSamples)
                                            ret += "<font color='#157315'>" + sSamples + "</font><br>";
                                        else
                                            ret += "<br>";
                                    }

                                } else {
                                    // Reached when the meanings array is empty, even if the other
                                    // two arrays hold data.
                                    ret += "&nbsp;<b>NOT FOUND</b>";
                                }

                                // Html.fromHtml turns the bold, font-color and line-break tags
                                // into styled text.
                                contentView.setText(Html.fromHtml(ret));


                            }
                            catch (JSONException e) {
                                contentView.setText("SERVER ERROR");

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Called by Volley for connection failures, timeouts and error HTTP
                            // status codes.
                            contentView.setText("Network Error");

                        }
                    }
            ) {
                // Volley calls this to build the POST form body, which sends the word trimmed and
                // lowercased as the single parameter "w".
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("w", word.trim().toLowerCase());

                    return params;
                }
            };

            // The "get_definition" tag groups these requests in the shared App queue.
            App.getInstance().addToRequestQueue(sr, "get_definition");
        } catch (Exception e) {
            // Catches failures thrown while the request is being built or enqueued, not those
            // raised later inside the listeners.
            contentView.setText("Network Error");
        }


    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cmdClose:
                dismiss();

                break;

            case R.id.imgSearch:

                // The field text replaces word, so this lookup and its synonym filter use the new
                // term.
                word = searchInput.getText().toString().trim();

                if (word.length() > 0) {
                    lookupWord();
                } else {
                    contentView.setText("EMPTY");
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, so this call precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wordmeaning);

        contentView = (TextView) findViewById(R.id.txtContent);
        searchInput = (EditText) findViewById(R.id.txtHeader);
        searchButton = (ImageButton) findViewById(R.id.imgSearch);

        searchInput.setText(word);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Reacts to an Enter key event or the keyboard's Done action; returning false
                // leaves the widget's default handling of the action in place.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    word = searchInput.getText().toString().trim();

                    if (word.length() > 0) {
                        lookupWord();
                    } else {
                        contentView.setText("EMPTY");
                    }

                }

                return false;
            }
        });

        closeButton = (Button) findViewById(R.id.cmdClose);
        closeButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Opening the dialog with a blank word shows the empty form and waits for the user to
        // search.
        if (word.trim().length() > 0) {
            lookupWord();
        }
    }
}
