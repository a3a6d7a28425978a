// Stand-in for the AdMarvel ad SDK (ads, not rebuilt): the interstitial screen, a placeholder with a Close button.
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdMarvelActivity extends Activity {

	static final String EXTRA_AD = "ad";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra(EXTRA_AD));
		layout.addView(text);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		layout.addView(close);
		setContentView(layout);
		if (AdMarvelInterstitialAds.listener != null) AdMarvelInterstitialAds.listener.onAdmarvelActivityLaunched(this);
	}

	@Override
	public void onBackPressed() {
		close();
	}

	/** The app's listener finishes this activity on close; it finishes itself if the listener did not. */
	private void close() {
		if (AdMarvelInterstitialAds.listener != null) AdMarvelInterstitialAds.listener.onCloseInterstitialAd();
		if (!isFinishing()) finish();
	}
}
