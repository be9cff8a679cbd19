// STAND-IN: the ad service cannot be had here. This plain stand-in takes the screens' ad calls
// and shows no ad; the ad layout stays empty.
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loads and shows no ad.
 */
final class AdHelper
{
    /** Would load an ad into adLayout; shows none. */
    static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    /** Would reload the ads shown; there are none. */
    static void reload()
    {
    }
}
