/*
 * Shows one lesson item with three tabs: its text, where every word opens a dictionary dialog; a
 * vocabulary list; and a quiz built from prefixed instruction lines. It also plays the lesson
 * audio, downloads it, and records the learner's voice. onAttach stores the host activity first.
 * onCreateView then reads the "data" argument, picks the folders and URL for the item's level,
 * finds the views and calls showContent, which calls buildQuiz. It also registers the download
 * receiver, which onDestroyView unregisters after it releases the players and the recorder.
 * togglePlayback and startPlayer share the main player and its paused and prepared flags.
 * buildQuiz and parseBlanks add to questionCount, which the submit button reports next to the
 * count that checkAnswers returns.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.WordMeaningDialog;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.model.AnswerRange;
import com.norvotia.ieltslisteningtest.model.ExamPart;
import com.norvotia.ieltslisteningtest.model.LinkSpan;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Needs a MainActivity host, because onCreateView casts the attached activity to it, and an
 * arguments bundle holding a serializable ExamPart under "data" and a "PassedTest" boolean.
 */
public class NewsDetailFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Set in onAttach and used as the Context for every view, dialog and file lookup; it is null
	 * until the fragment is attached.
	 */
	FragmentActivity activity;
	
	/**
	 * Read from the arguments in onCreateView. Its description may then be overwritten from
	 * bundled assets before showContent reads it.
	 */
	private ExamPart newsItem;
	/**
	 * Folder for the downloaded audio, relative to the app's external files dir. It is chosen by
	 * level, and togglePlayback, deleteAudioFile and downloadAudio all join it with audioFileName.
	 */
	private String audioDir;
	/**
	 * Prefix that Glide loads with the item number and ".jpg" appended.
	 */
	private String imageDir;
	/**
	 * Always "<number>.mp3". For example, item 12 gives "12.mp3", which is both the local file
	 * name and the last part of audioUrl.
	 */
	private String audioFileName;
	/**
	 * Remote source used for streaming in togglePlayback and for DownloadManager requests. It is
	 * built from the level's base URL plus audioFileName.
	 */
	private String audioUrl;
	private ImageButton playButton;
	private ImageView image;
	/**
	 * Main lesson player. It is created with looping on in onCreateView and released and nulled in
	 * onDestroyView. ensurePlayer rebuilds it without looping if it is null.
	 */
	private MediaPlayer player;
	/**
	 * Separate player for the short clips behind quiz "audio:" buttons, so quiz listening does not
	 * disturb the lesson player.
	 */
	private MediaPlayer listenPlayer;
	private SeekBar seekBar;	
	private boolean isFavorite = false;
	private Menu menu;
	/**
	 * Positions in milliseconds as returned by MediaPlayer, kept as doubles and cast to int for
	 * the seek bar.
	 */
	private double currentPosition = 0.0;
	private double duration = 0.0;
	/**
	 * 0 until the seek bar's max and listener have been set by the first startPlayer call, then 1,
	 * so the listener is attached once.
	 */
	private int seekBarReady = 0;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment. progressUpdater runs through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Starts true, so the first play tap flips it to false and starts playback. togglePlayback
	 * flips it on every tap that gets past the network check.
	 */
	private boolean playerPaused = true;
	/**
	 * Set to true before the data source is set, so the source is only assigned once per player.
	 * The local-file catch block puts it back to false.
	 */
	private boolean playerPrepared = false;
	private TextView contentView;
	
	/**
	 * Written by the download polling thread and read inside a runOnUiThread block to show the
	 * percentage.
	 */
	private int downloadPercent;
	private DownloadManager downloadManager;
	/**
	 * Id of the last request this fragment enqueued. Both the polling thread and DownloadReceiver
	 * query by it.
	 */
	private long downloadId;
	private TextView progressText;
	private TextView vocabView;
	
	private FlowLayout flowContainer;	
	
	private Chronometer recordTimer;
	private TextView startRecordingView;
	private TextView playRecordingView;
	private TextView stopPlayRecordingView;	
	private MediaRecorder recorder = null;	
	private MediaPlayer recordingPlayer = null;
	/**
	 * True while the recording is playing, so the next play tap pauses it. A tap when it is false
	 * builds a new player, which starts the recording from the beginning.
	 */
	private boolean recordingPaused = false;
	/**
	 * True when a recording file exists for this item. playRecording and onStopPlayClick return at
	 * once while it is false.
	 */
	private boolean hasRecording;	
	
	private DownloadReceiver downloadReceiver;	
	
	/**
	 * Holds the builder from the latest parseBlanks call. Each quiz line or table cell with blanks
	 * replaces it.
	 */
	private SpannableStringBuilder contentBuilder = null;
	/**
	 * True while a quiz clip plays. playAudio uses it to decide between starting and stopping a
	 * clip, and onDestroyView uses it to decide whether listenPlayer still needs releasing.
	 */
	private boolean listening = false;
	
	private ViewFlipper flipper;
	private RelativeLayout tab1Selector;
	private RelativeLayout tab2Selector;
	private RelativeLayout tab3Selector;	
	private TextView tab1Line;
	private TextView tab2Line;
	private TextView tab3Line;
	
	/**
	 * Number of gradable items. buildQuiz resets it to zero, then parseBlanks adds one per blank,
	 * each "options:" adds one and each "checks:" adds its required count.
	 */
	private int questionCount;
	/**
	 * Index (0 to 2) of the flipper child on screen. selectTab needs it to pick the direction to
	 * move.
	 */
	private int currentTab;
	/**
	 * Set by checkAnswers so that a second submit shows a notice instead of grading again.
	 */
	private boolean answersChecked = false;
	private TextView scoreView;	
	private AdView adView;
	private RelativeLayout waitingLayout;
	private TextView waitingText;
	
	/**
	 * Gives the full display width in pixels, which buildQuiz uses to size "image:" lines.
	 */
	private int getScreenWidth() {
	    WindowManager wm = this.activity.getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);	   
	    
	    return metrics.widthPixels;
	}
	
	/**
	 * Builds the text tab, loads the header image, fills the vocabulary tab and builds the quiz.
	 * It reads contentView, image, vocabView, tab3Selector, flowContainer and scoreView, so
	 * onCreateView must find those views before calling it.
	 */
	private void showContent() {
		String content = "(Tap the words to show the dictionary)\n\n" + this.newsItem.description;
		// Swaps some single characters for plain quotes and drops bold tags, since the text is
		// shown as plain words rather than HTML.
		content = content.replace("\u0092", "'");
		content = content.replace("<b>", "");
		content = content.replace("</b>", "");
		content = content.replace("\u0093", "\"");
		content = content.replace("\u0094", "\"");
		
		contentView.setText("");
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// Splits on each single whitespace character, so runs of whitespace produce empty tokens.
		// For example, "A\n\nB" gives "A", "", "B", which the loop turns into "A ", a line break
		// and "B ".
		String[] words = content.split("\\s");
		
		for(int i=0;i<words.length;i++) {
			// A span is created for every token, but only non-empty tokens are appended, so only
			// real words can be tapped.
			SpannableString w = new SpannableString(words[i]);
			w.setSpan(new DictionarySpan(words[i]), 0, w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if(!words[i].equalsIgnoreCase("")) {
				ssb.append(w);
				ssb.append(" ");
			} else {
				ssb.append("\n");

			}
		}
		
		contentView.setText(ssb);
		// Without LinkMovementMethod the TextView would not send taps to the DictionarySpan
		// objects.
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
						
		// Shows the loading drawable as the background while Glide fetches the image. Only a
		// successful load clears it, so after a failure the placeholder stays.
		image.setBackgroundResource(R.drawable.imageloading);
		RequestBuilder<Drawable> request = Glide.with(activity).load(this.imageDir + this.newsItem.number + ".jpg");
		// Both callbacks return false, so Glide still sets the drawable into the ImageView itself.
		// The listener only removes the placeholder.
		request.listener(new RequestListener<Drawable>() {

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {				
				image.setBackgroundResource(0);
				return false;
			}

			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				return false;
			}
    		
    	});	
		request.into(image);
				
    	String vocabContent = "";
    	// Vocab follows the same asset rule as the description. Otherwise the vocab field is used, and a
    	// null one gives none.
    	if(this.newsItem.number<=57 && (this.newsItem.level==1 || this.newsItem.level==2)) {
    		vocabContent = AppUtils.readAssetFile(activity, "data/voanews" + this.newsItem.level + "/" + this.newsItem.number + ".v.txt");
    	} else {
    		vocabContent = this.newsItem.vocab==null?"":this.newsItem.vocab;
    	}
    	    	
    	// Each non-blank line is expected as "term - meaning". For "apple - fruit", the term
    	// "apple " is shown in bold magenta, followed by "- fruit" and a blank line. Lines without
    	// a dash are shown unchanged.
    	vocabContent =  vocabContent.replace("\u0096", "-");
    	String[] items = vocabContent.split("\n");
    	String displayText = "";
    	
    	for(String item : items) {
    		item = item.replace("\u2013", "-");
    		if(item.trim().length()>0) {
    			if(item.trim().contains("-")) {
    				displayText += "<b><font color='#DB1CC4'>" + item.trim().substring(0, item.trim().indexOf("-")) + "</font></b>" + item.substring(item.trim().indexOf("-")) + "<br><br>";
    			} else {
    				displayText += item + "<br><br>";
    			}
    		}
    	}
		
    	vocabView.setText(Html.fromHtml(displayText));
    	
    	// The quiz tab is shown only when quiz has non-blank text.
    	if(this.newsItem.quiz.trim().length()>0) {
    		tab3Selector.setVisibility(View.VISIBLE);
    		buildQuiz();
    	} else {
    		tab3Selector.setVisibility(View.INVISIBLE);
    	}	
    	
	}
	
	private void pausePlayer() {
		player.pause();
	}
	
	/**
	 * Every 100 ms, copies the player's position to the seek bar and posts itself again. The chain
	 * ends when player becomes null or when onPause removes the callback.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if(player!=null) {
		        currentPosition = player.getCurrentPosition();
		        seekBar.setProgress((int)currentPosition);
		        handler.postDelayed(this, 100);
			}
		}
	};	
	
	/**
	 * Starts or resumes the main player and drives the seek bar. togglePlayback calls it directly
	 * for local files and from onPrepared when streaming, so it must only run once the player is
	 * prepared.
	 */
	private void startPlayer() {
		playButton.setBackgroundResource(R.drawable.pause);
		ensurePlayer();
		
	    player.start();
	    duration = player.getDuration();
	    currentPosition = player.getCurrentPosition();

	    // Sets the max from the first duration seen. The listener seeks only when fromUser is
	    // true, so the updater's own setProgress calls do not seek.
	    if(seekBarReady==0) {
	    	seekBar.setMax((int)duration);
	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(player!=null) {
						if(fromUser) {
							player.seekTo(progress);						
						}					
					}
				}
			});
   		seekBarReady = 1;
	    }
	    
		seekBar.setEnabled(true);
        seekBar.setProgress((int)currentPosition);
		// Starts the 100 ms progress chain. The seek bar is enabled only after playback begins.
		handler.postDelayed(progressUpdater, 100);
	}
	
	/**
	 * Handles the play button. It prefers the downloaded file under the external files dir and
	 * otherwise streams audioUrl. With no file and no network it shows an alert and leaves every
	 * flag unchanged.
	 */
	private void togglePlayback() {
		boolean fileDownloaded = true;
		String audioPath = this.audioDir + "/" + this.audioFileName;
		File file = new File(activity.getExternalFilesDir(null), audioPath);
		if(!file.exists()) {
			fileDownloaded = false;
		}
		
		if(!fileDownloaded) {
			if(!AppUtils.isNetworkAvailable(activity)) {
				AppUtils.showAlert(activity, "No Internet Available");
				return;
			}
		}
				
		// Flipping before branching means a false value selects the start path and a true value
		// selects pause.
		this.playerPaused = !this.playerPaused;
		if(!this.playerPaused) {
			if(fileDownloaded) {
				String audioFile = activity.getExternalFilesDir(null).getPath() + "/" + audioPath;
				try {
					// The source is set and prepared only on the first start. After that
					// playerPrepared stays true, and later taps resume whichever source was set
					// first.
					if(!this.playerPrepared) {
						this.playerPrepared = true;
						this.player.setDataSource(audioFile);						
						player.prepare();
					}									
					playButton.setBackgroundResource(R.drawable.pause);
					this.startPlayer();							
				} catch (Exception e) {
					// The next tap sets the source again on a fresh player state, which keeps looping as set.
					boolean looping = this.player.isLooping();
					this.player.reset();
					this.player.setLooping(looping);
					this.playerPrepared = false;
					this.playerPaused = true;
					return;
				}
			} else {
				// Streaming prepares asynchronously and shows the waiting overlay. The onPrepared
				// listener hides it and calls startPlayer, so playback begins only after
				// buffering.
				try {
					if(!this.playerPrepared) {
						this.playerPrepared = true;
						this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(audioUrl);
						player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
							@Override
						    public void onPrepared(MediaPlayer mp) {
								waitingLayout.setVisibility(View.INVISIBLE);
								playButton.setBackgroundResource(R.drawable.pause);
								startPlayer();
						    }
						});
						player.prepareAsync();
						waitingText.setText("Loading... Please wait");
						waitingLayout.setVisibility(View.VISIBLE);
					} else {
						playButton.setBackgroundResource(R.drawable.pause);
						startPlayer();
					}																					
				} catch (Exception e) {
					waitingLayout.setVisibility(View.INVISIBLE);
					return;
				}				
			}			
		} else {
			playButton.setBackgroundResource(R.drawable.play);
			this.pausePlayer();			
		}
	}
	
	/**
	 * Removes the local copy at the same path that togglePlayback checks. A missing file is
	 * ignored.
	 */
	private void deleteAudioFile() {
		String audioPath = this.audioDir + "/" + this.audioFileName;
		File file = new File(activity.getExternalFilesDir(null), audioPath);
		if(file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Opens the word dialog from the menu with an empty word instead of a tapped one.
	 */
	private void showDictionary() {
		WordMeaningDialog dlg = new WordMeaningDialog(this.activity, "");
		dlg.show();
	}
	
	/**
	 * Pads or cuts the typed answer to exactly blankLength characters so it fits the placeholder.
	 * With blankLength 9, "cat" becomes "cat______" and "elephantine" becomes "elephanti".
	 */
	private String formatBlank(String answer, int blankLength) {
		String currentText = answer.trim();
		String blankText;
		if(currentText.length()>=blankLength) {
			blankText = currentText.substring(0, blankLength);
		} else {
			blankText = currentText;
			for(int i=0;i<blankLength-currentText.length();i++) {
				blankText += "_";
			}
		}
		
		return blankText;
	}

	/**
	 * Rebuilds the player only when it is null. The rebuilt player does not loop, unlike the one
	 * made in onCreateView.
	 */
	private void ensurePlayer(){
		if(player==null){
			player = new MediaPlayer();
			player.setLooping(false);
		}
	}
	
	/**
	 * One span per word of the text tab. On a tap it strips quotes, commas, periods, question and
	 * exclamation marks, brackets and a few other character sequences, then lowercases the word.
	 * For example, "(Hello," opens the dialog with "hello".
	 */
	class DictionarySpan extends ClickableSpan {
	    
	    private String word;
	    public DictionarySpan(String word) {         
	        this.word = word;
	    }
	  
	    @Override
	    public void onClick(View textView) {    
	    	// The stripped word is stored back in the field, so repeated taps on the same span
	    	// look up the same cleaned word.
	    	word = word.replace("\"", "");
	    	word = word.replace(",", "");
	    	word = word.replace(".", "");
	    	word = word.replace("?", "");
	    	word = word.replace("!", "");
	    	word = word.replace("\u00e2\u0080\u009c", "");
	    	word = word.replace("\u00e2\u0080\u009d", "");
	    	word = word.replace(")", "");
	    	word = word.replace("(", "");	    	
	    	
	    	WordMeaningDialog dlg = new WordMeaningDialog(activity, word.toLowerCase());
	    	dlg.show();
	    }
	  
	    /**
	     * Draws the word in black without an underline, so the tappable text looks like plain
	     * prose.
	     */
	    @Override
	    public void updateDrawState(TextPaint ds) {
	        ds.setColor(Color.BLACK);
	        ds.setUnderlineText(false);
	    }
	}		

	/**
	 * Turns the finished download's status into an alert. Every status other than successful,
	 * including pending or running, produces the error message.
	 */
	private void onDownloadStatus(Cursor c) {
		int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

		String statusText = "";

		switch (status) {
		case DownloadManager.STATUS_PENDING:
			statusText = "PENDING";
			break;
		case DownloadManager.STATUS_PAUSED:
			statusText = "STATUS_PAUSED";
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

		// Only the success text is checked, so the status labels for the other cases never reach
		// the user.
		if(!statusText.equalsIgnoreCase("download complete.")) {
			AppUtils.showAlert(activity, "Download error. Please try again later.");
		} else {
			try {
				activity.runOnUiThread(new Runnable() {
			        public void run() {
			        	AppUtils.showAlert(activity, "Download Complete.");
			        }
			    });			
				} catch (Exception e) {}
		}
	}

	/**
	 * Registered in onCreateView for every download-complete broadcast. It ignores the id in the
	 * intent and queries the stored downloadId, so the status shown is always that of this
	 * fragment's last enqueued request.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);

				// An empty cursor, for example when the request was removed, skips the status
				// alert. The cursor is closed in both cases.
				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) {
					onDownloadStatus(c);
				}
				c.close();
			} 
		}
	}	

	/**
	 * Clickable blank in quiz text. Its owner holds the answer and the character range,
	 * blankLength is the marker's length, and label receives the typed answer that checkAnswers
	 * grades.
	 */
	class BlankSpan extends LinkSpan {
		
		BlankSpan(AnswerRange owner, String questionNumber, int blankLength) {
			super(owner, questionNumber, blankLength);
		}
		
		@Override
		public void onClick(final View view) {
			// Blanks whose range is locked no longer open the input dialog.
			if(this.owner.locked) {
				return;
			}
			
			// Opens a text dialog. Only the OK button, through BlankInputListener, changes the
			// blank; Cancel just closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);		         
		    builder.setTitle("Fill in the blank");

		    final EditText input = new EditText(activity);
			input.setInputType(InputType.TYPE_CLASS_TEXT);	
			input.setTextColor(Color.WHITE);
		    builder.setView(input);			 
		    		         
		    // Set up the buttons
		    builder.setPositiveButton("OK", new BlankInputListener(this, input, view));	
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		        }
		    });		
		
		    builder.show();
		}
		
		/**
		 * Keeps the span, the dialog's EditText and the TextView that was tapped, so the OK button
		 * knows which text to rewrite.
		 */
		class BlankInputListener implements DialogInterface.OnClickListener {
			
			private final BlankSpan span;
			private final EditText input;
			private final View view;
			
			BlankInputListener(BlankSpan theSpan, EditText theEdit, View aView){
				this.span = theSpan;
				this.input = theEdit;
				this.view = aView;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = this.input.getText().toString().trim();		
				
				// Empty or all-space input is ignored, leaving the earlier label and text as they
				// were.
				if(value.length()>0){
					this.span.label = value;
					// Replaces the range owner.start to owner.end with text padded or cut to
					// blankLength. For the marker "{3^cat}" (7 characters), typing "dog" writes
					// "dog____", so the text length does not change.
					SpannableStringBuilder blankBuilder = new SpannableStringBuilder(((TextView)this.view).getText());	        	        
					blankBuilder = blankBuilder.replace(this.span.owner.start, this.span.owner.end, formatBlank(value, this.span.blankLength));
					((TextView)this.view).setText(blankBuilder, TextView.BufferType.SPANNABLE);
				}
			}
		}
	}
	
	/**
	 * Returns one underscore per character of the text. For example, "{3^cat}" becomes seven
	 * underscores, so the blank takes the same room as the marker it hides.
	 */
	private String blankOf(String text) {
		String blank = "";
		for(int i=0;i<text.length();i++) {
			blank += "_";
		}
		
		return blank;
	}	
	
	/**
	 * Compares trimmed text without regard to case. A "/" in the correct answer lists
	 * alternatives, so "colour/color" accepts "Color".
	 */
	private boolean matchesAnswer(String userAnswer, String correctAnswer) {
		userAnswer = userAnswer.trim();
		correctAnswer = correctAnswer.trim();
		boolean status = false;
		
		if(!correctAnswer.contains("/")) {
			status = userAnswer.equalsIgnoreCase(correctAnswer);
		} else {
			String[] options = correctAnswer.split("\\/");
			for(String option : options) {
				option = option.trim();
				if(option.equalsIgnoreCase(userAnswer)) {
					status = true;
					break;
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Turns each "{number^answer}" marker into a clickable BlankSpan and adds one to questionCount
	 * per marker. Positions are searched in the unchanged content string, while the edits go into
	 * contentBuilder.
	 */
	private SpannableStringBuilder parseBlanks(String text) {
		text = text.replace("<b>", "");
		text = text.replace("</b>", "");		
		String content = text;
		
		this.contentBuilder = new SpannableStringBuilder(content);
		
		int start_pos = content.indexOf("{");
		int end_pos;
		String input_text;
		String answer;
		String questionNumber;
		AnswerRange range;
		
		// For "Name: {1^John}", start_pos is 6 and end_pos is 14, giving question "1" and answer
		// "John". A "{" with no later "}" makes end_pos 0 and substring throws. A marker without
		// "^" makes the [1] index throw.
		while(start_pos!=-1){			 		
			end_pos = content.indexOf("}", start_pos) + 1;
			input_text = content.substring(start_pos, end_pos);
			// The part after "^" is stored in the AnswerRange and graded against in checkAnswers.
			// The part before "^" is the question number.
			answer = input_text.split("\\^")[1].trim().replace("}", "");		
			questionNumber = input_text.split("\\^")[0].trim().replace("{", "");
			
			// The underscores are as long as the marker, so in this branch every later offset
			// found in content still points at the same place in contentBuilder.
			if(!this.getArguments().getBoolean("PassedTest")) {
				this.contentBuilder = this.contentBuilder.replace(start_pos, end_pos, this.blankOf(input_text));
			} else {
				this.contentBuilder = this.contentBuilder.replace(start_pos, end_pos, answer.replace("{", " ").replace("}", " "));
			}			
			
			// The range records the marker's offsets. BlankInputListener later rewrites exactly
			// those characters.
			range = new AnswerRange(answer, start_pos, end_pos);			
			this.questionCount++;
			
			this.contentBuilder.setSpan(new BlankSpan(range, questionNumber, input_text.length()), start_pos, end_pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);			
			// Searching from end_pos resumes after the current marker, so every marker is handled
			// once, left to right.
			start_pos = content.indexOf("{",end_pos);
		}
			
		return this.contentBuilder;
	}
	
	/**
	 * One multi-answer question. count is how many boxes must be checked, label is the question
	 * TextView from the preceding "checks_q:" line, and boxes holds the CheckBoxes added after
	 * "checks:".
	 */
	private class CheckGroup {
		public int count;
		public TextView label;
		public ArrayList<CheckBox> boxes;
	}
	
	/**
	 * The movement method must be set for the BlankSpans to receive taps. Calling parseBlanks here
	 * also adds the blanks to questionCount.
	 */
	private void setClickableText(TextView view, String text) {      
	    view.setMovementMethod(LinkMovementMethod.getInstance());
	    view.setText(this.parseBlanks(text), TextView.BufferType.SPANNABLE);	
	}
	
	/**
	 * Updates the bookmark icon and stores the choice. It uses menu item index 1, so
	 * onCreateOptionsMenu must have run first.
	 */
	private void setFavorite(boolean checked) {
		this.isFavorite = checked;
		if(this.isFavorite) {
			this.menu.getItem(1).setIcon(this.getResources().getDrawable(R.drawable.favorite));			
		} else {
			this.menu.getItem(1).setIcon(this.getResources().getDrawable(R.drawable.infavorite));
		}
		
		// The vocab text is copied into category before the item is passed to setNewsBookmark.
		this.newsItem.category = this.newsItem.vocab;
		// Levels 1 to 4 are stored as bookmark types 3 to 6; level 5 is never stored.
		if(this.newsItem.level==1) {
			AppUtils.appDb.setNewsBookmark(this.newsItem, checked, 3);
		} else if(this.newsItem.level==2) {
			AppUtils.appDb.setNewsBookmark(this.newsItem, checked, 4);
		} else if(this.newsItem.level==3) {
			AppUtils.appDb.setNewsBookmark(this.newsItem, checked, 5);
		} else if(this.newsItem.level==4) {
			AppUtils.appDb.setNewsBookmark(this.newsItem, checked, 6);
		}
	}	
	
	/**
	 * Builds the quiz tab from newsItem.quiz, one instruction per line, adding views to
	 * flowContainer in order. cg, qv_chk, rg, qv_opt, tableLayout and cellWeights carry over
	 * between lines. So "checks_q:" must come before "checks:", which must come before its
	 * "chk:"/"chkx:" lines and "checks_end". Likewise "options_q:" comes before "options:", its
	 * "opt:"/"optx:" lines and "options_end", and "table:" comes before its "tr:" lines and
	 * "table_end".
	 */
	private void buildQuiz() {
		String[] questions = this.newsItem.quiz.split("\n");
		
		flowContainer.setGravity(Gravity.CENTER_VERTICAL);
		CheckGroup cg = null;
		TextView qv_chk = null;
		RadioGroup rg = null;
		TableLayout tableLayout = null;
		TextView qv_opt = null;
		float[] cellWeights = null;
		// Resets the counters and the submitted flag, because this method starts a fresh quiz.
		this.questionCount = 0;
		this.scoreView.setText("");
		this.answersChecked = false;

		// Each line of quiz is one quiz instruction, chosen by its prefix. Lines starting with
		// "//" are skipped. The prefixes are disjoint, so the order of the checks does not matter.
		for(String q : questions) {			
			if(!q.startsWith("//")) {
				if(q.startsWith("audio:")) {
					// The rest of the line is a file name under AppUtils.listeningDir. It is kept
					// as the button's tag for playAudio.
					String audioPath = q.substring(6);
					Button btnAudio = new Button(activity);
					btnAudio.setText("Tap to Listen");
					btnAudio.setTextColor(Color.WHITE);
					btnAudio.setBackgroundResource(R.drawable.audiobutton);					
					btnAudio.setTag(audioPath);					
					
					btnAudio.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							playAudio(v.getTag().toString(), (Button)v);							
						}
					});
					
					FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(AppUtils.dpToPx(130, activity), FlowLayout.LayoutParams.WRAP_CONTENT);
					params.setNewLine(true);						
					flowContainer.addView(btnAudio, params);	
				} else if(q.startsWith("chkx:")) {
					// The key_value1 tag marks a box as correct (1 for "chkx:", 0 for "chk:").
					// checkAnswers reads it to score checked boxes.
					CheckBox cb = new CheckBox(activity);
					cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					cb.setText(Html.fromHtml(q.substring(5)));
					cb.setTag(R.string.key_value1, 1);
					cb.setTag(R.string.key_value2, q.substring(5));
					FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
					params.setNewLine(true);
					flowContainer.addView(cb, params);
					cg.boxes.add(cb);	
				} else if(q.startsWith("chk:")) {
					CheckBox cb = new CheckBox(activity);
					cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					cb.setText(Html.fromHtml(q.substring(4)));
					cb.setTag(R.string.key_value1, 0);
					cb.setTag(R.string.key_value2, q.substring(4));
					FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
					params.setNewLine(true);
					flowContainer.addView(cb, params);
					cg.boxes.add(cb);	
				} else if(q.startsWith("checks:")) {
					// A "checks:label|N" line opens a group needing N checks. For "checks:Pick
					// two|2", count is 2 and questionCount grows by 2. A non-integer N throws
					// NumberFormatException.
					cg = new CheckGroup();
					String qLabel = q.substring(7).trim().split("\\|")[0];
					cg.count = Integer.parseInt(q.substring(7).trim().split("\\|")[1]);
					cg.label = qv_chk;
					cg.boxes = new ArrayList<CheckBox>();
					this.questionCount = this.questionCount + cg.count;
				} else if(q.startsWith("checks_end")) {
					// Adds a zero-size view tagged with the group. checkAnswers finds the group
					// through this marker, since the CheckBoxes themselves carry no link to it.
					View v = new View(activity);
		            v.setTag(cg);
		            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(0, 0);
		            flowContainer.addView(v, params);		            
				} else if(q.startsWith("image:")) {
					// An "image:name|ratio" line names a drawable resource. An unknown name gives
					// id 0, which leaves the view without a background.
					String imageFile = q.substring(6).split("\\|")[0].trim();
					float ratio = Float.parseFloat(q.substring(6).split("\\|")[1].trim());
					int resID = activity.getResources().getIdentifier(imageFile , "drawable", activity.getPackageName());					

					ImageView img = new ImageView(activity);					
					img.setBackgroundResource(resID);
					FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
					params.setNewLine(true);
					// Fills the screen width minus 20dp and sets the height from the ratio. If the
					// screen is 1080 px and 20dp is 60 px, the width is 1020, and with ratio 1.5
					// the height is 680.
					params.width = this.getScreenWidth() - AppUtils.dpToPx(20, activity);
					params.height = (int) (params.width/ratio);
					flowContainer.addView(img, params);
				} else if(q.startsWith("options:")) {
					// The group gets its question number and the "options_q:" TextView as tags
					// now, but it joins the layout only at "options_end".
					rg = new RadioGroup(activity);
			        rg.setOrientation(RadioGroup.VERTICAL);
			        rg.setTag(R.string.question_number, q.substring(8).trim());
			        rg.setTag(R.string.options_question_view, qv_opt);
			        this.questionCount++;
				} else if(q.startsWith("opt:")) {
					// A tag of 0 marks a wrong option and 1 (on "optx:") a correct one. The tint
					// list draws the circle dark grey when unchecked and blue when checked.
					String optionText = q.substring(4);
					RadioButton rb = new RadioButton(activity);
			        rb.setText(optionText);
			        rb.setTag(0);
			        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			        
			        int[][] states = new int[][] {
			                new int[] { -android.R.attr.state_checked }, // unchecked
			                new int[] {  android.R.attr.state_checked }  // checked
			        };

			        int[] colors = new int[] {
			                Color.DKGRAY,
			                Color.rgb(47, 110, 171)			        		
			        };
			        
			        ColorStateList colorList = new ColorStateList(states, colors);
			        
			        CompoundButtonCompat.setButtonTintList(rb, colorList);
			        
			        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			        rg.addView(rb, rprms);
				} else if(q.startsWith("optx:")) {
					String optionText = q.substring(5);
					RadioButton rb = new RadioButton(activity);
			        rb.setText(optionText);
			        rb.setTag(1);
			        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			        
			        int[][] states = new int[][] {
			                new int[] { -android.R.attr.state_checked }, // unchecked
			                new int[] {  android.R.attr.state_checked }  // checked
			        };

			        int[] colors = new int[] {
			                Color.DKGRAY,
			                Color.rgb(47, 110, 171)			        		
			        };
			        
			        ColorStateList colorList = new ColorStateList(states, colors);
			        
			        CompoundButtonCompat.setButtonTintList(rb, colorList);			        
			        
			        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			        rg.addView(rb, rprms);
				} else if(q.startsWith("options_end")) {
			        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
					params.setNewLine(true);
					flowContainer.addView(rg, params);					
				} else if(q.startsWith("table:")) {
					tableLayout = new TableLayout(activity);
					tableLayout.setBackgroundColor(Color.rgb(224, 233, 232));					
					// A "table:0.3|0.7" line sets one weight per column. Each row has a weight sum
					// of 1, and a row with more cells than weights throws
					// ArrayIndexOutOfBoundsException.
					String[] widths = q.substring(6).split("\\|");
					cellWeights = new float[widths.length];
					for(int x=0;x<widths.length;x++) {
						cellWeights[x] = Float.valueOf(widths[x]);
					}					
				} else if(q.startsWith("tr:")) {
					String row = q.substring(3);
					// A "tr:" line starting with "-----" draws a 1dp grey divider with 5dp margins
					// instead of a row of cells.
					if(!row.startsWith("-----")) {
						TableRow tableRow = new TableRow(activity);
						tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						tableRow.setWeightSum(1);
						String[] cellTexts = row.split("\\|");
						int icol = 0;
						
						for(String cellText : cellTexts) {
							TextView cell;
							TableRow.LayoutParams clParams;							
							
							// Cells containing both braces go through setClickableText, so their
							// blanks are graded and counted. Other cells are shown as HTML, in
							// black unless the row sets its own font colour.
							if(cellText.contains("{") && cellText.contains("}")) {				
								cell = new TextView(activity);
								cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
								cell.setTextColor(Color.BLACK);
								cell.setHighlightColor(Color.TRANSPARENT); //Makes span text transparent click
								
								//Convert dp to pixels
								float spNumPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, this.getResources().getDisplayMetrics());								
								cell.setLineSpacing(spNumPixels, 1);
								cell.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
								
								this.setClickableText(cell, cellText);			
								clParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, cellWeights[icol]);
							} else {
								cell = new TextView(activity);
						        cell.setText(Html.fromHtml(cellText));
						        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						        if(!row.contains("<font color=")) {
						        	cell.setTextColor(Color.BLACK);
						        }
						        clParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, cellWeights[icol]);
							}						
							
							cell.setLayoutParams(clParams);
					        tableRow.addView(cell);
					        icol++;
						}
						tableLayout.addView(tableRow);						
					} else {
						View v = new View(activity);
						TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1, activity));
						params.setMargins(0, AppUtils.dpToPx(5, activity), 0, AppUtils.dpToPx(5, activity));
						v.setBackgroundColor(Color.rgb(204, 212, 212)); //CCD4D4
						tableLayout.addView(v, params);
					}
				} else if(q.startsWith("table_end")) {
					FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
					params.setNewLine(true);
					flowContainer.addView(tableLayout, params);
				} else {
					// A "<br>" line adds a 10dp spacer. A line with only one of the two braces
					// matches neither following branch and adds nothing.
					if(q.equalsIgnoreCase("<br>")) {
						View hs = new View(activity);
						FlowLayout.LayoutParams hparams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(10, activity));
						hparams.setNewLine(true);				
						flowContainer.addView(hs, hparams);
					} else {
						if(q.contains("{") && q.contains("}")) {
							TextView tv = new TextView(activity);
							FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
							params.setNewLine(true);
							params.setMargins(8, 8, 8, 8);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							tv.setTextColor(Color.BLACK);
							tv.setHighlightColor(Color.TRANSPARENT); //Makes span text transparent click
							
							//Convert dp to pixels
							float spNumPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, this.getResources().getDisplayMetrics());								
							tv.setLineSpacing(spNumPixels, 1);
							tv.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
							
							this.setClickableText(tv, q);
							flowContainer.addView(tv, params);
						} else if(!q.contains("{") && !q.contains("}")) {
							TextView tv = new TextView(activity);
							FlowLayout.LayoutParams params;
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							//If not font then apply black color
							if(!q.contains("<font color=")) {
								tv.setTextColor(Color.BLACK);
							}
							// The raw question text is kept as the tag, so checkAnswers can append
							// MISSING, WRONG or CORRECT to it. The TextView is remembered for the
							// next "checks:" or "options:" line.
							if(q.startsWith("checks_q:")) {
								params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
								qv_chk = tv;
								tv.setTag(q.substring(9));
								tv.setText(Html.fromHtml(q.substring(9)));							
							} else if(q.startsWith("options_q:")) {
								params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
								qv_opt = tv;
								tv.setTag(q.substring(10));
								tv.setText(Html.fromHtml(q.substring(10)));		
							} else {
								// A "center:" line spans the full width with centred text. Other
								// plain lines wrap their content.
								if(q.startsWith("center:")) {
									params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
									tv.setGravity(Gravity.CENTER_HORIZONTAL);
									tv.setText(Html.fromHtml(q.substring(q.indexOf("center:") + 7)));									
								} else {
									params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
									tv.setText(Html.fromHtml(q));
								}									
							}
		
							params.setNewLine(true);
							flowContainer.addView(tv, params);						
						}
					}					
				}
			}		
		}	
		
		// Shows the total before submission. onClick later replaces it with "Result: x/y".
		this.scoreView.setText(String.valueOf(this.questionCount) + " Questions");
	}
	
	/**
	 * Grades the quiz by walking the direct children of flowContainer, colouring each answer and
	 * returning the number correct. Blanks turn green or red, radio groups are labelled, and
	 * checked boxes get a tick or a cross.
	 */
	private int checkAnswers() {
		int count = 0;
		
		for(int i=0;i<this.flowContainer.getChildCount();i++) {
			View gc = this.flowContainer.getChildAt(i);
			// In text with blanks, every LinkSpan is graded against its owner's answer. The text
			// is then set again so the new link colours are drawn.
			if(gc instanceof TextView) {
				if(((TextView)gc).getText() instanceof Spannable) {
					SpannableString currentSpannable =  (SpannableString)((TextView)gc).getText();
					LinkSpan[] blockSpans = currentSpannable.getSpans(0,currentSpannable.length(), LinkSpan.class);
					for(LinkSpan span : blockSpans) {
						if(this.matchesAnswer(span.label, span.owner.answer)) {
							count += 1;
							span.linkColor = Color.rgb(14, 153, 28);
						} else {
							span.linkColor = Color.RED;
						}
					}
					((TextView)gc).setText(new SpannableStringBuilder(currentSpannable), TextView.BufferType.SPANNABLE);
				}				
			} else if(gc instanceof View && gc.getTag() instanceof CheckGroup) {
				// The zero-size marker added at "checks_end" brings its CheckGroup here. Boxes are
				// marked only when exactly the required number are checked.
				CheckGroup cg = (CheckGroup)gc.getTag();
				int count_true = 0;					
				
				for(CheckBox cb : cg.boxes) {
					if(cb.isChecked()) {
						count_true += 1;
					}
				}
				
				// Grading stops at the first check group with missing or extra checks
				if(count_true<cg.count) {
					//Alert for missing checks
					cg.label.setText(Html.fromHtml(cg.label.getTag().toString() + "<b><font color='#D4981B'>MISSING</font></b>"));						
					break;
				} else if(count_true>cg.count) {
					//Alert for wrong checks
					cg.label.setText(Html.fromHtml(cg.label.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
					break;
				} else {
				    // Each checked box tagged 1 scores a point. For a group with count 2 where the
				    // user checks one right and one wrong box, the group adds 1.
				    for(CheckBox cb : cg.boxes) {
				    	if(cb.isChecked()) {
				    		if(cb.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
				    			count += 1;
				    			cb.setText(Html.fromHtml(cb.getText().toString() + "&nbsp;" + "<font color='#328D42'><b>&#10003;</b></font>"));
				    		} else {
				    			cb.setText(Html.fromHtml(cb.getText().toString() + "&nbsp;" + "<font color='#C20E10'><b>&#10007;</b></font>"));
				    		}
				    	}
				    }
				}
			} else if(gc instanceof EditText) {
				EditText editText = (EditText)gc;
				String editAnswer = gc.getTag(R.string.question_solution).toString().replace("}", "");
				String userAnswer = editText.getText().toString(); 
				
				if(userAnswer.trim().length()>0) {
					if(editAnswer.trim().equalsIgnoreCase(userAnswer.trim())) {
						count += 1;
						editText.setBackgroundResource(R.drawable.correct_textview);
					} else {
						editText.setBackgroundResource(R.drawable.wrong_textview);
					}
				} else {
					editText.setBackgroundResource(R.drawable.missing_textview);
					break;//quit
				}
			} else if(gc instanceof RadioGroup) {
				// An unchecked group makes findViewById(-1) return null, which leads to the
				// MISSING label.
				RadioGroup radioGroup = (RadioGroup) gc;
				TextView questionView = (TextView)gc.getTag(R.string.options_question_view);
				int selectedId = radioGroup.getCheckedRadioButtonId();
				RadioButton radioButton = (RadioButton)radioGroup.findViewById(selectedId);
				if(radioButton!=null) {
					if(!radioButton.getTag().toString().equalsIgnoreCase("1")) {
						questionView.setText(Html.fromHtml(questionView.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
					} else {
						questionView.setText(Html.fromHtml(questionView.getTag().toString() + " <b><font color='#4DA844'>CORRECT</font></b>"));
						count += 1;
					}					
				} else {
					questionView.setText(Html.fromHtml(questionView.getTag().toString() + " <b><font color='#B18735'>MISSING</font></b>"));
				}	
				
				// After a selection, the correct option always gets a green tick and a wrong
				// chosen option gets a red cross, so the answer is shown whether or not it was
				// picked.
				for(int j=0;j<radioGroup.getChildCount();j++) {
					if(radioGroup.getChildAt(j) instanceof RadioButton) {
						RadioButton rbChild = (RadioButton) radioGroup.getChildAt(j);
						if(rbChild.getTag().toString().equalsIgnoreCase("1")) {
							rbChild.setText(Html.fromHtml(rbChild.getText().toString() + "&nbsp;" + "<font color='#328D42'><b>&#10003;</b></font>"));
						} else {
							if(rbChild.isChecked()) {
								rbChild.setText(Html.fromHtml(rbChild.getText().toString() + "&nbsp;" + "<font color='#C20E10'><b>&#10007;</b></font>"));
							}
						}
					}
				}												
			} else if(gc instanceof TableLayout) {
				// Tables are searched row by row and cell by cell, because their blanks sit inside
				// TableRows and not directly in flowContainer.
				TableLayout tl = (TableLayout) gc;
					for(int j=0;j<tl.getChildCount();j++) {
						View childRow = tl.getChildAt(j);
						if(childRow instanceof TableRow) {
							TableRow tr = (TableRow)childRow;
							for(int k=0;k<tr.getChildCount();k++) {
								View childTextView = tr.getChildAt(k);
								if(childTextView instanceof TextView) {
									if(((TextView)childTextView).getText() instanceof Spannable) {
										TextView tv = (TextView) childTextView;
										SpannableString currentSpannable =  (SpannableString)tv.getText();
										LinkSpan[] blockSpans = currentSpannable.getSpans(0,currentSpannable.length(), LinkSpan.class);
										for(LinkSpan span : blockSpans) {
											if(this.matchesAnswer(span.label, span.owner.answer)) {
												count += 1;
												span.linkColor = Color.rgb(14, 153, 28);
											} else {
												span.linkColor = Color.RED;
												// An empty wrong blank stops grading the rest of the
												// spans in that cell only. The other cells and rows
												// are still checked.
												if(span.label.trim().length()<=0) {
													break;
												}
											}
										}
										tv.setText(new SpannableStringBuilder(currentSpannable), TextView.BufferType.SPANNABLE);								
									}																		
								}
							}
						}				
					}							
				}
		}
		
		// Set even when grading stopped early, so the submit button will not grade again.
		this.answersChecked = true;
		
		return count;
	}
	
	/**
	 * Moves the flipper from currentTab to the chosen child, which assumes the children are in tab
	 * order 0, 1, 2. Going from 0 to 2 uses showPrevious and from 2 to 0 uses showNext, because
	 * ViewFlipper wraps around at either end.
	 */
	public void selectTab(int tabIndex) {	
		this.tab1Line.setVisibility(View.INVISIBLE);
		this.tab2Line.setVisibility(View.INVISIBLE);
		this.tab3Line.setVisibility(View.INVISIBLE);
		
		// Selecting the tab already shown moves nothing. Only the underline is refreshed.
		if(tabIndex==0) {
			this.tab1Line.setVisibility(View.VISIBLE);
			if(currentTab==1) {
				flipper.showPrevious();
			} else if(currentTab==2) {
				flipper.showNext();
			}				
			currentTab = 0;
		} else if(tabIndex==1) {
			this.tab2Line.setVisibility(View.VISIBLE);
			if(currentTab==0) {
				flipper.showNext();
			} else if(currentTab==2) {
				flipper.showPrevious();
			}				
			currentTab = 1;				
		} else if(tabIndex==2) {
			this.tab3Line.setVisibility(View.VISIBLE);
			if(currentTab==0) {
				flipper.showPrevious();
			} else if(currentTab==1) {
				flipper.showNext();
			}				
			currentTab = 2;
		}		 
	}	
	
	/**
	 * Starts a DownloadManager request for the lesson audio unless one with the same file name is
	 * already active. It then polls the request on a worker thread to show the percentage.
	 */
	private void downloadAudio() {
		if(!AppUtils.isNetworkAvailable(activity)) {
			AppUtils.showAlert(activity, "Network unavailable!");		
			return;
		}
		
		this.progressText.setVisibility(View.VISIBLE);
		DownloadManager.Query q = new DownloadManager.Query();
		// The combined flag matches requests that are paused, pending or running. Finished or
		// failed ones do not block a new download.
		q.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

		Cursor c = downloadManager.query(q);
		int index = c.getColumnIndex(DownloadManager.COLUMN_URI);
		c.moveToFirst();
		boolean isExist = false;

		// Compares the file name at the end of each active request's URI with audioFileName,
		// ignoring case.
		while (!c.isAfterLast()) {
			if (!isExist && this.audioFileName.equalsIgnoreCase(AppUtils.getFileName(c.getString(index)))) {
				isExist = true;
			}
			c.moveToNext();
		}
		
		c.close();

		if (!isExist) {
			// Removes the old copy before a new download is sent to the same path that togglePlayback
			// checks; a running download of it is left alone.
			this.deleteAudioFile();
			// Reaches this point only when no matching download is active. A new request then goes
			// to the same relative path that playback reads, over Wi-Fi or mobile data but not
			// when roaming.
			Uri uri = Uri.parse(this.audioUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setTitle("American English");
			request.setDescription("Downloading audio");
			request.setDestinationInExternalFilesDir(activity, null, this.audioDir + "/" + this.audioFileName);
			downloadId = downloadManager.enqueue(request);		
			
			(new Thread(new Runnable() {
	
				@Override
				public void run() {
					// Queries the request by id over and over until it reports success or failure,
					// or until it vanishes from DownloadManager.
					boolean downloading = true;
	
					while (downloading) {
	
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(downloadId);
	
						Cursor cursor = downloadManager.query(q);
						if(cursor.getCount()<1 || !cursor.moveToFirst()){
						    cursor.close();
						    break;
						}					
						int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
							downloading = false;
						}
	
						// When the total size is unknown, bytes_total is not positive and the
						// percentage is not updated.
						if(bytes_total>0){
				            // The 100L makes the product a long. At 30,000,000 bytes, 30,000,000 ×
				            // 100 is 3,000,000,000, which would overflow an int.
				            downloadPercent = (int) ((bytes_downloaded * 100L) / bytes_total);
				            activity.runOnUiThread(new Runnable() {
				                public void run() {				                	
				                	progressText.setText(String.valueOf(downloadPercent) + "%");
				                }
				            });
				        }
	
						cursor.close();
	
					}
	
				}
	
			})).start();
		} else {
			AppUtils.showAlert(activity, "The file is being downloaded.");
		}
	}
	
	/**
	 * Adds a banner ad to the adViewContainer layout. The view is shown when an ad loads and
	 * hidden on failure.
	 */
	private void loadAd(View view) {
		try {
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.adViewContainer);
			this.adView = new AdView(activity);
			this.adView.setAdSize(AdSize.SMART_BANNER);
			this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			this.adView.setAdListener(new AdListener() {
				  @Override
				  public void onAdLoaded() {
					  adView.setVisibility(View.VISIBLE);
				  }
				  
	              @Override
	              public void onAdFailedToLoad(int errorCode) {
	            	  adView.setVisibility(View.GONE);
	              }			  
				} );
			this.adView.setVisibility(View.VISIBLE);				
			layout.addView(this.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			this.adView.loadAd(adRequest);		
		} catch (NoClassDefFoundError e) {
			if(this.adView!=null) {
				this.adView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if(this.adView!=null) {
				this.adView.setVisibility(View.GONE);
			}
		}			
	}	
	
    /**
     * The order matters here. The item and its asset text come first, then the level's folders,
     * the views and audioUrl, and only then showContent, which uses them. The recording controls
     * and the receiver are set up last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
    	// Reads the ExamPart passed under "data". Everything below depends on its number and
    	// level.
    	this.newsItem = (ExamPart) this.getArguments().getSerializable("data");    	
    	// Items up to number 57 in levels 1 and 2 take their text from bundled assets, which
    	// replaces the description that was passed in.
    	if(this.newsItem.number<=57 && (this.newsItem.level==1 || this.newsItem.level==2)) {
    		this.newsItem.description = AppUtils.readAssetFile(activity, "data/voanews" + this.newsItem.level + "/" + this.newsItem.number + ".txt");
    	}
    	
    	((MainActivity)activity).setActionBarTitle(this.newsItem.name);
		// Sets up the database that setFavorite and saveLastVisit use through AppUtils.appDb.
		AppUtils.initAppDb(activity);
				
		// Only levels 1 to 5 get folders; any other value leaves audioDir, imageDir and
		// audioUrl null.
		if(this.newsItem.level==1) {
			this.audioDir = AppUtils.newsKey1;
			this.imageDir = AppUtils.newsImageUrl1;
		} else if(this.newsItem.level==2) {
			this.audioDir = AppUtils.newsKey2;
			this.imageDir = AppUtils.newsImageUrl2;
		} else if(this.newsItem.level==3) {
			this.audioDir = AppUtils.newsKey3;
			this.imageDir = AppUtils.newsImageUrl3;
		} else if(this.newsItem.level==4) {
			this.audioDir = AppUtils.newsKey4;
			this.imageDir = AppUtils.newsImageUrl4;
		} else if(this.newsItem.level==5) {
			this.audioDir = AppUtils.newsKey5;
			this.imageDir = AppUtils.newsImageUrl5;
		}
		
		//Initialize components
		this.flipper = (ViewFlipper) view.findViewById(R.id.viewflipper);
		// Views looked up from the inflated layout. showContent and buildQuiz write into them, so
		// these lookups must come before showContent is called.
		this.flowContainer = (FlowLayout) view.findViewById(R.id.flowContainer);
		this.tab1Selector = (RelativeLayout) view.findViewById(R.id.relTab1Selector);
		this.tab2Selector = (RelativeLayout) view.findViewById(R.id.relTab2Selector);
		this.tab3Selector = (RelativeLayout) view.findViewById(R.id.relTab3Selector);		
		this.tab1Line = (TextView) view.findViewById(R.id.txtTab1Line);
		this.tab2Line = (TextView) view.findViewById(R.id.txtTab2Line);
		this.tab3Line = (TextView) view.findViewById(R.id.txtTab3Line);		
		this.image = (ImageView) view.findViewById(R.id.imgImage);
		this.scoreView = (TextView) view.findViewById(R.id.txtScore);
		this.scoreView.setText("");
		this.waitingLayout = (RelativeLayout) view.findViewById(R.id.relWaiting);
		this.waitingText = (TextView) view.findViewById(R.id.textWaiting);
					
		//Set listener
		view.findViewById(R.id.submit_btn).setOnClickListener(this);
		// All three tab headers and the submit button route to this fragment's onClick.
		this.tab1Selector.setOnClickListener(this);
		this.tab2Selector.setOnClickListener(this);
		this.tab3Selector.setOnClickListener(this);
		
		this.contentView = (TextView) view.findViewById(R.id.txtContent);
		this.vocabView = (TextView) view.findViewById(R.id.txtVocabList);   	    	
    	this.progressText = (TextView)view.findViewById(R.id.txtProgress);
    	this.progressText.setText("");
    	// The local file name and the remote URL share the "<number>.mp3" name, so a downloaded
    	// file and the stream hold the same audio.
    	this.audioFileName = this.newsItem.number + ".mp3";
    	if(this.newsItem.level==1) {
    		this.audioUrl = AppUtils.newsBaseUrl1 + audioFileName;
    	} else if(this.newsItem.level==2) {
    		this.audioUrl = AppUtils.newsBaseUrl2 + audioFileName;
    	} else if(this.newsItem.level==3) {
    		this.audioUrl = AppUtils.newsBaseUrl3 + audioFileName;
    	} else if(this.newsItem.level==4) {
    		this.audioUrl = AppUtils.newsBaseUrl4 + audioFileName;
    	} else if(this.newsItem.level==5) {
    		this.audioUrl = AppUtils.newsBaseUrl5 + audioFileName;
    	}
    	
		this.seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		this.playButton = (ImageButton) view.findViewById(R.id.play_btn);
		
		// Created looping here. togglePlayback sets its data source on the first play tap.
		this.player = new MediaPlayer();
		this.player.setLooping(true);
	    
	    view.findViewById(R.id.download_btn).setOnClickListener(this);
	    view.findViewById(R.id.play_btn).setOnClickListener(this);	    	    
	    this.showContent();
	   
	    //Initialize record components
	    this.recordTimer = (Chronometer) view.findViewById(R.id.recordTime);
		// A tag of "0" means idle and "1" means recording. toggleRecording reads it to choose
		// between starting and finishing.
		this.startRecordingView = (TextView) view.findViewById(R.id.txtStartRecording);
		this.startRecordingView.setTag("0");
		this.playRecordingView = (TextView) view.findViewById(R.id.txtPlayRecording);
		this.stopPlayRecordingView = (TextView) view.findViewById(R.id.txtStopPlayRecording);	    
	    
	    //Set record listener
	    this.startRecordingView.setOnClickListener(this);        
		this.recordTimer.setOnClickListener(this);	    
		this.playRecordingView.setOnClickListener(this);
		this.stopPlayRecordingView.setOnClickListener(this);
		
		// The play and stop labels start in the highlight colour. The play label turns white only
		// when a recording file for this item already exists.
		this.hasRecording = false;
		this.highlightPlayLabel();
		this.highlightStopLabel();
		//Check if new or old recording
		File file = new File(this.activity.getExternalFilesDir(null), AppUtils.recordingNewsPrefix + this.newsItem.level +"/" + this.newsItem.number +".news.3gp");
		if(file.exists()) {
			this.hasRecording = true;
			this.resetPlayLabel();
		}    
    	    
	    // The DownloadManager service serves the download button, the polling thread and the
	    // receiver.
	    this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	    
	    //Listen for completed downloads
	    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
		// as the view.
		downloadReceiver = new DownloadReceiver();
		activity.registerReceiver(downloadReceiver, filter);
	    
		// Starts on the text tab. currentTab is still 0, so the flipper is not moved.
		this.selectTab(0);
		//Save last visit, under the key of the list that shows the lesson: level 1 lessons are
		//listed with level 2 (DbHelper.getAllNewsByLevel), whose list reads "NEWS_2"
		AppUtils.appDb.saveLastVisit("NEWS_" + (this.newsItem.level==1 ? 2 : this.newsItem.level), this.newsItem.number);
    
       	// Loaded last, after the content is in place, so a slow or failing ad does not hold up the
       	// lesson.
       	this.loadAd(view);
    	
        return view;
    }
        
    /**
     * Stores the host as a FragmentActivity. The rest of the fragment uses this field instead of
     * getActivity().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (FragmentActivity)context;
    }
    
    /**
     * Keeps the menu so setFavorite can change the bookmark icon. isFavorite starts false each
     * time the fragment is created and changes only through setFavorite.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.menu_news_detail, menu);
    	this.menu = menu;
    	super.onCreateOptionsMenu(menu, inflater);
    }  
    
    //Start playing audio
    public void playAudio(String audio_file, Button button) {
    	// A clip plays only while none is playing. While one plays, a tap on another clip's button
    	// (still reading "Tap to Listen") is ignored. A tap on the playing clip's button (reading
    	// "Stop") stops and releases it.
    	try {
			if(this.listening) {
				if(button.getText().toString().equalsIgnoreCase("Tap to Listen")) {
					return;
				}
				if(this.listenPlayer!=null) {
					if(this.listenPlayer.isPlaying()) {
						this.listenPlayer.stop();
						this.listenPlayer.release();
						this.listening = false;
						button.setText("Tap to Listen");
					}
				}
				return;
			}
			
			// Clips are played only from the downloaded listening folder. With no local file the
			// user is asked to download first.
			String audioPath = AppUtils.listeningDir + "/" + audio_file;
			File f = new File(activity.getExternalFilesDir(null), audioPath);
			
			if(!f.exists()) {
				AppUtils.showAlert(activity, "Please download audios before listening.");
			} else {
				this.listening = true;  
				if(button!=null) {
					button.setText("Stop");
				}
				// MediaPlayer.create returns an already prepared player, so start can follow at
				// once.
				this.listenPlayer = MediaPlayer.create(activity, Uri.parse(activity.getExternalFilesDir(null).getPath() + "/" + audioPath));		
				this.listenPlayer.start();
				// On completion the player releases itself and resets the flag and button.
				// onDestroyView therefore releases listenPlayer only while a clip is still
				// playing.
				this.listenPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    @Override
				    public void onCompletion(MediaPlayer mp) {
				    	listening = false;
				    	mp.release();
				    	if(button!=null) {
				    		button.setEnabled(true);	
				    		button.setText("Tap to Listen");
				    	}				    	
				    }
				});						
			}			
		} catch (Exception e) {
			listening = false;
			if(button!=null) {
	    		button.setEnabled(true);	
	    		button.setText("Tap to Listen");
	    	}
		}    	
    }
    
	/**
	 * The dictionary item opens an empty dialog, and the bookmark item flips isFavorite through
	 * setFavorite. Other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.action_dict:
	    	this.showDictionary();
	        return true;
	    case R.id.action_bookmark:
	    	 if(this.isFavorite) {
	    		 this.setFavorite(false);
	    	 } else {
	    		 this.setFavorite(true);
	    	 }
	    	 return true;
	    default:
	        return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be called
	 * for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	this.setHasOptionsMenu(true);
	}

	
	/**
	 * White marks the play label as usable. highlightPlayLabel's colour is used while no recording
	 * exists.
	 */
	private void resetPlayLabel() {
		this.playRecordingView.setTextColor(Color.WHITE);
	}
	
	private void resetStopLabel() {
		this.stopPlayRecordingView.setTextColor(Color.WHITE);
	}	
	
	/**
	 * Only the seek bar updates stop here, not the player. The updates start again on the next
	 * startPlayer call.
	 */
	@Override
	public void onPause() {
		super.onPause();
    	this.handler.removeCallbacks(this.progressUpdater);
	}	
	
	/**
	 * Frees every media object this fragment holds. player is set to null so a pending
	 * progressUpdater stops rescheduling itself, and the receiver from onCreateView is
	 * unregistered.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.seekBar = null;
        if(player!=null) {
            if(player.isPlaying()) {
            	player.stop();
            }
        	player.release();  
        	player = null;
        }
        // The quiz clip, the recording's player and the recorder are released too, so the
        // microphone and the players are not held after the screen is left.
        if(listening) {
        	listenPlayer.release();
        }
        if(recordingPlayer!=null) {
        	recordingPlayer.release();
        	recordingPlayer = null;
        }
        if(recorder!=null) {
        	recorder.release();
        	recorder = null;
        }
        // Pairs with the registerReceiver call in onCreateView.
        this.activity.unregisterReceiver(this.downloadReceiver);
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}

	/**
	 * One handler for every click this fragment registers, dispatched by view id.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.download_btn:
			String audioPath = this.audioDir + "/" + this.audioFileName;
			File file = new File(activity.getExternalFilesDir(null), audioPath);
			// An existing download needs confirmation first, because downloadAudio deletes the old
			// file before fetching it again.
			if(file.exists()) {
		        AlertDialog dlg = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
		        .setTitle("Download")
		        .setMessage("Audio has been downloaded. Do you want to download again?")
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	downloadAudio();
		            }
		        })
		        .setNegativeButton(android.R.string.no, null)
		        .create();
		        dlg.show();
		    } else {
		    	this.downloadAudio();
		    }
			break;	
		case R.id.play_btn:
			this.togglePlayback();
			break;
			
        case R.id.txtStartRecording:
        	toggleRecording(view);
            break;
            
        case R.id.txtPlayRecording:
        	playRecording(view);
            break;
            
        case R.id.txtStopPlayRecording:
        	onStopPlayClick(view);
            break;
            
        case R.id.recordTime:
        	onRecordTimeClick(view);
            break;
            
		case R.id.relTab1Selector:
			this.selectTab(0);
			break;
			
		case R.id.relTab2Selector:
			this.selectTab(1);
			break;	
			
		case R.id.relTab3Selector:
			this.selectTab(2);
			break;				
		case R.id.submit_btn:
			// The quiz can be submitted once. After checkAnswers has run, only a notice is shown.
			if(!this.answersChecked) {
		        AlertDialog dlg = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
		        .setTitle("Quiz")
		        .setMessage("Do you want to submit?")
		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Shows the number correct over questionCount, for example "Result: 7/10".
		            	int solutionCount = checkAnswers();
		        		scoreView.setText("Result: " + String.valueOf(solutionCount) + "/" + String.valueOf(questionCount));
		            }
		        })
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .create();
		        dlg.show();		        			        		
			} else {
				AppUtils.showAlert(activity, "You've submitted your quiz.");
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Toggles playback of this item's recording at the recordings prefix path. It does nothing
	 * while hasRecording is false.
	 */
	public void playRecording(View view) {
		try {
			if(this.hasRecording==false) {
				return;
			}
			
			File file = new File(this.activity.getExternalFilesDir(null), AppUtils.recordingNewsPrefix + this.newsItem.level + "/" + this.newsItem.number +".news.3gp");
			if(file.exists()) {
				if(recordingPaused) {
					playRecordingView.setText("Play");
					if(recordingPlayer!=null) {
						recordingPlayer.pause();
					}
				} else {
					// Any earlier player is released and a new one is prepared, so playback always
					// starts at the beginning of the file.
					playRecordingView.setText("Pause");
					if(recordingPlayer!=null) {
						recordingPlayer.release();
					}
					recordingPlayer = new MediaPlayer();
					recordingPlayer.setLooping(false);
					
					resetStopLabel();
					recordingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					    @Override
					    public void onCompletion(MediaPlayer mp) {
					    	stopRecordingPlayer();
					    }
					});						
					
					try {
						recordingPlayer.setDataSource(this.activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.recordingNewsPrefix + this.newsItem.level + "/" + this.newsItem.number +".news.3gp");
						recordingPlayer.prepare();
						recordingPlayer.start();
						Toast.makeText(this.activity, "Playing your recording...", Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						// If the file cannot be opened, the controls return to their idle look and
						// the paused flag is not toggled.
						recordingPlayer.release();
						recordingPlayer = null;
						playRecordingView.setText("Play");
						highlightStopLabel();
						return;
					}				
				}			
				// Flipped only after a pause or a successful start, so the next tap does the
				// opposite.
				recordingPaused = !recordingPaused;
			} else {
				AppUtils.showAlert(activity, "Record file missing!");
			}
		} catch (Exception e) {}		
	}
	
	/**
	 * Also works when no player exists. It always restores the Play label, clears the flag and
	 * dims the stop label, which is why toggleRecording calls it before recording.
	 */
	private void stopRecordingPlayer() {
		if(recordingPlayer!=null) {
			recordingPlayer.stop();
			recordingPlayer.release();
			recordingPlayer = null;
		}
		playRecordingView.setText("Play");
		recordingPaused = false;
		highlightStopLabel();
	}
	
	/**
	 * Acts only while the recording plays (recordingPaused is true). Otherwise there is nothing to
	 * stop.
	 */
	public void onStopPlayClick (View view)	{	
		if(this.hasRecording==false) {
			return;
		}
		if(this.recordingPaused==false) {
			return;
		}
		
		this.stopRecordingPlayer();
		Toast.makeText(this.activity, "Stopped.", Toast.LENGTH_LONG).show();			
	}	
	
	/**
	 * Asks for microphone access with request code 1. toggleRecording returns right after asking,
	 * so recording starts only on a later tap.
	 */
	private void requestRecordPermission() {
		int REQUEST_RECORD_AUDIO_PERMISSION = 1;
		
		String[] permissions = new String[]{android.Manifest.permission.RECORD_AUDIO};
        if (!AppUtils.hasPermissions(this.activity, permissions)) {
        	ActivityCompat.requestPermissions(this.activity, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
        }
	}
	
	/**
	 * Starts a new AMR-NB 3GP recording at the item's recording path, overwriting any earlier
	 * file. It dims the playback labels while recording.
	 */
	private void startRecording() {		
		try {
			this.highlightPlayLabel();
			this.highlightStopLabel();
			this.hasRecording = false;
			this.recordTimer.setBase(SystemClock.elapsedRealtime());
			this.recordTimer.start();
			this.startRecordingView.setText("Finish");	
			// Tag "1" tells the next toggleRecording call to finish instead of starting.
			this.startRecordingView.setTag("1");		
			
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.recordingNewsPrefix + this.newsItem.level + "/" + this.newsItem.number +".news.3gp");
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// If prepare fails, its message is shown and start is still called. An exception from
			// start reaches the outer catch, which shows a second alert.
			try {
				recorder.prepare();
			} catch (IOException e) {
				AppUtils.showAlert(activity, e.getMessage());
			}
			recorder.start();
			Toast.makeText(activity, "Recording...", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			AppUtils.showAlert(activity, e.getMessage() + "=Error. Please close this and record again.");
		}
	}
	
	/**
	 * Tapping the timer does the same as tapping the record label.
	 */
	public void onRecordTimeClick(View view) {
		this.toggleRecording(view);
	}
	
	/**
	 * Starts or finishes a recording depending on the label's tag. Any playback of the old
	 * recording is stopped first, so it is never playing while the microphone records.
	 */
	public void toggleRecording(View view) {
		try {
			String[] permissions = new String[]{android.Manifest.permission.RECORD_AUDIO};
	        if (!AppUtils.hasPermissions(activity, permissions)) {
	        	this.requestRecordPermission();
	        	return;
	        } else {
	        	//Before record button clicked, stop the player
	        	this.stopRecordingPlayer();
	        	
				if(startRecordingView.getTag().toString()=="0") {
					//Check whether or not recording file exists
					File file = new File(activity.getExternalFilesDir(null), AppUtils.recordingNewsPrefix + this.newsItem.level + "/" + this.newsItem.number +".news.3gp");				
					// An existing file needs confirmation before startRecording overwrites it.
					// Choosing no leaves everything unchanged.
					if(file.exists()) {
						new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
				    	.setTitle("Recording")
				    	.setMessage("Do you want to overwrite your old recording?")
				    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				  	      public void onClick(DialogInterface dialog, int which) { 
				  	    	  startRecording();
				  	      }
				  	    })
				  	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				  	      public void onClick(DialogInterface dialog, int which) { 				  	        
				  	      }
				  	    })
				  	    .setIcon(android.R.drawable.ic_dialog_dialer)
				  	    .show();		
					} else {
						this.startRecording();
					}
				} else {
					// Finishing marks the recording as present and turns the play label white. The
					// recorder is stopped and released, so a new one is built for the next take.
					resetPlayLabel();
					this.hasRecording = true;				
					recordTimer.stop();
					this.startRecordingView.setText("Start Recording");
					this.startRecordingView.setTag("0");
					recorder.stop();
					recorder.release();
					recorder = null;
					Toast.makeText(activity, "Successful.", Toast.LENGTH_LONG).show();
				}			
	        }
		} catch (Exception e) {
			// After any failure the tag and label return to idle, so the next tap tries to start
			// again.
			this.startRecordingView.setTag("0");
			recordTimer.stop();
			this.startRecordingView.setText("Start Recording");
			Toast.makeText(activity, "Error. Please try again.", Toast.LENGTH_LONG).show();
		}
	}
		
	/**
	 * Colour for the play label while no recording is available. resetPlayLabel turns it back to
	 * white.
	 */
	private void highlightPlayLabel() {
		playRecordingView.setTextColor(Color.rgb(126, 237, 235));
	}
	
	/**
	 * Colour for the stop label whenever nothing is playing. resetStopLabel turns it white while
	 * the recording plays.
	 */
	private void highlightStopLabel() {
		stopPlayRecordingView.setTextColor(Color.rgb(126, 237, 235));
	}
}
