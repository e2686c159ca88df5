// Stand-in for com.google.android.gms.ads.LoadAdError of play-services-ads (not served here): the
// failure handed to AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

public class LoadAdError {
}
