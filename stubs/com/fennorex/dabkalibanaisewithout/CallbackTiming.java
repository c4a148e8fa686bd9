// Stand-in: when an interstitial runs its callback, for InterstitialHelperBase.
package com.fennorex.dabkalibanaisewithout;

public class CallbackTiming
{
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_OPEN = 2;
    public static final int ON_CLOSE = 3;
}
