/*
 * Shows one listening-test section in a three-tab ViewFlipper holding a question sheet built from
 * a text asset, the tapescript and the last saved result. loadQuestions turns the asset's lines
 * into views inside flowContainer, and validateAnswers, gradeAnswers and revealSolutions later
 * walk those same children in layout order, reading answers from view tags, QuestionGroup tags and
 * LinkSpan labels. questionTotal is summed by loadQuestions and parseBlanks, and the submitted
 * flag lets submission happen once and solutions only afterwards. The section's MP3 is downloaded
 * through DownloadManager or streamed, and a single MediaPlayer plays it while a Handler moves the
 * seek bar.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.AnswerRange;
import com.norvotia.ieltslisteningtest.model.IndexedText;
import com.norvotia.ieltslisteningtest.model.LinkSpan;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Also the click listener for the tab selectors and the refresh, download, play, submit and
 * solution buttons; onClick dispatches on the view id.
 */
public class ListeningDetailFragment extends Fragment implements View.OnClickListener {
	private ImageButton downloadButton;
	private ImageButton	playButton;
	private TextView progressText;
	private SeekBar seekBar;
	private Button solutionButton;

	/**
	 * Last percentage computed by the download polling thread; the runnable posted to the UI
	 * thread reads the field, so it may already hold a newer value when shown.
	 */
	private int downloadPercent;
	private String audioUrl;
	private String audioFileName;
	private DownloadManager downloadManager;
	/**
	 * Id of the most recent enqueued download; the polling thread and DownloadReceiver both query
	 * by it. Until startDownload enqueues one, it keeps the default 0.
	 */
	private long downloadId;
	private DownloadReceiver downloadReceiver;

	private FlowLayout flowContainer;
	private TextView scoreText;

	private TextView tapescriptText;
	private TextView resultText;
	private Button refreshButton;

	private RelativeLayout waitingLayout;
	private TextView waitingText;

	private ViewFlipper viewFlipper;
	/**
	 * Index 0 to 2 of the shown tab; showTab compares it with the requested index to choose
	 * showNext or showPrevious, so it must always match the flipper's displayed child.
	 */
	private int currentTab;
	private RelativeLayout tab1Selector, tab2Selector, tab3Selector;
	private TextView tab1Line, tab2Line, tab3Line;

	/**
	 * Number of gradable answers: one per options: group, maxChoices per checks: group and one per
	 * blank counted by parseBlanks. It is shown as the score's denominator.
	 */
	private int questionTotal;

	private AdView adView;
	/**
	 * Set by the ad listener; showTab shows the banner on tabs 1 and 2 only while this is true.
	 */
	private boolean adLoaded = false;

	private ListeningSection section;
	private Menu optionsMenu;
	/**
	 * False until submitQuiz grades the sheet; after that the submit button only reports that the
	 * exam was sent, and the solution button works only when it is true.
	 */
	private boolean submitted = false;
	/**
	 * Holds the builder returned by the latest parseBlanks call; each call replaces it with a new
	 * one.
	 */
	private SpannableStringBuilder spannedText = null;

	private boolean isFavorite = false;

	private MediaPlayer mediaPlayer;
	/**
	 * Positions in milliseconds as returned by MediaPlayer; duration becomes the seek bar's
	 * maximum.
	 */
	private double playPosition = 0;
	private double duration = 0;
	private Handler handler = new Handler();
	/**
	 * 0 until startPlayback sets the seek bar's maximum and listener, then 1 so later starts skip
	 * that setup.
	 */
	private int seekInitialized = 0;
	/**
	 * Flipped on each play-button tap; starting as true makes the first tap play.
	 */
	private boolean paused = true;
	/**
	 * Set just before setDataSource is called; playbackFailed clears it after resetting the
	 * player.
	 */
	private boolean prepared = false;

	/**
	 * Host activity captured in onAttach; package-visible because BlankSpan builds its dialog from
	 * it.
	 */
	FragmentActivity activity;

