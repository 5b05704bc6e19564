package com.renvovik.jassbajwa;

/** When an interstitial's pending action runs, as returned by InterstitialHelperBase.getState(). */
public final class InterstitialState {
    /** Before trying to show the interstitial. */
    public static final int BEFORE_SHOW = 0;
    /** Right after trying to show it. */
    public static final int AFTER_SHOW = 1;
    /** On the helper's onStop(). */
    public static final int ON_STOP = 2;
    /** On onStop() or onDestroy(), whichever comes first. */
    public static final int ON_STOP_OR_DESTROY = 3;
}
