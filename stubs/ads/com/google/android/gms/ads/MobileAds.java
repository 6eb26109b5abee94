// Stand-in for Google Mobile Ads (not served here): the SDK's public names the app calls, serving no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
