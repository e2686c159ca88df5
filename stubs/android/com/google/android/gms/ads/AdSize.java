// Stand-in for com.google.android.gms.ads.AdSize of play-services-ads (not served here).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * This BANNER has no width or height, unlike the library's 320 x 50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}
