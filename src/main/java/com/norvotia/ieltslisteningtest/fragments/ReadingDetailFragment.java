/*
 * Builds and grades a reading quiz screen. buildQuestions reads the asset file "data/tests/e_"
 * plus the section's file name and turns each line, by its prefix, into a view in a FlowLayout:
 * HTML text, spacers, images, tables, radio groups, check-box groups, and text with inline
 * {number^answer} blanks. It counts questions as it goes. Submit runs validateAnswers and, after a
 * confirmation, scoreAnswers, which walks the container's children again and marks each answer;
 * the "score/count" result is then shown and saved through AppUtils.appDb. The submitted flag
 * gates both buttons, and the menu item toggles the stored bookmark.
 */
package com.norvotia.ieltslisteningtest.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.model.AnswerRange;
import com.norvotia.ieltslisteningtest.model.LinkSpan;
import com.norvotia.ieltslisteningtest.model.ListeningSection;
import com.norvotia.ieltslisteningtest.util.AppUtils;

/**
 * Implements View.OnClickListener so the submit and solution buttons both reach onClick, which
 * switches on the view id.
 */
public class ReadingDetailFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onAttach. Every view built here uses it as its context, so it must be set before
	 * onCreateView runs.
	 */
	FragmentActivity hostActivity;
	private ListeningSection section;
	private FlowLayout flowContainer;
	private TextView scoreView;
	/**
	 * Total marks: one per blank, one per radio group, and expectedCount per check-box group. It
	 * is reset at the start of buildQuestions and is the denominator of the result.
	 */
	private int questionCount;
	/**
	 * Becomes true after a confirmed submit. It blocks a second submit and unlocks the solution
	 * button.
	 */
	private boolean submitted = false;
	private SpannableStringBuilder spannableText = null;
	private Button solutionButton;
	private boolean bookmarked = false;
	/**
	 * Options menu captured in onCreateOptionsMenu. Item 0's icon shows the bookmark state, so the
	 * bookmark methods need this to be set.
	 */
	private Menu menu;

	/**
	 * One check-box question parsed from a "checks:" line. question is the text before the "|",
	 * expectedCount is how many boxes to tick, questionView is the preceding "checks_q:" TextView
	 * (its tag keeps the raw HTML), and checkBoxes are the boxes from the following chk/chkx
	 * lines. A zero-size View tagged with this object is added at "checks_end", which is how the
	 * grading loops find the group.
	 */
	private class CheckQuestion {
		public String question;
		public int expectedCount;
		public TextView questionView;
		public ArrayList<CheckBox> checkBoxes;
	}

	/**
	 * Returns exactly blankLength characters of the trimmed text, so a blank whose width equals
	 * its range keeps the text length unchanged; BlankInputListener calls it too. For blankLength
	 * 8, "river" becomes "river___" and "Mississippi" becomes "Mississi".
	 */
	String padOrTruncate(String text, int blankLength) {
		String _text = text.trim();
		int length = _text.length();

		if (length >= blankLength)
			return _text.substring(0, blankLength);

		String res = _text;
		int i;
		for (i = 0; i < blankLength - _text.length(); i++) {
			res += "_";
		}

		return res;
	}

	/**
	 * LinkMovementMethod lets taps reach the clickable blank spans. The spannable buffer lets the
	 * spans be changed later.
	 */
	private void setSpannableText(TextView txtView, String text) {
		txtView.setMovementMethod(LinkMovementMethod.getInstance());
		txtView.setText(parseBlanks(text), TextView.BufferType.SPANNABLE);
	}

	/**
	 * Compares case-insensitively after trimming both sides; a solution containing "/" lists
	 * alternatives, any of which is accepted. For solution "colour/color" and label " Color ", the
	 * split gives "colour" and "color", the second matches, and the result is true.
	 */
	private boolean matchesAnswer(String label, String solution) {
		String _label = label.trim();
		String _solution = solution.trim();
		if (!_solution.contains("/"))
			return _label.equalsIgnoreCase(_solution);

		String[] arrSolution = _solution.split("\\/");
		for (String choice : arrSolution) {
			if (choice.trim().equalsIgnoreCase(_label))
				return true;
		}
		return false;
	}

	/**
	 * Turns each {number^answer} token in a line into a blank with a ReadingBlankSpan over it and
	 * adds one to questionCount per token. The replacement has exactly the token's length:
	 * underscores, or the padded answer when the "PassedTest" argument is true. So the start and
	 * end found in the plain string stay valid in the builder for every later token.
	 */
	private SpannableStringBuilder parseBlanks(String text) {
		// Bold tags are removed before any offsets are taken, so they don't shift the blank
		// positions.
		text = text.replace("<b>", "").replace("</b>", "");
		spannableText = new SpannableStringBuilder(text);
		int offset = 0;
		int start = text.indexOf("{", offset);
		int end = 0, position = 0;
		String token = "", solution, questionNumber;

		while (start != -1) {
			// Expects a closing brace after each opening one. Without it, indexOf gives -1, end
			// becomes 0, and the substring or the split below throws.
			end = text.indexOf("}", start) + 1;
			token = text.substring(start, end);
			// For "{12^river}", splitting on "^" gives "{12" and "river}", so solution is "river"
			// and questionNumber is "12". A token without "^" throws at index 1.
			solution = token.split("\\^")[1].trim().replace("}", "");
			questionNumber = token.split("\\^")[0].trim().replace("{", "");
			// The blank is as wide as the whole token, braces included: 10 characters for the
			// example above, the same as end - start.
			position = token.length();
			// getBoolean gives false when "PassedTest" is absent, so blanks show as underscores by
			// default.
			spannableText = getArguments().getBoolean("PassedTest") ? spannableText
					.replace(start, end,
							padOrTruncate(solution.replace("{", " ").replace("}", " "), position))
					: spannableText.replace(start, end,
							blankPlaceholder(token));
			// Holds the expected answer and the blank's range in the line's text; showSolutions
			// rewrites exactly this range.
			AnswerRange link = new AnswerRange(solution, start, end);
			questionCount++;
			spannableText.setSpan(new ReadingBlankSpan(this, link, questionNumber,
					position), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			offset = end;
			start = text.indexOf("{", offset);
		}
		return spannableText;
	}

	/**
	 * One underscore per character of the token, so the blank is as long as what it replaces.
	 */
	private String blankPlaceholder(String text) {
		String res = "";
		int i;

		for (i = 0; i < text.length(); i++) {
			res += "_";
		}

		return res;
	}

	/**
	 * Updates the field and the menu icon, then persists the new state. Needs menu to have been
	 * set by onCreateOptionsMenu.
	 */
	private void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;

		if (this.bookmarked)
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		else
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));

		AppUtils.appDb.setBookmark(section, bookmarked, 1);
	}

	/**
	 * Parses the test file top to bottom, skipping lines that start with "//", and several line
	 * kinds depend on earlier ones. A "checks_q:" or "options_q:" line must come before its
	 * "checks:" or "options:" line, which captures that TextView. chk/chkx lines need a preceding
	 * "checks:", opt/optx lines a preceding "options:", and tr lines a preceding "table:". Radio
	 * groups and tables join the container only at their "_end" line; check boxes are added as
	 * they appear.
	 */
	private void buildQuestions() {
		String text = "", filePath = "data/tests/";
		int layoutWidth = -1;
		TextView optionsQuestion = null;
		TextView checksQuestion = null;
		TableLayout table = null;
		RadioGroup radioGroup = null;
		float[] columnWeight = null;

		text = AppUtils.readAssetFile(hostActivity, filePath + "e_"
				+ section.fileName);

		FlowLayout.LayoutParams layoutParams = null;
		String[] lines = text.split("\n");

		flowContainer.setGravity(Gravity.CENTER_VERTICAL);

		// Resets the count and the submitted state before building. Blanks, "options:" lines and
		// "checks:" lines then add to the count.
		questionCount = 0;
		scoreView.setText("");
		submitted = false;
		TextView textView;

		CheckQuestion checkQuestion = null;

		for (String chunk : lines) {
			if (chunk.startsWith("//")) // comment
				continue;
			else if (chunk.startsWith("chkx:")) {
				CheckBox chk = new CheckBox(hostActivity);
				chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				chk.setText(Html.fromHtml(chunk.substring(5)));
				// Tag key_value1 marks correctness (1 here, 0 for "chk:") and is compared as a
				// string later. key_value2 keeps the raw option text.
				chk.setTag(R.string.key_value1, 1); // 1 marks a correct option
				chk.setTag(R.string.key_value2, chunk.substring(5));

				layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
						FlowLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);

				flowContainer.addView(chk, layoutParams);
				// Throws if no "checks:" line came before, since checkQuestion is still null.
				checkQuestion.checkBoxes.add(chk);
			} else if (chunk.startsWith("chk:")) {
				CheckBox chk = new CheckBox(hostActivity);
				chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				chk.setText(Html.fromHtml(chunk.substring(4)));
				chk.setTag(R.string.key_value1, 0); // 0 marks a wrong option
				chk.setTag(R.string.key_value2, chunk.substring(4));

				layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
						FlowLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);

				flowContainer.addView(chk, layoutParams);
				checkQuestion.checkBoxes.add(chk);
			} else if (chunk.startsWith("checks:")) {
				checkQuestion = new CheckQuestion();
				checkQuestion.question = chunk.substring(7).trim().split("\\|")[0];
				// For "checks: 5|2", question is "5" and expectedCount is 2. questionCount grows
				// by 2 because each correct box is worth a mark.
				checkQuestion.expectedCount = Integer.parseInt(chunk.substring(7).trim().split("\\|")[1]);
				checkQuestion.questionView = checksQuestion;
				checkQuestion.checkBoxes = new ArrayList<CheckBox>();
				questionCount += checkQuestion.expectedCount;
			} else if (chunk.startsWith("checks_end")) {
				// Zero-size marker carrying the CheckQuestion; it is the only link from the
				// container's children back to the group.
				View dummyView = new View(hostActivity);
				dummyView.setTag(checkQuestion);

				FlowLayout.LayoutParams dummyParams = new FlowLayout.LayoutParams(0, 0);

				flowContainer.addView(dummyView, dummyParams);
			} else if (chunk.startsWith("image:")) {
				String drawableName = chunk.substring(6).split("\\|")[0].trim();
				// The part after "|" is the width-to-height ratio: with 1020 px of width and a
				// factor of 1.5, the height is 680 px.
				float scaleFactor = Float.parseFloat(chunk.substring(6).split("\\|")[1].trim());
				int drawableId = hostActivity.getResources().getIdentifier(drawableName, "drawable", hostActivity.getPackageName());
				ImageView imageView = new ImageView(hostActivity);
				imageView.setBackgroundResource(drawableId);

				layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT,
						FlowLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);

				// Image width is the screen width less 20 dp.
				layoutWidth = getScreenWidth() - AppUtils.dpToPx(20, hostActivity);
				layoutParams.width = layoutWidth;
				layoutParams.height = (int) (layoutWidth / scaleFactor);

				flowContainer.addView(imageView, layoutParams);

			} else if (chunk.startsWith("options:")) {
				radioGroup = new RadioGroup(hostActivity);
				radioGroup.setOrientation(LinearLayout.VERTICAL);
				// The question number and the preceding "options_q:" view are stored as tags;
				// validation and grading read them to name and mark the group.
				radioGroup.setTag(R.string.question_number, chunk.substring(8).trim());
				radioGroup.setTag(R.string.options_question_view, optionsQuestion);
				questionCount++;
			} else if (chunk.startsWith("opt:")) {
				text = chunk.substring(4);

				RadioButton radioButton = new RadioButton(hostActivity);
				radioButton.setText(text);
				// Tag 0 marks a wrong option; "optx:" lines use 1 for the correct one.
				radioButton.setTag(0);
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				RadioGroup.LayoutParams layoutParam = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);

				radioGroup.addView(radioButton, layoutParam);
			} else if (chunk.startsWith("optx:")) {
				text = chunk.substring(5);

				RadioButton radioButton = new RadioButton(hostActivity);
				radioButton.setText(text);
				radioButton.setTag(1); // correct answer
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				RadioGroup.LayoutParams layoutParam = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);

				radioGroup.addView(radioButton, layoutParam);
			} else if (chunk.startsWith("options_end")) {
				layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT,
						FlowLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);

				flowContainer.addView(radioGroup, layoutParams);
			} else if (chunk.startsWith("table:")) {
				table = new TableLayout(hostActivity);
				table.setBackgroundColor(Color.rgb(224, 233, 232));
				// Each "|"-separated number is a column weight, used by index for the cells of
				// every later "tr:" row. A row with more cells than weights therefore throws.
				String[] columnWeightList = chunk.substring(6).split("\\|");
				columnWeight = new float[columnWeightList.length];
				for (int index = 0; index < columnWeightList.length; index++) {
					columnWeight[index] = Float.valueOf(columnWeightList[index]);
				}
			} else if (chunk.startsWith("tr:")) {
				text = chunk.substring(3);

				// A row starting with "-----" draws a 1 dp rule with 5 dp above and below instead
				// of cells.
				if (text.startsWith("-----")) // table row separator
				{
					View separator = new View(hostActivity);
					TableLayout.LayoutParams separatorParams = new TableLayout.LayoutParams(
							TableLayout.LayoutParams.MATCH_PARENT,
							AppUtils.dpToPx(1, hostActivity));
					separatorParams.setMargins(0,
							AppUtils.dpToPx(5, hostActivity), 0,
							AppUtils.dpToPx(5, hostActivity));
					separator.setBackgroundColor(Color.rgb(
							204, 212, 212));
					table.addView(separator, separatorParams);
				} else {
					TableRow tableRow = new TableRow(hostActivity);
					TableRow.LayoutParams tableColumnParams = null;
					TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					tableRow.setLayoutParams(tableRowParams);
					// With a weight sum of 1 and cell widths of 0, each cell gets its weight as a
					// share of the row; for example, weights 0.3|0.7 split it 30/70.
					tableRow.setWeightSum(1);
					String[] cells = text.split("\\|");

					int colCount = 0;
					for (String column : cells) {
						// Cells with braces hold blanks and get the same styling as blank lines
						// outside tables.
						if (column.contains("{") && column.contains("}")) {
							textView = new TextView(hostActivity);

							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							textView.setTextColor(Color.BLACK);
							textView.setHighlightColor(Color.TRANSPARENT);
							textView.setLineSpacing(
									TypedValue.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP, 5,
											getResources()
													.getDisplayMetrics()),
									1);
							textView.setPadding(0, 0,
									AppUtils.dpToPx(3, hostActivity),
									0);

							setSpannableText(textView, column);
							tableColumnParams = new TableRow.LayoutParams(
									0, TableRow.LayoutParams.WRAP_CONTENT,
									columnWeight[colCount]);
						} else {
							textView = new TextView(hostActivity);
							textView.setText(Html.fromHtml(column));
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							// A cell with its own font colour keeps it; all other cells are forced
							// to black.
							if (!(column.contains("<font color="))) {
								textView.setTextColor(Color.BLACK);
							}
							tableColumnParams = new TableRow.LayoutParams(
									0, TableRow.LayoutParams.WRAP_CONTENT,
									columnWeight[colCount]);

						}
						textView.setLayoutParams(tableColumnParams);
						tableRow.addView(textView);
						++colCount;
					}
					
					table.addView(tableRow);
				}
			} else if (chunk.startsWith("table_end")) {
				layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT,
						FlowLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);

				flowContainer.addView(table, layoutParams);
			} else if (!chunk.contains("{") && !chunk.contains("}")) { // plain text row
				// A line that is just "<br>" (any case) becomes a 10 dp empty spacer.
				if (chunk.equalsIgnoreCase("<br>")) // blank line
				{
					View separator = new View(hostActivity);
					layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT,
							AppUtils.dpToPx(10, hostActivity));
					layoutParams.setNewLine(true);
					flowContainer.addView(separator, layoutParams);
				} else {
					textView = new TextView(hostActivity);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					if (!(chunk.contains("<font color="))) {
						textView.setTextColor(Color.BLACK);
					}
					// These prefixes are recognised only here, so a "checks_q:", "options_q:" or
					// "center:" line must contain no braces.
					if (chunk.startsWith("checks_q:")) {
						layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
								FlowLayout.LayoutParams.WRAP_CONTENT);
						// The raw HTML is kept in the tag so result labels are appended to the
						// original text, not to an earlier label.
						textView.setTag(chunk.substring(9));
						textView.setText(Html.fromHtml(chunk.substring(9)));
						checksQuestion = textView;
					} else if (chunk.startsWith("options_q:")) {
						layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
								FlowLayout.LayoutParams.WRAP_CONTENT);
						textView.setTag(chunk.substring(10));
						textView.setText(Html.fromHtml(chunk.substring(10)));
						optionsQuestion = textView;
					} else if (chunk.startsWith("center:")) { // center horizontally
						layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
						textView.setGravity(Gravity.CENTER_HORIZONTAL);
						textView.setText(Html.fromHtml(chunk.substring(chunk.indexOf("center:") + 7)));
					} else {
						layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
						textView.setText(Html.fromHtml(chunk));
					}

					layoutParams.setNewLine(true);
					flowContainer.addView(textView, layoutParams);
				}
			} else if (chunk.contains("{") && chunk.contains("}")) { // row with blanks
				textView = new TextView(hostActivity);
				layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
						FlowLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);
				layoutParams.setMargins(8, 8, 8, 8);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setTextColor(Color.BLACK);
				textView.setHighlightColor(Color.TRANSPARENT);
				textView.setLineSpacing(TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
								.getDisplayMetrics()), 1);
				textView.setPadding(0, 0, AppUtils.dpToPx(3, hostActivity), 0);

				setSpannableText(textView, chunk);

				flowContainer.addView(textView, layoutParams);
			}
		}
		// Stays shown until a submit replaces it with the result.
		scoreView.setText(String.valueOf(questionCount) + " Questions");
	}

	/**
	 * Reads the stored flag, where "1" means bookmarked, and syncs both the field and menu item
	 * 0's icon.
	 */
	private void refreshBookmarkIcon() {
		String ret = AppUtils.appDb.isBookmarked(section.id, 1);

		if ((ret.equalsIgnoreCase("1"))) {
			bookmarked = true;
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite));
		} else {
			bookmarked = false;
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.infavorite));
		}
	}

	/**
	 * Full display width in pixels, used to size images.
	 */
	private int getScreenWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		hostActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	/**
	 * Fills in the correct answers without grading. Blanks get their answer padded to the blank
	 * width, check-box groups get exactly their boxes tagged 1 ticked, radio groups get their
	 * first button tagged 1 selected, and table cells are handled like blanks.
	 */
	private void showSolutions() {
		SpannableStringBuilder ssb;

		for (int i = 0; i < flowContainer.getChildCount(); i++) {
			View v = flowContainer.getChildAt(i);
			AnswerRange range = null;

			if (v instanceof TextView) {
				TextView txtView = (TextView) v;
				// Only views with spannable text, that is, lines and cells built by
				// setSpannableText, carry blank spans.
				if (txtView.getText() instanceof Spannable) {
					SpannableString text = (SpannableString) txtView.getText();
					LinkSpan[] links = text.getSpans(0, text.length(),
							LinkSpan.class);
					ssb = new SpannableStringBuilder(txtView.getText());
					for (LinkSpan span : links) {
						range = span.owner;
						ssb = ssb.replace(range.start, range.end,
								padOrTruncate(range.answer, span.blankLength));
						txtView.setText(ssb, TextView.BufferType.SPANNABLE);
					}
				}
			} else if (v instanceof View && v.getTag() instanceof CheckQuestion) // answers
																					// to
																					// checkBox
																					// questions
			{
				if (v.getTag() instanceof CheckQuestion) {
					CheckQuestion checkQuestion = (CheckQuestion)v.getTag();
					for (CheckBox chk: checkQuestion.checkBoxes) {
						chk.setChecked(false);
						if (chk.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
							chk.setChecked(true);
						}
					}
				}
			} else if (v instanceof CheckBox) // answers to checkBox questions
			{
				CheckBox checkBox = (CheckBox) v;
				checkBox.setChecked(false);
				if (Integer.parseInt(v.getTag(R.string.key_value1).toString()) == 1) {
					checkBox.setChecked(true);
				}
			} else if (v instanceof EditText) {
				String answer = v.getTag(R.string.question_solution).toString()
						.replace("}", "");
				v.setBackgroundResource(R.drawable.rounded_textview);
				((EditText) v).setText(answer);
			} else if (v instanceof RadioGroup) {
				RadioGroup radioGroup = (RadioGroup) v;

				// The current choice is cleared, then the first button tagged 1 is checked and the
				// loop stops there.
				radioGroup.clearCheck();
				for (int j = 0; j < radioGroup.getChildCount(); j++) {
					if (radioGroup.getChildAt(j) instanceof RadioButton) {
						if (radioGroup.getChildAt(j).getTag().toString()
								.equalsIgnoreCase("1")) {
							RadioButton radioButton = (RadioButton) radioGroup
									.getChildAt(j);
							radioButton.setChecked(true);
							break;
						}
					}
				}
			} else if (v instanceof TableLayout) {
				TableLayout table = (TableLayout) v;

				for (int j = 0; j < table.getChildCount(); j++) {
					View tr = table.getChildAt(j);

					if (tr instanceof TableRow) {
						TableRow row = (TableRow) tr;
						for (int k = 0; k < row.getChildCount(); k++) {
							if (row.getChildAt(k) instanceof TextView) {
								TextView txtView = (TextView) row.getChildAt(k);
								if (txtView.getText() instanceof Spannable) {
									SpannableString text = (SpannableString) txtView
											.getText();
									LinkSpan[] links = text.getSpans(0,
											text.length(), LinkSpan.class);
									ssb = new SpannableStringBuilder(txtView.getText());
									for (LinkSpan span : links) {
										range = span.owner;
										ssb = ssb.replace(range.start, range.end, padOrTruncate(range.answer, span.blankLength));
										txtView.setText(ssb, TextView.BufferType.SPANNABLE);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Grades every answer in container order and returns the number of marks. Blanks are compared
	 * with matchesAnswer and their span's linkColor is set green or red. A check-box group is
	 * marked MISSING or WRONG when the ticked count differs from expectedCount; otherwise it earns
	 * one mark per ticked correct box, with a tick or cross added to each ticked box. A radio
	 * group is marked MISSING, CORRECT or WRONG and earns one mark when its checked button is
	 * tagged 1.
	 */
	private int scoreAnswers() {
		String answer = "", label = "", text = "";
		int score = 0;
		TextView txtView;

		for (int i = 0; i < flowContainer.getChildCount(); i++) {
			View v = flowContainer.getChildAt(i);
			AnswerRange range = null;

			if (v instanceof TextView) // answers to typing questions
			{
				txtView = (TextView) v;
				if (txtView.getText() instanceof Spannable) {
					SpannableString spannable = (SpannableString) txtView.getText();
					LinkSpan[] links = spannable.getSpans(0, spannable.length(), LinkSpan.class);
					for (LinkSpan span : links) {
						label = span.label;
						range = span.owner;
						if (matchesAnswer(label, range.answer)) {
							score++;
							span.linkColor = Color.rgb(14, 153, 28);
						} else {
							span.linkColor = Color.RED;
						}
					}
					// Re-sets the text from a copy so the view lays out and draws it again after
					// the spans' linkColor changes.
					txtView.setText(new SpannableStringBuilder(spannable), TextView.BufferType.SPANNABLE);
				}
			} else if (v instanceof View && v.getTag() instanceof CheckQuestion) // answers
																					// to
																					// checkBox
																					// questions
			{
				if (v.getTag() instanceof CheckQuestion) {
					CheckQuestion checkQuestion = (CheckQuestion)v.getTag();
					int checkCount = 0;	// checked number
					
					for (CheckBox chk: checkQuestion.checkBoxes) {
						if (chk.isChecked()) {
							checkCount++;
						}
					}
					
					if (checkCount < checkQuestion.expectedCount) {
						// The label is appended to the tag's raw HTML, so grading again replaces
						// the earlier label instead of stacking another one.
						checkQuestion.questionView.setText(Html.fromHtml(checkQuestion.questionView.getTag().toString() + "<b><font color='#D4981B'>MISSING</font></b>"));
						break;
					} else if (checkCount > checkQuestion.expectedCount) {
						checkQuestion.questionView.setText(Html.fromHtml(checkQuestion.questionView.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
						break;
					} else {
						// Example: with expectedCount 2 and boxes A (tag 1) and C (tag 0) ticked,
						// the group earns one mark, with a tick on A and a cross on C.
						for (CheckBox chk: checkQuestion.checkBoxes) {
							if (!chk.isChecked())
								continue;
							
							if (chk.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
								++score;
								chk.setText(Html.fromHtml("<b>" + chk.getText().toString() + "</b>&nbsp;<font color='#328D42'><b>&#10003;</b></font>"));
							}
							else {
								chk.setText(Html.fromHtml("<b>" + chk.getText().toString() + "</b>&nbsp;<font color='#C20E10'><b>&#10007;</b></font>"));
							}
						}
					}
				}
			} else if (v instanceof EditText) {
				label = v.getTag(R.string.question_number).toString().replace(
						"{", "");
				answer = v.getTag(R.string.question_solution).toString()
						.replace("}", "");
				text = ((EditText) v).getText().toString();
				if (text.trim().length() <= 0) {
					v.setBackgroundResource(R.drawable.missing_textview);
					break;
				}
				if (answer.trim().equalsIgnoreCase(text.trim())) {
					v.setBackgroundResource(R.drawable.correct_textview);
					score++;
				} else {
					v.setBackgroundResource(R.drawable.wrong_textview);
				}
			} else if (v instanceof RadioGroup) {
				label = v.getTag(R.string.question_number).toString();
				TextView optionsQuestion = (TextView)v.getTag(R.string.options_question_view);
				
				RadioGroup radioGroup = (RadioGroup) v;
				RadioButton optionButton = (RadioButton) radioGroup
						.findViewById(radioGroup.getCheckedRadioButtonId());

				if (optionButton == null) {
					optionsQuestion.setText(Html.fromHtml(optionsQuestion.getTag().toString() + " <b><font color='#D4981B'>MISSING</font></b>"));
					break;
				} else if (optionButton.getTag().toString()
						.equalsIgnoreCase("1")) {
					optionsQuestion.setText(Html.fromHtml(optionsQuestion.getTag().toString() + " <b><font color='#10D43E'>CORRECT</font></b>"));
					score++;
				} else {
					optionsQuestion.setText(Html.fromHtml(optionsQuestion.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
				}
			} else if (v instanceof TableLayout) // answers to exercises in
													// table
			{
				TableLayout table = (TableLayout) v;

				for (int j = 0; j < table.getChildCount(); j++) {
					View tr = table.getChildAt(j);

					if (tr instanceof TableRow) {
						TableRow row = (TableRow) tr;
						for (int k = 0; k < row.getChildCount(); k++) {
							if (row.getChildAt(k) instanceof TextView) {
								txtView = (TextView) row.getChildAt(k);
								if (txtView.getText() instanceof Spannable) {
									SpannableString spannable = (SpannableString) txtView.getText();
									LinkSpan[] links = spannable.getSpans(0, spannable.length(), LinkSpan.class);
									for (LinkSpan span : links) {
										label = span.label;
										range = span.owner;
										if (matchesAnswer(label, range.answer)) {
											score++;
											span.linkColor = Color.rgb(14, 153, 28);
										} else {
											span.linkColor = Color.RED;
											if (label.trim().length() <= 0)
												break;
										}
									}
									txtView.setText(new SpannableStringBuilder(spannable), TextView.BufferType.SPANNABLE);
								}
							}
						}
					}
				}
			}
		}
		return score;
	}

	/**
	 * Grades the answers, marks the quiz submitted, and shows and stores the result as
	 * "score/count", e.g. "7/10". Because score starts at 0 and only grows, the branch runs on
	 * every call.
	 */
	private void submitAnswers() {
		int score = scoreAnswers();

		if (score >= 0) {
			submitted = true;
			scoreView.setText("Result: " + String.valueOf(score) + "/"
					+ String.valueOf(questionCount));
			AppUtils.appDb.saveResult(section.id, String.valueOf(score) + "/"
					+ String.valueOf(questionCount));
		}
	}

	/**
	 * Walks the container until the first unanswered question and returns true only if none is
	 * found. An empty blank turns red and its question number is reported. A check-box group with
	 * too few ticks is reported, while one with too many shows its own alert. An unchecked radio
	 * group is marked MISSING. An empty blank in a table raises its alert and returns false at
	 * once.
	 */
	private boolean validateAnswers() {
		String label = "", retVal;
		TextView txtView;
		int i = 0;

		// finds the first unanswered question
		while (true) {
			// Reaching the end sets retVal to label, which stays empty unless an empty blank was
			// found.
			if (i >= flowContainer.getChildCount()) {
				retVal = label;
				break;
			}
			View v = flowContainer.getChildAt(i);

			if (v instanceof TextView) {
				txtView = (TextView) v;
				if (txtView.getText() instanceof Spannable) {
					SpannableString spannable = (SpannableString) txtView.getText();
					LinkSpan[] links = spannable.getSpans(0, spannable.length(), LinkSpan.class);
					for (LinkSpan span : links) {
						// A blank counts as unanswered only when its label is empty after
						// trimming.
						if (!span.label.trim().equalsIgnoreCase(span.owner.answer)) {
							if (span.label.trim().length() <= 0) {
								span.linkColor = Color.RED;
								label = span.questionNumber;
								break;
							}
						}
					}
					txtView.setText(new SpannableStringBuilder(spannable), TextView.BufferType.SPANNABLE);
					if (label.length() > 0) {
						retVal = label;
						break;
					}
				}
			} else if (v instanceof View && v.getTag() instanceof CheckQuestion) // answers to checkBox questions
			{
				if (v.getTag() instanceof CheckQuestion) {
					CheckQuestion checkQuestion = (CheckQuestion) v.getTag();
					int checkCount = 0;	// checked number

					for (CheckBox chk : checkQuestion.checkBoxes) {
						if (chk.isChecked()) {
							checkCount++;
						}
					}

					if (checkCount < checkQuestion.expectedCount) {
						retVal = checkQuestion.question;
						checkQuestion.questionView.setText(Html.fromHtml(checkQuestion.questionView.getTag().toString() + "<b><font color='#D4981B'>MISSING</font></b>"));
						break;
					}
					if (checkCount > checkQuestion.expectedCount) {
						AppUtils.showAlert(hostActivity, "Question " + checkQuestion.question + ": MAX answers number is " + String.valueOf(checkQuestion.expectedCount));
						checkQuestion.questionView.setText(Html.fromHtml(checkQuestion.questionView.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
						// "~" tells the final check that an alert has already been shown, so no
						// second alert follows.
						retVal = "~";
						break;
					}
				}
			} else if (v instanceof EditText) {
				retVal = v.getTag(R.string.question_number).toString().replace("{", "");
				if (((EditText) v).getText().toString().trim().length() <= 0) {
					v.setBackgroundResource(R.drawable.missing_textview);
					break;
				}
			} else if (v instanceof RadioGroup) {
				retVal = v.getTag(R.string.question_number).toString();
				TextView optionsQuestion = (TextView) v.getTag(R.string.options_question_view);
				RadioGroup radioGroup = (RadioGroup) v;
				if ((RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()) == null) {
					optionsQuestion.setText(Html.fromHtml(optionsQuestion.getTag().toString() + " <b><font color='#D4981B'>MISSING</font></b>"));
					break;
				}
			} else if (v instanceof TableLayout) // answers to exercises in table
			{
				TableLayout table = (TableLayout) v;

				for (int j = 0; j < table.getChildCount(); j++) {
					View tr = table.getChildAt(j);

					if (tr instanceof TableRow) {
						TableRow row = (TableRow) tr;
						for (int k = 0; k < row.getChildCount(); k++) {
							if (row.getChildAt(k) instanceof TextView) {
								txtView = (TextView) row.getChildAt(k);
								if (txtView.getText() instanceof Spannable) {
									SpannableString spannable = (SpannableString) txtView.getText();
									LinkSpan[] links = spannable.getSpans(0, spannable.length(), LinkSpan.class);
									for (LinkSpan span : links) {
										if (!span.label.trim().equalsIgnoreCase(span.owner.answer)
												&& span.label.trim().length() <= 0) {
											AppUtils.showAlert(hostActivity, "Please answer question " + span.questionNumber);
											return false;
										}
									}
									txtView.setText(new SpannableStringBuilder(spannable), TextView.BufferType.SPANNABLE);
								}
							}
						}
					}
				}
			}
			i++;
		}

		// "~" returns false silently; any other non-empty value names the question in an alert.
		if (retVal.equalsIgnoreCase("~")) // max answers exceeded
		{
			return false;
		} else if (retVal != "") {
			AppUtils.showAlert(hostActivity, "Please answer question " + retVal + ".");
			return false;
		}

		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates the layout, reads the "section" argument, builds all questions, wires both buttons
	 * to this fragment, then records the section as the last opened exam. The arguments must hold
	 * "section", and hostActivity must already be set by onAttach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_readingdetail, container, false);
		section = (ListeningSection) getArguments().getSerializable("section");

		// Initialised here because saveLastExam below goes through AppUtils.appDb.
		AppUtils.initAppDb(hostActivity);
		flowContainer = (FlowLayout) view.findViewById(R.id.flowContainer);
		scoreView = (TextView) view.findViewById(R.id.txtScore);
		scoreView.setText("");
		buildQuestions();

		// Buttons Listener
		view.findViewById(R.id.submit_btn).setOnClickListener(this);
		solutionButton = (Button) view.findViewById(R.id.solution_btn);
		solutionButton.setOnClickListener(this);

		AppUtils.appDb.saveLastExam(section, 1);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The context is cast to FragmentActivity, so the fragment must be attached to one.
		hostActivity = (FragmentActivity) context;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_detail, menu);
		// Stored so later bookmark toggles can change item 0's icon; refreshBookmarkIcon then
		// matches the icon to the database.
		this.menu = menu;
		refreshBookmarkIcon();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The bookmark item flips the state and persists it; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_bookmark:
				if (bookmarked)
					setBookmarked(false);
				else
					setBookmarked(true);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Handles both buttons. The solution button works only after a submit and asks for
	 * confirmation before filling in answers. The submit button works only until the first submit,
	 * and only when validateAnswers passes and the user confirms.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.solution_btn:
				if (submitted) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostActivity, R.style.MyAlertDialogStyle)
							.setTitle("Quiz").setMessage("Do you want to show the solution?").setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									showSolutions();
									// Disabled after use, so the solutions are filled in once.
									solutionButton.setEnabled(false);
								}
							});
					alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).show();
				} else {
					AppUtils.showAlert(hostActivity, "Please submit your exam before showing the solution.");
				}
				break;
			case R.id.submit_btn:
				if (!submitted) {
					if (validateAnswers()) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostActivity, R.style.MyAlertDialogStyle)
								.setTitle("Quiz").setMessage("Do you want to submit?").setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										submitAnswers();
									}
								});
						alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).show();
					}
				} else {
					AppUtils.showAlert(hostActivity, "You've submitted your exam.");
				}
				break;
			default:
				break;
		}
	}
}
