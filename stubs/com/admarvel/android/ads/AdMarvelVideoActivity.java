// Stand-in for the AdMarvel ad SDK (ads, not rebuilt): the video interstitial screen, never started here.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
