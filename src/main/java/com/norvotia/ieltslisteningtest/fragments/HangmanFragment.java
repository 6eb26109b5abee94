/*
 * Runs a hangman word game over one word set, chosen by the "wordset" argument. onCreateView loads
 * and shuffles the words, then startNextWord masks the current word and builds letter buttons.
 * Each button press goes to onLetterPressed, which reveals matching letters or counts a miss. A
 * word ends at ten misses or when every letter is revealed, and a solved word raises roundScore
 * and may store a new best score per word set in SharedPreferences "hangman". The Next button
 * shows an interstitial ad if one has loaded, and closing it, or pressing Next with no ad ready,
 * goes on through proceedToNextWord. These methods share wordIndex, maskedWord, wrongGuesses and
 * roundScore.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apmem.tools.layouts.FlowLayout;

public class HangmanFragment extends Fragment implements View.OnClickListener
{
	private FlowLayout letterButtons;
	private TextView answerView, scoreView, bestScoreView;
	private ImageView hangmanImage, doneImage;
	private ImageButton playSoundButton;
	private RelativeLayout wordLayout;
	private androidx.fragment.app.FragmentActivity activity;
	private boolean isPlaying;
	private String maskedWord;
	/**
	 * wrongGuesses runs from 0 to 10, and 10 ends the word. roundScore counts the words solved in
	 * a row and is reset after a loss.
	 */
	private int wrongGuesses = 0, wordIndex, roundScore, bestScore = 0;
	private ArrayList<String> words;
	/**
	 * Pool of filler letters used to pad the buttons up to twenty.
	 */
	private final String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private int wordSetId;
	private double screenInches;
	private com.google.android.gms.ads.InterstitialAd interstitialAd;
	private com.google.android.gms.ads.AdView adView;
	private Button nextButton;

	/**
	 * The key ends with wordSetId, so each word set keeps its own best. It writes only when
	 * roundScore beats bestScore, and commit saves synchronously.
	 */
	private void saveBestScore()
	{
		if (roundScore > bestScore)
		{
			bestScore = roundScore;
			SharedPreferences hangmanData = activity.getSharedPreferences("hangman", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = hangmanData.edit();
			editor.putInt("hangman_bestscore_" + wordSetId, roundScore);
			editor.commit();
		}
	}

	/**
	 * Gives one underscore per character, so a five-letter word becomes "_____".
	 */
	private String maskWord(String word, int[] positions)
	{
		String masked = "";
		for (int i = 0; i < word.length(); i++)
			masked += "_";
		return masked;
	}

	private void onLetterPressed(Button button)
	{
		// Once ten misses are reached, further presses are ignored until the next word starts.
		if (wrongGuesses == 10)
			return;

		// A masked word with no underscores is already solved, so extra presses do nothing.
		if (!maskedWord.contains("_"))
			return;

		// Disabling the button first means each letter can be guessed only once per word.
		setButtonEnabled(button, false);

		String original = words.get(wordIndex).trim();
		String guess = button.getText().toString();
		StringBuilder buffer = new StringBuilder(maskedWord);
		boolean isGuessOk = false;

		// For example, "Apple" with guess "P" turns "_____" into "_pp__", keeping the letter case
		// of the stored word.
		for (int i = 0; i < original.length(); i++)
		{
			String c = String.valueOf(original.charAt(i));
			if (c.equalsIgnoreCase(guess))
			{
				buffer.setCharAt(i, original.charAt(i));
				isGuessOk = true;
			}
		}

		if (isGuessOk)
		{
			maskedWord = buffer.toString();
		}
		else
		{
			wrongGuesses++;
			updateHangmanImage();
		}

		answerView.setText(formatWord(maskedWord));

		// The tenth miss offers REPLAY; proceedToNextWord then sees the loss and zeroes
		// roundScore.
		if (wrongGuesses == 10)
		{
			wordLayout.setBackgroundColor(getResources().getColor(R.color.hangman_fail));
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setText("REPLAY");
		}

		// The comparison ignores case because maskedWord holds the stored word's letters while the
		// buttons are upper case.
		if (maskedWord.trim().equalsIgnoreCase(words.get(wordIndex).trim()))
		{
			wordLayout.setBackgroundColor(getResources().getColor(R.color.hangman_correct));
			roundScore++;
			scoreView.setText(String.valueOf(roundScore));
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setText("CONTINUE");
			hangmanImage.setVisibility(ImageView.INVISIBLE);
			doneImage.setVisibility(ImageView.VISIBLE);
			playSoundButton.setVisibility(ImageButton.VISIBLE);

			playSound(R.raw.coinpickup);

			// saveBestScore checks the same condition itself and updates bestScore before the view
			// refreshes.
			if (roundScore > bestScore)
			{
				saveBestScore();
				updateBestScoreView();
			}
		}
	}

	private void setButtonEnabled(Button button, final boolean enabled)
	{
		button.setEnabled(enabled);
		// The background swap shows the disabled state, since the button stays visible.
		button.setBackgroundResource(enabled ? R.drawable.button0 : R.drawable.button0_disabled);
	}

	/**
	 * The listener hides the banner if loading fails and shows it once loaded. A missing ads
	 * library at runtime raises NoClassDefFoundError, which is caught here so the game still runs.
	 */
	private void setupBannerAd(View view)
	{
		try
		{
			LinearLayout adViewContainer = (LinearLayout) view.findViewById(R.id.adViewContainer);

			String adUnitId = "YOUR_BANNER_AD_UNIT_ID";
			adView = new com.google.android.gms.ads.AdView(activity);
			adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
			adView.setAdUnitId(adUnitId);

			adView.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded()
				{
					adView.setVisibility(View.VISIBLE);
				}
			});

			adView.setVisibility(View.VISIBLE);
			adViewContainer.addView(adView);
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		catch (NoClassDefFoundError ex)
		{
			if (adView == null)
				return;
			adView.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			if (adView == null)
				return;
			adView.setVisibility(View.GONE);
		}
	}

	private void playSound(int id)
	{
		MediaPlayer mp = MediaPlayer.create(activity, id);
		// The player is released once playback finishes, so repeated wins do not hold on to
		// players.
		mp.start();

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
	}

	private void addLetterButton(String letter)
	{
		// For example, a 5.5-inch screen gets margin 50 and a 4.6-inch one gets 26. The margin is
		// added in pixels to the pixel size of 30sp to make square buttons.
		int margin = screenInches > 4.7f ? 50 : 26;

		Button b = new Button(activity);
		b.setText(letter.toUpperCase());
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		b.setTextColor(Color.rgb(52, 53, 54));
		b.setPadding(0, 0, 0, 0);
		b.setBackgroundResource(R.drawable.button0);

		int size = margin + AppUtils.spToPx(30.0f, activity);

		ViewGroup.MarginLayoutParams params = new FlowLayout.LayoutParams(size, size);
		// Ten-pixel gaps above and to the left keep the buttons apart inside the FlowLayout.
		params.setMargins(10, 10, 0, 0);
		b.setLayoutParams(params);
		b.setGravity(Gravity.CENTER);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onLetterPressed((Button) view);
			}
		});

		letterButtons.addView(b);
	}

	/**
	 * Puts a space after each character, trims the last one and uppercases, so "_pp__" shows as "_
	 * P P _ _".
	 */
	private String formatWord(String s)
	{
		String r = "";
		for (int i = 0; i < s.length(); i++)
		{
			r += String.valueOf(s.charAt(i)) + " ";
		}
		return r.trim().toUpperCase();
	}

	private void updateHangmanImage()
	{
		// Zero misses clears the image, and misses 1 to 10 pick the matching stage drawable; other
		// counts leave the image unchanged.
		if (wrongGuesses == 0)
			hangmanImage.setBackgroundResource(0);
		else
			if (wrongGuesses == 1)
				hangmanImage.setBackgroundResource(R.drawable.hangman_01);
			else if (wrongGuesses == 2)
				hangmanImage.setBackgroundResource(R.drawable.hangman_02);
			else if (wrongGuesses == 3)
				hangmanImage.setBackgroundResource(R.drawable.hangman_03);
			else if (wrongGuesses == 4)
				hangmanImage.setBackgroundResource(R.drawable.hangman_04);
			else if (wrongGuesses == 5)
				hangmanImage.setBackgroundResource(R.drawable.hangman_05);
			else if (wrongGuesses == 6)
				hangmanImage.setBackgroundResource(R.drawable.hangman_06);
			else if (wrongGuesses == 7)
				hangmanImage.setBackgroundResource(R.drawable.hangman_07);
			else if (wrongGuesses == 8)
				hangmanImage.setBackgroundResource(R.drawable.hangman_08);
			else if (wrongGuesses == 9)
				hangmanImage.setBackgroundResource(R.drawable.hangman_09);
			else if (wrongGuesses == 10)
				hangmanImage.setBackgroundResource(R.drawable.hangman_10);
	}

	private void loadBestScore()
	{
		SharedPreferences hangmanData = activity.getSharedPreferences("hangman", Context.MODE_PRIVATE);
		// When this word set has no saved best score, the default is 0.
		bestScore = hangmanData.getInt("hangman_bestscore_" + wordSetId, 0);
	}

	private double screenDiagonalInches()
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Pixels divided by dots per inch gives inches. For example, 1080 by 1920 at 480 dpi gives
		// 2.25 and 4.0, and the diagonal is about 4.59, which is under the 4.7 threshold.
		double wi = (double) width / (double) dm.xdpi;
		double hi = (double) height / (double) dm.ydpi;
		return Math.sqrt(Math.pow(wi, 2.0) + Math.pow(hi, 2.0));
	}

	private void setupInterstitialAd()
	{
		try
		{
			interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			final com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();

			// Closing the ad both loads the next one and starts the next word, so after an ad the
			// game continues from here rather than from onClick.
			interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdLoaded()
				{
				}

				@Override
				public void onAdClosed()
				{
					// load the next interstitial, then continue with the game
					interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

					proceedToNextWord();
				}
			});
			interstitialAd.loadAd(builder.build());
		}
		catch (NoClassDefFoundError ex)
		{
		}
		catch (Exception ex)
		{
		}
	}

	private void loadWords()
	{
		// The word list is shuffled each time the view is created, so the order differs between
		// sessions.
		words = AppUtils.words1Db.getWordList(wordSetId);
		Collections.shuffle(words);
	}

	private void proceedToNextWord()
	{
		// A lost word ends the streak; a solved word keeps roundScore for the next one.
		if (wrongGuesses >= 10)
		{
			roundScore = 0;
			scoreView.setText(String.valueOf(roundScore));
		}
		startNextWord();
	}

	private void updateBestScoreView()
	{
		if (bestScoreView != null)
		{
			bestScoreView.setText(String.valueOf(bestScore));
		}
	}

	private void startNextWord()
	{
		// After the last word, wordIndex goes back to -1 and the list is reshuffled, so the words
		// cycle. With five words, index 4 wraps, and the next word is index 0 of the new order.
		if (wordIndex >= words.size() - 1)
		{
			wordIndex = -1;
			Collections.shuffle(words);
		}

		// With an empty list, wordIndex is -1 and this test (-1 < -1) fails, so no word is shown.
		if (wordIndex < words.size() - 1)
		{
			nextButton.setVisibility(View.INVISIBLE);
			scoreView.setText(String.valueOf(roundScore));
			wordLayout.setBackgroundColor(getResources().getColor(R.color.hangman_normal));
			wrongGuesses = 0;
			updateHangmanImage();
			hangmanImage.setVisibility(ImageView.VISIBLE);
			doneImage.setVisibility(ImageView.INVISIBLE);
			playSoundButton.setVisibility(ImageButton.INVISIBLE);
			// Reloading here lets the view pick up a best score saved during the previous word.
			loadBestScore();
			updateBestScoreView();
			wordIndex++;

			String word = words.get(wordIndex).trim().toUpperCase();

			maskedWord = maskWord(word, null);
			answerView.setText(formatWord(maskedWord));

			// one button per distinct letter of the word, padded with random letters up to 20
			ArrayList<String> buttonList = new ArrayList<String>();
			for (int i = 0; i < word.length(); i++)
			{
				String c = String.valueOf(word.charAt(i));
				if (!buttonList.contains(c))
					buttonList.add(c);
			}

			// For example, "APPLE" yields A, P, L and E, and sixteen more distinct random letters
			// make twenty buttons. A word with twenty or more distinct letters gets no filler.
			if (buttonList.size() < 20)
			{
				int totalNeeded = 20, countAdded = 0;
				int needed = totalNeeded - buttonList.size();

				ArrayList<String> newList = new ArrayList<String>(Arrays.asList(alphabet));
				Collections.shuffle(newList);

				for (int i = 0; i < newList.size(); i++)
				{
					if (countAdded < needed)
					{
						String c = newList.get(i);
						if (!buttonList.contains(c))
						{
							buttonList.add(c);
							countAdded++;
						}
					}
				}
			}

			// Shuffling mixes the word's own letters in with the filler, so they are not shown
			// first.
			Collections.shuffle(buttonList);

			// The previous word's buttons are removed, so old buttons do not stay on screen.
			letterButtons.removeAllViews();
			for (int i = 0; i < buttonList.size(); i++)
				addLetterButton(buttonList.get(i));
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_hangman, container, false);
		((MainActivity) activity).setActionBarTitle("Hangman");
		// The word set id picks the word list, the best-score key and the audio folder.
		wordSetId = getArguments().getInt("wordset");

		// This must run before loadWords, which reads AppUtils.words1Db.
		AppUtils.initWordsDb(activity);
		screenInches = screenDiagonalInches();
		scoreView = (TextView) view.findViewById(R.id.txtScore);
		letterButtons = (FlowLayout) view.findViewById(R.id.flowButtons);
		answerView = (TextView) view.findViewById(R.id.txtAnswer);
		nextButton = (Button) view.findViewById(R.id.btnNext);
		wordLayout = (RelativeLayout) view.findViewById(R.id.relWord);
		hangmanImage = (ImageView) view.findViewById(R.id.imgMan);
		doneImage = (ImageView) view.findViewById(R.id.imgDone);
		playSoundButton = (ImageButton) view.findViewById(R.id.imgPlaySound);
		bestScoreView = (TextView) view.findViewById(R.id.txtBestScore);

		nextButton.setOnClickListener(this);
		playSoundButton.setOnClickListener(this);

		// Starting at -1 lets the first startNextWord increment to index 0.
		wordIndex = -1;
		roundScore = 0;

		loadWords();
		startNextWord();
		setupInterstitialAd();
		setupBannerAd(view);

		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		activity = (androidx.fragment.app.FragmentActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void playAudio(String fileName)
	{
		// A missing file brings up an alert to download it, and any other exception is swallowed
		// so playback failures do not crash the game.
		try
		{
			// Path inside the app's external files dir: wordSetDirPrefix, the word set id, then the
			// file name.
			String fullFileName = AppUtils.wordSetDirPrefix + this.wordSetId + "/" + fileName;
			File file = new File(activity.getExternalFilesDir(null), fullFileName);

			if (!file.exists())
			{
				AppUtils.showAlert(activity, "Please download before listening.");
				return;
			}

			MediaPlayer mediaPlayer = MediaPlayer.create(activity, Uri.parse(activity.getExternalFilesDir(null).getPath() + "/" + fullFileName));
			// create gives null for a file it cannot play, such as a partly downloaded one.
			if (mediaPlayer == null)
			{
				AppUtils.showAlert(activity, "Please download again before listening.");
				return;
			}
			mediaPlayer.start();

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// Cleared only when playback ends normally.
					isPlaying = false;
					mp.release();
				}
			});
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		if (id == R.id.btnNext)
		{
			// interstitialAd stays null when the ad library failed in setupInterstitialAd.
			if (interstitialAd != null && interstitialAd.isLoaded())
				interstitialAd.show();
			else
				proceedToNextWord();
		}
		else
			if (id == R.id.imgPlaySound)
			{
				// The audio file is the trimmed, lowercased word plus ".mp3", so "Apple" plays
				// "apple.mp3".
				playAudio(words.get(wordIndex).trim().toLowerCase() + ".mp3");
			}
	}
}