	/**
	 * HTML summary of the last grading, rebuilt from empty by gradeAnswers and stored per section
	 * by submitQuiz.
	 */
	private String resultHtml = "";
	/**
	 * Colours for ticked checkbox options in resultHtml; appendResult writes the same two values
	 * as literals for right and wrong answers.
	 */
	private String correctColor = "#1EA11B";
	private String wrongColor = "#C8152C";

	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override public void onAttach(Context context) {
		super.onAttach(context);

		// Later code uses this field as its Context, so the host must be a FragmentActivity;
		// onCreateView also casts it to MainActivity to set the title.
		this.activity = (FragmentActivity)context;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the options menu would not be built, and onCreateOptionsMenu is where
		// optionsMenu is captured for the bookmark icon.
		setHasOptionsMenu(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_listening_detail, container, false);

		// The arguments must hold a Serializable ListeningSection under the key section; its
		// fileName selects the question, tapescript and audio files.
		section = (ListeningSection) getArguments().getSerializable("section");
		((MainActivity)this.activity).setActionBarTitle(section.title.toUpperCase()+" - "+section.subtitle);

		viewFlipper = (ViewFlipper)fragmentView.findViewById(R.id.viewflipper);

		tab1Selector = (RelativeLayout) fragmentView.findViewById(R.id.relTab1Selector);
		tab2Selector = (RelativeLayout) fragmentView.findViewById(R.id.relTab2Selector);
		tab3Selector = (RelativeLayout) fragmentView.findViewById(R.id.relTab3Selector);

		tab1Line = (TextView)fragmentView.findViewById(R.id.txtTab1Line);
		tab2Line = (TextView)fragmentView.findViewById(R.id.txtTab2Line);
		tab3Line = (TextView)fragmentView.findViewById(R.id.txtTab3Line);

		waitingLayout = (RelativeLayout) fragmentView.findViewById(R.id.relWaiting);
		waitingText = (TextView) fragmentView.findViewById(R.id.textWaiting);

		tab1Selector.setOnClickListener(this);
		tab2Selector.setOnClickListener(this);
		tab3Selector.setOnClickListener(this);

		tapescriptText = (TextView) fragmentView.findViewById(R.id.txtTapescript);
		resultText = (TextView) fragmentView.findViewById(R.id.txtResult);
		refreshButton = (Button) fragmentView.findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(this);

		// Must come before loadResult and saveLastExam below, which both go through
		// AppUtils.appDb.
		AppUtils.initAppDb(this.activity);

		downloadButton = (ImageButton)fragmentView.findViewById(R.id.download_btn);
		playButton = (ImageButton)fragmentView.findViewById(R.id.play_btn);
		// flowContainer and scoreText must be found before loadQuestions, which fills the first
		// and resets the second.
		flowContainer = (FlowLayout)fragmentView.findViewById(R.id.flowContainer);
		scoreText = (TextView)fragmentView.findViewById(R.id.txtScore);
		scoreText.setText("");

		seekBar = (SeekBar)fragmentView.findViewById(R.id.seekBar1);
		progressText = (TextView)fragmentView.findViewById(R.id.txtProgress);
		progressText.setVisibility(View.GONE);

		// One player per created view; onDestroyView stops and releases it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(false);

		loadQuestions();

		// The tapescript sits beside the questions, under the same file name with a script_
		// prefix.
		String tapescript = AppUtils.readAssetFile(this.activity, "data/tests/script_"+section.fileName);
		tapescriptText.setText(tapescript);

		// Shows the result saved by an earlier submission of this section, if there is one.
		loadResult();

		fragmentView.findViewById(R.id.submit_btn).setOnClickListener(this);
		solutionButton = (Button)fragmentView.findViewById(R.id.solution_btn);
		solutionButton.setOnClickListener(this);

		downloadButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		audioUrl = AppUtils.listeningBaseUrl;
		// The audio takes the question file's name with .mp3 in place of .txt, so s1.txt gives
		// s1.mp3; audioFileName is also the name matched against running downloads and the local
		// file.
		audioFileName = section.fileName.replace(".txt", ".mp3");
		audioUrl += audioFileName;

		// broadcast receiver for download manager
		downloadManager = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		downloadReceiver = new DownloadReceiver();
		// Registered each time the view is created; the matching unregisterReceiver call is in
		// onDestroyView().
		this.activity.registerReceiver(downloadReceiver, filter);

		// Records this section through AppUtils.appDb each time its view is created.
		AppUtils.appDb.saveLastExam(section, 0);

		setupAdView(fragmentView);

		// Runs after setupAdView because showTab changes adView's visibility; with currentTab
		// still 0 it flips nothing.
		showTab(0);

		return fragmentView;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_detail, menu);
		// Kept so setFavorite and updateFavoriteIcon can change item 0's icon later.
		optionsMenu = menu;
		updateFavoriteIcon();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_bookmark) {
			if (isFavorite) setFavorite(false);
			else setFavorite(true);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override public void onPause() {
		super.onPause();

		// Stops seek-bar updates while the fragment is paused; only a later startPlayback posts
		// them again.
		handler.removeCallbacks(progressUpdater);
	}

	@Override public void onDestroyView() {
		super.onDestroyView();

		seekBar =null;
		// Releasing the player and nulling the field also ends progressUpdater, which reschedules
		// itself only while mediaPlayer is not null.
		if(mediaPlayer!=null) {
			if(mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		this.activity.unregisterReceiver(downloadReceiver);
	}
	// ///////////////////////////////////////////////////////////////////////////////////////

	private void loadQuestions() {
		// Each asset line is one instruction. Prefixed lines (chk:, chkx:, checks:, table:, tr:,
		// image:, options:, opt:, optx: and their end markers) are tested first; then any line
		// with both braces becomes text with blanks, <br> a spacer, and a line with neither brace
		// plain HTML text. Lines starting with // are skipped, and a line with only one brace
		// matches no branch and is dropped.
		String filename = "data/tests/"+section.fileName;
		String answers = AppUtils.readAssetFile(this.activity, filename);
		String lines[] = answers.split("\n");

		// Open-block state carried from line to line: tbl, rg and questionGroup receive the lines
		// inside their blocks, and the two question views remember the latest checks_q: and
		// options_q: text for the next group.
		TableLayout tbl = null;
		RadioGroup rg = null;
		TextView optionQuestionView = null, checkQuestionView = null;
		QuestionGroup questionGroup = null;
		flowContainer.setGravity(Gravity.CENTER_VERTICAL);

		// Reset so that the count and flags describe only the sheet being built now.
		questionTotal = 0;
		scoreText.setText("");
		submitted = false;

		// One weight per column from the last table: line; cell i of a row uses weight i, so a row
		// needs no more cells than there are weights.
		float[] tableColumnWeights = null;

		for (String line : lines) {
			if (line.startsWith("//"))
				continue;

			// chkx: marks a right option with tag 1 and chk: a wrong one with 0; both must come
			// after a checks: line, because questionGroup starts as null.
			if (line.startsWith("chkx:")) {
				CheckBox chk = new CheckBox(this.activity);
				chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				chk.setText(Html.fromHtml(line.substring(5)));
				chk.setTag(R.string.key_value1, 1);
				chk.setTag(R.string.key_value2, line.substring(5));

				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				params.setNewLine(true);
				flowContainer.addView(chk, params);
				questionGroup.checkBoxes.add(chk);
			}
			else if (line.startsWith("chk:")) {
				CheckBox chk = new CheckBox(this.activity);
				chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				chk.setText(Html.fromHtml(line.substring(4)));
				chk.setTag(R.string.key_value1, 0);
				chk.setTag(R.string.key_value2, line.substring(4));

				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				params.setNewLine(true);
				flowContainer.addView(chk, params);
				questionGroup.checkBoxes.add(chk);
			}
			else if (line.startsWith("checks:")) {
				questionGroup = new QuestionGroup();
				// For example checks: 21-22|2 gives label 21-22 and maxChoices 2, adding 2 to
				// questionTotal. resultView takes the latest checks_q: view, so that line must
				// come first.
				questionGroup.label = line.substring(7).trim().split("\\|")[0];
				questionGroup.maxChoices = Integer.parseInt(line.substring(7).trim().split("\\|")[1]);
				questionGroup.checkBoxes = new ArrayList<CheckBox>();
				questionGroup.resultView = checkQuestionView;
				questionTotal += questionGroup.maxChoices;
			}
			else if (line.startsWith("checks_end")) {
				// A zero-size View tagged with the group marks where the group ends;
				// validateAnswers, gradeAnswers and revealSolutions find the group only through
				// this tag.
				View v = new View(this.activity);
				v.setTag(questionGroup);
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(0, 0);
				flowContainer.addView(v, params);
			}
			else if (line.startsWith("table:")) {
				tbl = new TableLayout(this.activity);
				tbl.setBackgroundColor(Color.rgb(224, 233, 232));
				// For example table:0.3|0.7 gives two columns sharing the row width 30 to 70.
				String[] colWeights = line.substring(6).split("\\|");
				tableColumnWeights = new float[colWeights.length];
				for (int i=0; i<colWeights.length; i++)
					tableColumnWeights[i] = Float.valueOf(colWeights[i]);
			}
			else if (line.startsWith("tr:")) {
				String s = line.substring(3);
				// A tr: line starting with five dashes draws a 1dp rule with 5dp above and below
				// instead of a row.
				if (s.startsWith("-----")) {
					View v = new View(this.activity);
					TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1, this.activity));
					tlp.setMargins(0, AppUtils.dpToPx(5, this.activity), 0, AppUtils.dpToPx(5, this.activity));
					v.setBackgroundColor(Color.rgb(204, 212, 212));
					tbl.addView(v, tlp);
				}
				else {
					TableRow tr = new TableRow(this.activity);
					tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					// With weightSum 1, zero width and one weight per cell, each column's width is
					// its weight's share of the row.
					tr.setWeightSum(1);
					String[] tds = s.split("\\|");
					int td_counter = 0;
					for (String td : tds) {
						TextView txt = null;
						TableRow.LayoutParams params = null;
						// Cells with braces get clickable blanks, the same as whole brace lines
						// further down.
						if (td.contains("{") && td.contains("}")) {
							txt = new TextView(this.activity);
							txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							txt.setTextColor(Color.BLACK);
							txt.setHighlightColor(Color.TRANSPARENT);
							txt.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
							txt.setPadding(0, 0, AppUtils.dpToPx(3, this.activity), 0);
							setLinkedText(txt, td);
							params = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, tableColumnWeights[td_counter]);
						}
						else {
							txt = new TextView(this.activity);
							txt.setText(Html.fromHtml(td));
							txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							// Black is applied only when the HTML sets no font colour of its own.
							if (!td.contains("<font color="))
								txt.setTextColor(Color.BLACK);
							params = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, tableColumnWeights[td_counter]);
						}
						txt.setLayoutParams(params);
						tr.addView(txt);
						td_counter++;
					}
					tbl.addView(tr);
				}
			}
			else if (line.startsWith("table_end")) {
				// The table is placed in the layout only here, after all its rows were added.
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				params.setNewLine(true);
				flowContainer.addView(tbl, params);
			} 		
			else if (line.startsWith("image:")) {
				// image:name|ratio loads a drawable by resource name and sizes it to the screen
				// width less 20dp, with height equal to width divided by ratio; 1020px wide at
				// ratio 1.5 gives 680px high.
				String imagePath = line.substring(6).split("\\|")[0].trim();
				float ratio = Float.parseFloat(line.substring(6).split("\\|")[1].trim());

				int resId = this.activity.getResources().getIdentifier(imagePath, "drawable", this.activity.getPackageName());
				ImageView imgV = new ImageView(this.activity);
				imgV.setBackgroundResource(resId);
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				params.setNewLine(true);
				params.width = this.getScreenWidth()-AppUtils.dpToPx(20, this.activity);
				params.height = (int)(params.width/ratio);
				flowContainer.addView(imgV, params);
			}
			else if (line.startsWith("options:")) {
				// options: opens a radio group tagged with its question number and the latest
				// options_q: view; the group is placed only at options_end, after its opt: and
				// optx: buttons.
				rg = new RadioGroup(this.activity);
				rg.setOrientation(RadioGroup.VERTICAL);
				rg.setTag(R.string.question_number, line.substring(8).trim());
				rg.setTag(R.string.options_question_view, optionQuestionView);
				// the group is added to the layout at "options_end"
				questionTotal += 1;
			}
			else if (line.startsWith("options_end")) {
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				params.setNewLine(true);
				flowContainer.addView(rg, params);
			}
			else if (line.startsWith("opt:")) {
				String s = line.substring(4);
				// opt: text is plain, not HTML; tag 0 marks a wrong option and optx: below uses 1
				// for the right one. Both need an open options: group.
				RadioButton radioButton = new RadioButton(this.activity);
				radioButton.setText(s);
				radioButton.setTag(0);
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rg.addView(radioButton, params);
			}
			else if (line.startsWith("optx:")) {
				String s = line.substring(5);
				RadioButton radioButton = new RadioButton(this.activity);
				radioButton.setText(s);
				radioButton.setTag(1);
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rg.addView(radioButton, params);

			}
			else if (line.contains("{") && line.contains("}")) {
				TextView txt = new TextView(this.activity);
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				params.setNewLine(true);
				params.setMargins(8, 8, 8, 8);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				txt.setTextColor(Color.BLACK);
				txt.setHighlightColor(Color.TRANSPARENT);
				txt.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
				txt.setPadding(0, 0, AppUtils.dpToPx(3, this.activity), 0);
				setLinkedText(txt, line);
				flowContainer.addView(txt, params);
			}
			else if (line.equalsIgnoreCase("<br>")) {
				// <br>, matched without regard to case, adds an empty full-width row 10dp high.
				View v = new View(this.activity);
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(10, this.activity));
				params.setNewLine(true);
				flowContainer.addView(v, params);
			}
			else if (!line.contains("{") && !line.contains("}")) {
				TextView txt = new TextView(this.activity);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				if (!line.contains("<font color="))
					txt.setTextColor(Color.BLACK);

				FlowLayout.LayoutParams params = null;
				if (line.startsWith("checks_q:")) {
					params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
					// The raw HTML is kept in the tag so grading can redraw the text as tag plus
					// MISSING, WRONG or CORRECT, without suffixes piling up on repeated checks.
					txt.setTag(line.substring(9));
					txt.setText(Html.fromHtml(line.substring(9)));
					checkQuestionView = txt;
				}
				else if (line.startsWith("options_q:")) {
					params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
					txt.setTag(line.substring(10));
					txt.setText(Html.fromHtml(line.substring(10)));
					optionQuestionView = txt;
				}
				else {
					if (line.startsWith("center:")) {
						params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
						txt.setGravity(Gravity.CENTER_HORIZONTAL);
						// indexOf finds the prefix at 0 here, so the HTML starts right after its 7
						// characters.
						txt.setText(Html.fromHtml(line.substring(line.indexOf("center:")+7)));
					}
					else {
						params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
						txt.setText(Html.fromHtml(line));
					}
				}
				params.setNewLine(true);
				flowContainer.addView(txt, params);
			}
		}

		// The total includes the blanks counted by parseBlanks during this pass.
		scoreText.setText(String.valueOf(questionTotal)+" Questions");
	}

	/**
	 * Grades the answers, blocks resubmission and saves resultHtml for this section. The results
	 * tab reads it back through loadResult or the refresh button.
	 */
	private void submitQuiz() {
		// gradeAnswers both scores and recolours the views, and rebuilds resultHtml from empty.
		int score = gradeAnswers();
		if (score<0) return;

		submitted = true;
		// For example 27 right answers out of 40 questions shows Result: 27/40.
		scoreText.setText("Result: "+String.valueOf(score)+"/"+String.valueOf(questionTotal));

		AppUtils.appDb.saveResult(section.id, resultHtml);
	}

	private int gradeAnswers() {
		// Starts from empty so resultHtml reflects only this grading; entries are appended in the
		// order the views appear.
		resultHtml = "";
		int score = 0;
		String qno = "";
		// Walks flowContainer's children in layout order, scoring and colouring each line blank,
		// checkbox group, radio group and table blank.
		for(int y=0; y<flowContainer.getChildCount(); y++) {
			View v = flowContainer.getChildAt(y);
			if (v instanceof TextView) {
				TextView tv = (TextView)v;
				if (tv.getText() instanceof Spannable) {
					// These texts were set with BufferType.SPANNABLE, which this cast relies on.
					SpannableString ss = (SpannableString)tv.getText();
					LinkSpan[] spans = ss.getSpans(0, ss.length(), LinkSpan.class);
					for (LinkSpan span : spans) {
						// matchesAnswer accepts any of the slash-separated answers, ignoring case
						// and outer spaces; right blanks turn green and wrong ones red, and each
						// is added to resultHtml with the entered label.
						if (matchesAnswer(span.label, span.owner.answer)) {
							score++;
							span.linkColor = Color.rgb(14, 153, 28);
							qno = span.questionNumber;
							appendResult(0, qno, span.label);
						}
						else {
							span.linkColor = Color.RED;
							qno = span.questionNumber;
							appendResult(1, qno, span.label);
					}
				}
				// Setting a fresh copy makes the view redraw its spans after their linkColor
				// changed.
				tv.setText(new SpannableStringBuilder(ss), TextView.BufferType.SPANNABLE);
			}
		}
			else if (v instanceof View && v.getTag() instanceof QuestionGroup) {
				if (v.getTag() instanceof QuestionGroup) {
					QuestionGroup qGroup = (QuestionGroup)v.getTag();
					int count = 0;
					for (CheckBox chk : qGroup.checkBoxes)
						if (chk.isChecked())
							count++;
					// A tick count other than maxChoices marks the group's question and breaks out
					// of the whole view loop, so views after this group are not graded.
					if (count<qGroup.maxChoices) {
						qGroup.resultView.setText(Html.fromHtml(qGroup.resultView.getTag().toString()+"<b><font color='#D4981B'>MISSING</font></b>"));
						break;
					}
					else if (count>qGroup.maxChoices) {
						qGroup.resultView.setText(Html.fromHtml(qGroup.resultView.getTag().toString()+" <b><font color='#D40B13'>WRONG</font></b>"));
						break;
					}
					else {
						//Feedback:
						resultHtml += "<b>Question "+qGroup.label+"</b>:<br>";
						// With exactly maxChoices ticks, each ticked box tagged 1 scores a point;
						// every ticked box gets a right or wrong mark and a coloured line under
						// the group's heading in resultHtml.
						for (CheckBox chk : qGroup.checkBoxes) {
							if (chk.isChecked()) {
								if (chk.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
									score++;
									chk.setText(Html.fromHtml("<b>"+chk.getText().toString()+"</b>&nbsp;<font color='#328D42'><b>&#10003;</b></font>"));
									resultHtml += " - <font color='"+correctColor+"'>"+chk.getText().toString()+"</font><br>";
								}
								else {
									chk.setText(Html.fromHtml("<b>"+chk.getText().toString()+"</b>&nbsp;<font color='#C20E10'><b>&#10007;</b></font>"));
									resultHtml += " - <font color='"+wrongColor+"'>"+chk.getText().toString()+"</font><br>";
								}
							}
						}
					}
				}
			}
			else if (v instanceof EditText) {
				EditText txtBox = (EditText)v;
				qno = txtBox.getTag(R.string.question_number).toString().replace("{","");
				String answer = txtBox.getTag(R.string.question_solution).toString().replace("}","");
				String value = txtBox.getText().toString();
				if (value.trim().length()<=0) {
					txtBox.setBackgroundResource(R.drawable.missing_textview);
					break;
				}
				else {
					if (answer.trim().equalsIgnoreCase(value.trim())) {
						score++;
						txtBox.setBackgroundResource(R.drawable.correct_textview);
					}
					else {
						txtBox.setBackgroundResource(R.drawable.wrong_textview);
					}
				}
			}
			else if (v instanceof RadioGroup) {
				RadioGroup rg = (RadioGroup)v;
				qno = v.getTag(R.string.question_number).toString();
				TextView optionQuestionView = (TextView) v.getTag(R.string.options_question_view);
				// With nothing checked the checked id is -1, so findViewById returns null for an
				// unanswered group.
				RadioButton rb = (RadioButton)rg.findViewById(rg.getCheckedRadioButtonId());
				// An unanswered group is marked MISSING, recorded in amber and ends the whole view
				// loop.
				if (rb==null) {
					optionQuestionView.setText(Html.fromHtml(optionQuestionView.getTag().toString()+" <b><font color='#D4981B'>MISSING</font></b>"));
					appendResult(2, qno, "MISSING");
					break;
				}
				else {
					// Buttons tagged 1 come from optx: lines.
					if (rb.getTag().toString().equalsIgnoreCase("1")) {
						score++;
						optionQuestionView.setText(Html.fromHtml(optionQuestionView.getTag().toString()+" <b><font color='#10D43E'>CORRECT</font></b>"));
						appendResult(0, qno, rb.getText().toString());
					}
					else {
						optionQuestionView.setText(Html.fromHtml(optionQuestionView.getTag().toString()+" <b><font color='#D40B13'>WRONG</font></b>"));
						appendResult(1, qno, rb.getText().toString());
					}
				}
			}
			else if (v instanceof TableLayout) {
				// Blanks in table cells are graded like line blanks, but a wrong blank with an
				// empty label stops only that cell's span loop and adds nothing to resultHtml.
				TableLayout tbl = (TableLayout)v;
				for(int r=0; r<tbl.getChildCount(); r++) {
					View vr = tbl.getChildAt(r);
						if (vr instanceof TableRow) {
							TableRow row = (TableRow)vr;
							for(int c=0; c<row.getChildCount(); c++) {
							View vc = row.getChildAt(c);
								if (vc instanceof TextView) {
									TextView tv = (TextView) vc;
									if (tv.getText() instanceof Spannable) {
										SpannableString ss = (SpannableString)tv.getText();
										LinkSpan[] spans = ss.getSpans(0, ss.length(), LinkSpan.class);
										for (LinkSpan span : spans) {
											if (matchesAnswer(span.label, span.owner.answer)) {
												score++;
												span.linkColor = Color.rgb(14, 153, 28);
												qno = span.questionNumber;
												appendResult(0, qno, span.label);
										}
											else {
												span.linkColor = Color.RED;
												if (span.label.trim().length()>0) {
													qno = span.questionNumber;
													appendResult(1, qno, span.label);
										}
												else
													break;
									}
								}
								tv.setText(new SpannableStringBuilder(ss), TextView.BufferType.SPANNABLE);
							}
						}
					}
				}
			}
		}
		}

		// One point per right blank, right radio group and right ticked box in a group with the
		// exact number of ticks.
		return score;
	}

	private void appendResult(int resultType, String qno, String label) {
		// resultType 0 writes the label in green, 1 in red and any other value in amber; for
		// example (1, 7, river) adds a bold Question 7 heading, river in red and a <br>.
		if (resultType==0)
			resultHtml += "<b>Question "+qno+"</b>: <font color='#1EA11B'>"+label+"</font><br>";
		else if (resultType==1)
			resultHtml += "<b>Question "+qno+"</b>: <font color='#C8152C'>"+label+"</font><br>";
		else
			resultHtml += "<b>Question "+qno+"</b>: <font color='#C58728'>"+label+"</font><br>";
	}

	private boolean validateAnswers() {
		// number of the first unanswered question, or "~" when a group has too many answers
		String qno = "";
		// Stops at the first problem in layout order and marks it on screen, so only one question
		// is reported per tap of submit.
		for(int x=0; x<flowContainer.getChildCount(); x++) {
			View v = flowContainer.getChildAt(x);
			if (v instanceof View && v.getTag() instanceof QuestionGroup) {
				if (v.getTag() instanceof QuestionGroup) {
					QuestionGroup qGroup = (QuestionGroup)v.getTag();
					int count = 0;
					for (CheckBox chk : qGroup.checkBoxes)
						if (chk.isChecked())
							count++;
					// Too few ticks marks MISSING and reports the group label; too many shows its
					// own alert and sets ~ so the generic alert below is skipped.
					if (count<qGroup.maxChoices) {
						qno = qGroup.label;
						qGroup.resultView.setText(Html.fromHtml(qGroup.resultView.getTag().toString()+"<b><font color='#D4981B'>MISSING</font></b>"));
						break;
					}
					else if (count>qGroup.maxChoices) {
						AppUtils.showAlert(this.activity, "Question "+qGroup.label+": MAX answers number is "+String.valueOf(qGroup.maxChoices));
						qGroup.resultView.setText(Html.fromHtml(qGroup.resultView.getTag().toString()+" <b><font color='#D40B13'>WRONG</font></b>"));
						qno = "~";
						break;
					}
				}
			}
			else if (v instanceof TextView) {
				TextView tv = (TextView)v;
				if (tv.getText() instanceof Spannable) {
					SpannableString ss = (SpannableString)tv.getText();
					LinkSpan[] spans = ss.getSpans(0, ss.length(), LinkSpan.class);
					for (LinkSpan span : spans) {
						// Only an empty label counts as unanswered; a wrong but filled-in blank
						// passes here and is judged later by gradeAnswers.
						if (!span.label.trim().equalsIgnoreCase(span.owner.answer)) {
							if (span.label.trim().length()<=0) {
								span.linkColor = Color.RED;
								qno = span.questionNumber;
								break;
							}
				}
					}
					tv.setText(new SpannableStringBuilder(ss), TextView.BufferType.SPANNABLE);
					// Once an empty blank has been found, no further views are checked.
					if (qno.length()>0) break;
				}
			}
			else if (v instanceof EditText) {
				EditText txtBox = (EditText)v;
				String number = txtBox.getTag(R.string.question_number).toString().replace("{","");
				String value = txtBox.getText().toString();
				if (value.trim().length()<=0) {
					qno = number;
					txtBox.setBackgroundResource(R.drawable.missing_textview);
					break;
				}
			}
			else if (v instanceof RadioGroup) {
				RadioGroup rg = (RadioGroup)v;
				String number = v.getTag(R.string.question_number).toString();
				TextView optionQuestionView = (TextView) v.getTag(R.string.options_question_view);
				RadioButton rb = (RadioButton)rg.findViewById(rg.getCheckedRadioButtonId());
				if (rb==null) {
					qno = number;
					optionQuestionView.setText(Html.fromHtml(optionQuestionView.getTag().toString()+" <b><font color='#D4981B'>MISSING</font></b>"));
					break;
				}
			}
			else if (v instanceof TableLayout) {
				TableLayout tbl = (TableLayout)v;
				for(int r=0; r<tbl.getChildCount(); r++) {
					View vr = tbl.getChildAt(r);
					if (vr instanceof TableRow) {
						TableRow row = (TableRow)vr;
						for(int c=0; c<row.getChildCount(); c++) {
							View vc = row.getChildAt(c);
							if (vc instanceof TextView) {
								TextView tv = (TextView) vc;
								if (tv.getText() instanceof Spannable) {
									SpannableString ss = (SpannableString)tv.getText();
									LinkSpan[] spans = ss.getSpans(0, ss.length(), LinkSpan.class);
									for (LinkSpan span : spans) {
										// An empty blank in a table returns at once with its own
										// alert instead of going through qno.
										if (!span.label.trim().equalsIgnoreCase(span.owner.answer) && span.label.trim().length()<=0) {
											AppUtils.showAlert(this.activity, "Please answer question "+span.questionNumber);
											return false;
									}
								}
								tv.setText(new SpannableStringBuilder(ss), TextView.BufferType.SPANNABLE);
							}
						}
					}
				}
			}
		}
		}

		// ~ means the too-many alert was already shown.
		if (qno.equalsIgnoreCase("~"))
			return false;

		if (qno != "") {
			AppUtils.showAlert(this.activity, "Please answer question "+qno+".");
			return false;
		}

		// No empty blank, short checkbox group or unanswered radio group was found.
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////

	private void setLinkedText(TextView txtView, String html) {
		// LinkMovementMethod passes taps on the text to the BlankSpan under the finger, which
		// opens the answer dialog.
		txtView.setMovementMethod(LinkMovementMethod.getInstance());
        txtView.setText(this.parseBlanks(html), TextView.BufferType.SPANNABLE);
	}

	private boolean matchesAnswer(String userAns, String correctAns) {
		// Both sides are trimmed and compared ignoring case. A key with / lists alternatives: car
		// park/carpark accepts Carpark or car park and nothing else.
		userAns = userAns.trim();
		correctAns = correctAns.trim();
		if (correctAns.contains("/")) {
			String answers[] = correctAns.split("\\/");
			for (String ans : answers) {
				if (ans.trim().equalsIgnoreCase(userAns))
					return true;
			}
			return false;
		}

		return userAns.equalsIgnoreCase(correctAns);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////

	private void setupAdView(View view) {
		// Builds a smart banner into adViewContainer and loads it asynchronously; the listener
		// decides its visibility from the tab shown when loading ends.
		try {
			LinearLayout adLayout = (LinearLayout)view.findViewById(R.id.adViewContainer);
			adView = new AdView(this.activity);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// A loaded ad stays hidden while tab 0 is shown; showTab shows it later for
					// tabs 1 and 2 through adLoaded.
					if (currentTab>0)
						adView.setVisibility(View.VISIBLE);
					else
						adView.setVisibility(View.GONE);
					adLoaded = true;
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					adView.setVisibility(View.GONE);
					adLoaded = false;
				}
			});

			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		catch (NoClassDefFoundError e) {
			// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; in
			// both cases the banner is hidden.
			if (adView!=null) adView.setVisibility(View.GONE);
		}
		catch (Exception ex) {
			if (adView!=null) adView.setVisibility(View.GONE);
		}
	}

	private SpannableStringBuilder parseBlanks(String html) {
		// Bold tags are removed before any index is taken, so indices found in html also address
		// spannedText, which is built from the same stripped string.
		html = html.replace("<b>", "");
		html = html.replace("</b>", "");

		spannedText = new SpannableStringBuilder(html);
		int startIndex = html.indexOf("{");
		while (startIndex != -1) {
			String strAnswerRaw = "";

			// endIndex is the first } after the token's {, plus one so the closing brace falls
			// inside the range.
			int endIndex = html.indexOf("}", startIndex);
			endIndex += 1;
			strAnswerRaw = html.substring(startIndex, endIndex);

			// The text before ^ is the question number and the text after it the answer, both
			// without braces; every token must contain ^ for the answer part to exist.
			String answer = strAnswerRaw.split("\\^")[1].trim().replace("}", "");
			String qno = strAnswerRaw.split("\\^")[0].trim().replace("{", "");

			// With "PassedTest" set in the arguments, the answer fitted to the token's length is
			// shown instead of the mask. The mask has one underscore per character of the raw
			// token, so "{5^library}" becomes 11 underscores and offsets found in html still match
			// spannedText.
			String sPlaceholder = getArguments().getBoolean("PassedTest")?fitToLength(answer.replace("{", " ").replace("}", " "), strAnswerRaw.length()):maskBlanks(strAnswerRaw);

			spannedText = spannedText.replace(startIndex, endIndex, sPlaceholder);

			// The range and blankLength are in spannedText's coordinates, which later replacements
			// keep, because every text written over a blank is fitted to this same length.
			AnswerRange range = new AnswerRange(answer, startIndex, endIndex);
			LinkSpan blankSpan = new BlankSpan(this, range, qno, strAnswerRaw.length());
			// Each blank adds one question on top of those counted in loadQuestions.
			questionTotal++;

			spannedText.setSpan(blankSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Continues searching after this token's closing brace.
			startIndex = html.indexOf("{", endIndex);
		}

		return spannedText;
	}

	private String maskBlanks(String orig) {
		// Returns as many underscores as orig has characters, for example 7 for {2^cat}.
		String placeholder = "";
		int blanks = orig.length();
		for (int i=0; i<blanks; i++)
			placeholder += "_";
		return placeholder;
	}

	String fitToLength(String ans, int length) {
		// Trims, then cuts or pads with underscores to exactly length characters: library at 11
		// gives library____ and encyclopaedia at 11 gives encyclopaed. Package-visible for
		// BlankAnswerListener, which reaches it through BlankSpan's fragment field.
		ans = ans.trim();
		if (ans.length()>=length)
			return ans.substring(0, length);
		else {
			for (int s=ans.length(); s<length; s++) 
				ans += "_";
			return ans;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////

	private void setFavorite(boolean value) {
		// optionsMenu must already be set by onCreateOptionsMenu; item 0 is taken as the bookmark
		// entry. The new state is then saved through setBookmark.
		isFavorite = value;
		if (isFavorite)
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		else
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));

		AppUtils.appDb.setBookmark(section, value, 0);
	}

	private void updateFavoriteIcon() {
		// The database answers with a string, and only 1 counts as bookmarked; any other value
		// shows the empty icon.
		String valueStr = AppUtils.appDb.isBookmarked(section.id, 0);
		if (valueStr.equalsIgnoreCase("1")) {
			isFavorite = true;
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		}
		else {
			isFavorite = false;
			optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////

	public void showTab(int tabNum) {
		// Every tab's underline is hidden first, then only the requested one is shown.
		tab1Line.setVisibility(View.INVISIBLE);
		tab2Line.setVisibility(View.INVISIBLE);
		tab3Line.setVisibility(View.INVISIBLE);

		if (tabNum==0) {
			tab1Line.setVisibility(View.VISIBLE);
			// The flipper's three children form a cycle in tab order: from tab 0, showNext reaches
			// tab 1 and showPrevious wraps round to tab 2.
			if (currentTab==1) viewFlipper.showPrevious();			
			else if (currentTab==2) viewFlipper.showNext();
			currentTab = 0;
			// Tab 0 always hides the banner; tabs 1 and 2 show it only after an ad has loaded.
			adView.setVisibility(View.GONE);			
		}
		else if (tabNum==1) {
			tab2Line.setVisibility(View.VISIBLE);
			if (currentTab==0) viewFlipper.showNext();
			else if (currentTab==2) viewFlipper.showPrevious();
			currentTab = 1;
			if (adLoaded)
				adView.setVisibility(View.VISIBLE);
		}
		else if (tabNum==2) {
			tab3Line.setVisibility(View.VISIBLE);
			if (currentTab==0) viewFlipper.showPrevious();
			else if (currentTab==1) viewFlipper.showNext();
			currentTab = 2;
			if (adLoaded)
				adView.setVisibility(View.VISIBLE);
		}
	}

	private void loadResult() {
		// Only the first stored result for this section is shown; with none, the result view is
		// left unchanged.
		ArrayList<IndexedText> list = AppUtils.appDb.getResults(section.id);
		if (list.size()>0) {
			IndexedText t = list.get(0);
			String content = t.text;
			resultText.setText(Html.fromHtml(content));
		}
	}

	private int getScreenWidth() {
		// Full display width in pixels, used to size images in loadQuestions.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	private void startDownload() {
		if (AppUtils.isNetworkAvailable(this.activity)==false) {
			AppUtils.showAlert(this.activity, "Network unavailable!");
			return;
		}

		progressText.setVisibility(View.VISIBLE);

		// look for an unfinished download of the same file
		DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
		boolean isDownloading = false;
		// Only downloads still paused, pending or running are matched, by AppUtils.getFileName of
		// their URI compared with audioFileName ignoring case.
		myDownloadQuery.setFilterByStatus(DownloadManager.STATUS_PAUSED|
									      DownloadManager.STATUS_PENDING|
									      DownloadManager.STATUS_RUNNING);
		Cursor cursor = downloadManager.query(myDownloadQuery);
		
		int uriColIdx = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (isDownloading==false) {
				String dlUrl = cursor.getString(uriColIdx);
				String dlFilename = AppUtils.getFileName(dlUrl);
				if (audioFileName.equalsIgnoreCase(dlFilename)) isDownloading = true;
			}
		}
		cursor.close();

		if (isDownloading==false) {
			// An earlier copy at the destination is deleted before the new request is enqueued.
			deleteAudioFile();
			Uri uri = Uri.parse(audioUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setTitle("IELTS Listening");
			request.setDescription("Downloading file");

			// Saved in the app's external files directory under listeningDir, the same path
			// togglePlayback and the download button check.
			request.setDestinationInExternalFilesDir(this.activity, null, AppUtils.listeningDir+"/"+audioFileName);

			downloadId = downloadManager.enqueue(request);				

			// show download progress
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean downloading = true;
					// Polls until the download succeeds, fails or is gone. bytes_total is not
					// positive until the size is known, so progress appears only after that.
					while (downloading) {
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(downloadId);
						Cursor cursor = downloadManager.query(q);
						// moveToFirst fails when the row for downloadId no longer exists, which
						// ends polling at once.
						if (!cursor.moveToFirst()) {
							cursor.close();
							break;
						}
						int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// Success or failure ends the loop after this pass's update; any other
						// status keeps polling.
						if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
							downloading = false;
						}
						if (bytes_total > 0) {
							// The 100l makes the product a long: 30,000,000 bytes times 100 is
							// 3,000,000,000, beyond the int maximum of 2,147,483,647.
							downloadPercent = (int)((bytes_downloaded*100l)/bytes_total);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressText.setText(String.valueOf(downloadPercent)+"%");
								}
							});
						}
						cursor.close();
					}
				}
			});
			t.start();
		}
		else
			AppUtils.showAlert(this.activity, "The file is being downloaded.");
	}
	
	private void handleDownloadStatus(Cursor cursor) {
		// Only STATUS_SUCCESSFUL maps to Download Complete., so paused, pending, running, failed
		// or any other status shows the error alert.
		String statusText = "";
		int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
		switch (status) {
			case DownloadManager.STATUS_PAUSED:
				statusText = "STATUS_PAUSED";
				break;
			case DownloadManager.STATUS_PENDING:
				statusText = "PENDING";
				break;
			case DownloadManager.STATUS_RUNNING:
				statusText = "RUNNING";
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				statusText = "Download Complete.";
				break;
			case DownloadManager.STATUS_FAILED:
				statusText = "FAILED";
				break;
		}

		if (!statusText.equalsIgnoreCase("download complete.")) {
			AppUtils.showAlert(this.activity, "Download error. Please try again later.");
			return;
		}
		AppUtils.showAlert(this.activity, "Download Complete.");
	}

	private void togglePlayback() {
		// A downloaded file is played first; streaming from audioUrl is tried only when no local
		// file exists and the network is available.
		String filename = AppUtils.listeningDir+"/"+audioFileName;
		File mp3File = new File(this.activity.getExternalFilesDir(null), filename);
		
		if (mp3File.exists()) {
			// Each tap flips paused; false means this tap should play, true that it should pause.
			paused = !paused;
			if (paused==false) {
				String path = this.activity.getExternalFilesDir(null).getPath()+"/"+filename;
				try {
					// setDataSource may be called only once per player, so prepared guards it. The
					// player then keeps its first source that doesn't fail, and a file downloaded
					// later is not used by this player.
					if (prepared==false) {
						prepared = true;
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare();
					}
					playButton.setBackgroundResource(R.drawable.pause);
					startPlayback();
				}
				catch (Exception e) {
					playbackFailed("Error. Please download again.");
				}
			}
			else {
				playButton.setBackgroundResource(R.drawable.play);
				pausePlayback();
			}

			return;
		}

		if (AppUtils.isNetworkAvailable(this.activity)==false) {
			AppUtils.showAlert(this.activity, "No Internet Available");
			return;
		}

		// stream the audio when it has not been downloaded
		paused = !paused;
		// Streaming prepares asynchronously: both listeners are set before prepareAsync, the
		// waiting overlay is shown, and playback starts in onPrepared.
		if (paused==false) {
			try {
				if (prepared==false) {
					prepared = true;

					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(audioUrl);
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override public void onPrepared(MediaPlayer player) {
							waitingLayout.setVisibility(View.INVISIBLE);
							playButton.setBackgroundResource(R.drawable.pause);
							startPlayback();
						}
					 });
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override public boolean onError(MediaPlayer player, int what, int extra) {
							playbackFailed("Error. Please check your internet connection.");
							return true;
						}
					});
					 
					mediaPlayer.prepareAsync();
					waitingText.setText("Loading... Please wait");
					waitingLayout.setVisibility(View.VISIBLE);

					// Returns early; the pause icon and startPlayback come from onPrepared once
					// the stream is ready.
					return;
				}

				// A player already prepared on an earlier tap resumes at once.
				playButton.setBackgroundResource(R.drawable.pause);
				startPlayback();
			}
			catch (Exception e) {
				playbackFailed("Error. Please check your internet connection.");
			}
		}
		else {
			playButton.setBackgroundResource(R.drawable.play);
			pausePlayback();
		}
	}

	private void prepareMediaPlayer() {
		// Creates a player only after onDestroyView released and nulled the previous one.
		if(mediaPlayer==null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(false);
		}
	}

	private void startPlayback() {
		playButton.setBackgroundResource(R.drawable.pause);
		prepareMediaPlayer();

		mediaPlayer.start();

		// Duration and position are read after start, in milliseconds.
		duration = mediaPlayer.getDuration();
		playPosition = mediaPlayer.getCurrentPosition();

		// The seek bar's maximum and listener are set on the first start only; the listener seeks
		// only for user drags, not for progressUpdater's own setProgress calls.
		if (seekInitialized==0) {
			seekBar.setMax((int)duration);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(mediaPlayer != null && fromUser)
						mediaPlayer.seekTo(progress);
				}
			});
			seekInitialized = 1;
		}

		seekBar.setEnabled(true);
		seekBar.setProgress((int)playPosition);

		// Starts the 100ms loop that moves the seek bar.
		handler.postDelayed(progressUpdater, 100);
	}

	private void pausePlayback() {
		mediaPlayer.pause();
	}

	/** Leaves the player idle and paused after its audio failed, so that the next tap sets it up again. */
	private void playbackFailed(String message) {
		waitingLayout.setVisibility(View.INVISIBLE);
		// reset returns the player to its idle state, which is why prepared is cleared with it.
		mediaPlayer.reset();
		prepared = false;
		paused = true;
		playButton.setBackgroundResource(R.drawable.play);
		AppUtils.showAlert(this.activity, message);
	}

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Reschedules itself every 100ms until mediaPlayer is null or onPause removes it.
			if(mediaPlayer != null) {
				playPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress((int)playPosition);

				handler.postDelayed(this, 100);
			}
		}
	};

	private void deleteAudioFile() {
		// Same path as the download destination and the play check.
		String filename = AppUtils.listeningDir+"/"+audioFileName;
		File mp3File = new File(this.activity.getExternalFilesDir(null), filename);
		if (mp3File.exists())
			mp3File.delete();
	}
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On any download-complete broadcast it looks up downloadId rather than the id in the
			// intent, and reports that download's status when its row exists.
			if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) {
					handleDownloadStatus(c);
				}
				c.close();
			}
		}
	}

	/**
	 * label names the question in alerts and resultHtml, maxChoices is the exact number of ticks
	 * required, resultView is the checks_q: view that shows MISSING or WRONG, and checkBoxes holds
	 * the group's boxes in file order.
	 */
	private class QuestionGroup {
		public String label;
		public int maxChoices;
		public TextView resultView;
		public ArrayList<CheckBox> checkBoxes;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
							AlertDialog.Builder alertDialogBuilder;
		// Dispatches on the clicked view's id; each dialog below is built and shown right away.
		int id = v.getId();
		if (id == R.id.btnRefresh) {
			// Reloads the first saved result, which picks up a submission made since the view was
			// built.
			ArrayList<IndexedText> list = AppUtils.appDb.getResults(section.id);
			if (list.size() > 0) {
				IndexedText t = list.get(0);
				resultText.setText(Html.fromHtml(t.text));
			}
		}
		else if (id == R.id.download_btn) {
			String filename = AppUtils.listeningDir+"/"+audioFileName;
			File mp3File = new File(this.activity.getExternalFilesDir(null), filename);
			 // If the file already exists the user confirms first, because startDownload deletes
			 // it before downloading again.
			 if (mp3File.exists()) {
				 alertDialogBuilder = new AlertDialog.Builder(this.activity, R.style.MyAlertDialogStyle)
				 .setTitle("Download")
				 .setMessage("Audio has been downloaded. Do you want to download again?")
				 .setIcon(android.R.drawable.ic_dialog_alert)
				 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					  startDownload();
				   }})
				  .setNegativeButton(android.R.string.no, null);
				 alertDialogBuilder.show();
				 return;
			}
			startDownload();
		}
		else if (id == R.id.play_btn) {
			togglePlayback();
		}
		else if (id == R.id.relTab1Selector) {
			showTab(0);
		}
		else if (id == R.id.relTab2Selector) {
			showTab(1);
		}
		else if (id == R.id.relTab3Selector) {
			showTab(2);
		}
		else if (v.getId() == R.id.solution_btn) {
			// Solutions are offered only after submitting; once shown, the solution button is
			// disabled.
			if (submitted) {
				alertDialogBuilder = new AlertDialog.Builder(this.activity, R.style.MyAlertDialogStyle)
				.setTitle("Quiz")
				.setMessage("Do you want to show the solution?")
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
					  	return;
				   	}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						revealSolutions();
						solutionButton.setEnabled(false);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info);
				alertDialogBuilder.show();
				}
			else
				AppUtils.showAlert(this.activity, "Please submit your exam before showing the solution.");
		}
		else if (v.getId() == R.id.submit_btn) {
			if (!submitted) {
				// Unanswered questions stop submission before the confirm dialog; grading then
				// happens only on Yes.
				if (validateAnswers()==false) return;
				alertDialogBuilder = new AlertDialog.Builder(this.activity, R.style.MyAlertDialogStyle)
				.setTitle("Quiz")
				.setMessage("Do you want to submit?")
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
					  	return;
				   	}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						submitQuiz();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info);
				alertDialogBuilder.show();

			}
			else
				AppUtils.showAlert(this.activity, "You've submitted your exam.");
			return;
		}
	}

	private void revealSolutions() {
		// Writes the right answer into every blank and selects the right options, walking the same
		// children as gradeAnswers.
		for(int x=0; x<flowContainer.getChildCount(); x++) {
			View v = flowContainer.getChildAt(x);
			if (v instanceof TextView) {
				TextView tv = (TextView)v;
				if (tv.getText() instanceof Spannable) {
					SpannableString ss = (SpannableString)tv.getText();
					LinkSpan[] spans = ss.getSpans(0, ss.length(), LinkSpan.class);
					SpannableStringBuilder stringBuilder = new SpannableStringBuilder(tv.getText());
					for (LinkSpan span : spans) {
						AnswerRange range = span.owner;
						// Each answer is fitted to blankLength, so later spans' start and end
						// offsets in the same builder still hold.
						stringBuilder = stringBuilder.replace(range.start, range.end, fitToLength(range.answer, span.blankLength));
						tv.setText(stringBuilder, TextView.BufferType.SPANNABLE);
					}
				}
			}
			else if (v instanceof View && v.getTag() instanceof QuestionGroup) {
				if (v.getTag() instanceof QuestionGroup) {
					QuestionGroup qGroup = (QuestionGroup)v.getTag();
					// Unticks every box, then ticks those tagged 1 from chkx: lines.
					for (CheckBox chk : qGroup.checkBoxes) {
						chk.setChecked(false);
						if (chk.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
							chk.setChecked(true);
						}
					}
				}
			}
			else if (v instanceof CheckBox) {
				CheckBox chk = (CheckBox)v;
				chk.setChecked(false);
				if (Integer.parseInt(v.getTag(R.string.key_value1).toString())==1) {
					chk.setChecked(true);
				}
			}
			else if (v instanceof EditText) {
				EditText txtBox = (EditText)v;
				String answer = txtBox.getTag(R.string.question_solution).toString().replace("}","");
				txtBox.setBackgroundResource(R.drawable.rounded_textview);
				txtBox.setText(answer);
			}
			else if (v instanceof RadioGroup) {
				RadioGroup rg = (RadioGroup)v;
				// Clears the selection, then checks the first button tagged 1.
				rg.clearCheck();
				for(int r=0; r<rg.getChildCount(); r++)
					if (rg.getChildAt(r) instanceof RadioButton)
						if (rg.getChildAt(r).getTag().toString().equalsIgnoreCase("1")) {
							RadioButton rb = (RadioButton)rg.getChildAt(r);
							rb.setChecked(true);
							break;
						}
			}
			else if (v instanceof TableLayout) {
				TableLayout tbl = (TableLayout)v;
				for(int r=0; r<tbl.getChildCount(); r++) {
					View vr = tbl.getChildAt(r);
					if (vr instanceof TableRow) {
						TableRow row = (TableRow)vr;
						for(int c=0; c<row.getChildCount(); c++) {
							View vc = row.getChildAt(c);
							if (vc instanceof TextView) {
								TextView tv = (TextView) vc;
								if (tv.getText() instanceof Spannable) {
									SpannableString ss = (SpannableString)tv.getText();
									LinkSpan[] spans = ss.getSpans(0, ss.length(), LinkSpan.class);
									SpannableStringBuilder stringBuilder = new SpannableStringBuilder(tv.getText());
									for (LinkSpan span : spans) {
										AnswerRange range = span.owner;
										stringBuilder = stringBuilder.replace(range.start, range.end, fitToLength(range.answer, span.blankLength));
										tv.setText(stringBuilder, TextView.BufferType.SPANNABLE);
									}
								}
							}
						}
					}
				}
			}
		}
	}

}
