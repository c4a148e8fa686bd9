// Stand-in: interstitial ads are not rebuilt; being told that one is done changes nothing.
package com.fennorex.dabkalibanaisewithout;

public class InterstitialManager
{
    public static void onInterstitialDone()
    {
    }
}
