package com.norvotia.ieltslisteningtest;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.ads.MobileAds;

/**
 * Application-wide singleton; getInstance returns null until onCreate has run.
 */
public class App extends Application {
    public static final String TAG = App.class.getSimpleName();
    private static App instance;

    private RequestQueue requestQueue;

    /**
     * Synchronized instance of this application, so that it can be fetched
     * from any where.
     *
     * @return the application instance set in onCreate
     */
    public static synchronized App getInstance() {

        return instance;
    }

    /**
     * The request queue is created lazily on first use.
     *
     * @return the Volley request queue for the application context
     */
    public RequestQueue getRequestQueue() {
        // Built from the application context, so the queue holds no reference to any activity.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    /**
     * @param req the request to be added
     * @param tag for request to be grouped; the class name is used when empty
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so every queued request has a tag it can be
        // cancelled by.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set after super.onCreate and before anything that may call getInstance.
        instance = this;

        // Initialize the SDK
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }
}
