/*
 * Counts app launches in private shared preferences and, from the seventh counted launch on, shows
 * a three-button dialog asking the user to rate the app in the store. checkLaunchCount increments
 * and stores the counter, passes its editor to showRateDialog, then commits. Rate and No thanks
 * set the dontshowagain flag through that same editor, which stops all later counting and prompts,
 * while Remind me later only closes the dialog so it comes back on the next call.
 */
package com.norvotia.ieltslisteningtest;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

    public static void checkLaunchCount(final Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the user has rated or declined, the counter is left as it is and no dialog is
        // built.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // The first call reads the default 0 and stores 1; the seventh stores 7 and shows the
        // dialog. Because the test is >= 7, every later call shows it again until the flag is set.
        long launch_count = prefs.getLong("launch_count", 0);
        launch_count++;

        editor.putLong("launch_count", launch_count);
        if (launch_count >= 7)
            showRateDialog(mContext, editor);

        // dialog.show() returns at once without waiting for a choice, so this commit persists the
        // new count; the flag is committed separately in the click handlers.
        editor.commit();
    }


    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate");

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        final TextView tv = new TextView(mContext);
        tv.setText("If you like this app, please take a moment to rate it. Thanks for your support!");
        tv.setPadding(4, 1, 4, 6);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText("Rate");
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a null editor the choice is not recorded, and the dialog keeps appearing on
                // later qualifying launches.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }

                try {
                    // The market scheme opens the app's store listing through whichever installed
                    // app handles it.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norvotia.ieltslisteningtest")));
                } catch (ActivityNotFoundException e) {
                    // No app-store app is installed: the dialog just closes.
                }
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
