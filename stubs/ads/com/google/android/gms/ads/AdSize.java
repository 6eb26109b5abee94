// Stand-in for Google Mobile Ads (not served here): the SDK's public names the app calls, serving no ad.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
