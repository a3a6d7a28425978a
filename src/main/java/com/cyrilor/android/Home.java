/*
 * Start screen that shows the home web page through BaseWebActivity and counts app launches in
 * UserSettings. After enough starts, a user not marked as known gets a sign-in or register prompt
 * that cannot be cancelled by tapping outside it. The prompt opens LoginRegisterActivity with the
 * login or register URL. A home interstitial ad is shown when ads are available.
 */
package com.cyrilor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class Home extends BaseWebActivity {	
	private static String LOG_TAG = "Home";		
	private WebView       _webView;		
    
	@Override
	public void     onCreate(Bundle bun) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		loadMembersFromBundle(bun       );
		_webView = (WebView)findViewById(R.id.webviewHome);
            		
		// The page name goes into the bundle passed to super.onCreate. A fresh start has a null
		// bundle, so one is created first.
		if (bun == null) bun = new Bundle();
		bun.putString("BUNDLE_KEY_WEB_PAGE_NAME", Constants.WebPageName.home.toString());
		
		super  .onCreate(bun            );
		super  .init    (this, _webView, LOG_TAG);
		
		// The counter starts at 1 and goes up by one on each start without the prompt: 1, 2, 3 and
		// 4 after three starts. On the fourth start it is above 3, so the prompt shows and the
		// counter stops rising. The prompt then returns on every later start until IS_KNOWN_USER
		// is true.
		int iTimesStarted = UserSettings.getInt("TIMES_APP_STARTED", 1);
		if (iTimesStarted > 3 && !UserSettings.getBoolean("IS_KNOWN_USER", false)) {
			showZAGNag(Home.this);
		} else {
			UserSettings.setInt("TIMES_APP_STARTED", iTimesStarted + 1);
		}
		
		if (Ads != null)    Ads  .showInterstitialAd(Constants.ADMARVEL_SITE_ID_INTERSTITIAL_HOME);	
	}
	
	private static void        showZAGNag( final Activity activity ) {
		final String[] options = { "I have a Cyrilor account", "I need a new Cyrilor account" };
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(activity);
		builder.setIcon(0)
			       .setTitle("Please Sign In or Register")
			       .setCancelable(false)
			       .setNegativeButton("No Thanks. Not Now.", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) { dialog.cancel();                              }
			       })
			       .setItems(options, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			              	Intent i = new Intent(CyrilorApplication.getContext(), LoginRegisterActivity.class);
			               // The values of which follow the order of options: 0 opens the login
			               // URL and 1 opens the register URL.
			               switch (which) {
			               	case 0  : i.putExtra("BUNDLE_KEY_URL", Constants.WEB_URL_LOGIN   ); break;
			               	case 1  : i.putExtra("BUNDLE_KEY_URL", Constants.WEB_URL_REGISTER); break;
		             	}
	            		activity.startActivity(i);
						  }
				});
		
			AlertDialog alert = builder.create();
			alert.setOwnerActivity(activity);
		alert.show();
	}
    
    private void    loadMembersFromBundle(Bundle bun) {
        getIntent().getExtras();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
    	super.onStop();
    }
	@Override
	public void onPause() {
	    super.onPause();
	}
}
