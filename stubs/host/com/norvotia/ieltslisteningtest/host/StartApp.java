// The start of the app on its host: Robolectric stands in for an Android device. It builds the
// real MainActivity, with App from the manifest, and prints what the main screen shows. The content
// server stand-in runs meanwhile, with the app's URL settings pointed at it, and the DownloadManager
// shadow completes the host.
package com.norvotia.ieltslisteningtest.host;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackDownloadManager.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start();
        System.out.println("Content server: " + server.base());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
        ListView rows = activity.findViewById(R.id.lstMenu);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println("Home row: " + texts(row));
        }
        server.stop();
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
