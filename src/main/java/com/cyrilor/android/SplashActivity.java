/*
 * Shows the splash layout, starts setup work and then opens Home after a short delay. PayPal and
 * ad-targeting setup run on their own threads. The comScore start and the carrier lookup run on
 * the calling UI thread. The threads are never joined, so Home can open before they finish.
 */
package com.cyrilor.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.comscore.analytics.Census;
import com.paypal.android.MEP.PayPal;

public class SplashActivity extends BaseActivity
{
    private static final String TAG = "SplashActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		Log.i(TAG, "Initializing...");
		
		// Launch PayPal initialization on a separate thread
        _startPayPalInit();
        
		// start Comscore tracking
        _initComscore();
		
		// look up the user's carrier
        CyrilorApplication.GetCarriers();
		
		// thread for init ad targeting  
		_initAdTargetInfo();
		
		Thread splashThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The counter counts milliseconds, not passes: i goes 0, 100, 200, 300, 400,
					// so there are five sleeps of 100 ms, about half a second in all.
					for(int i =0;i<500;)
					{
						sleep(100);
						i=i+100;
					}
				}
				catch(InterruptedException ex)
				{
					
				}
				finally
				{
					// Because this is in finally, an interrupted sleep still ends the splash and
					// starts Home.
					finish();
					Intent homeIntent = new Intent(SplashActivity.this, Home.class);
					startActivity(homeIntent);
				}
			}
		};
		
		splashThread.start();
	}
	
	@Override
	protected void setupBaseUI()
	{
		super.setupBaseUI();
	}

	/**
	 * Initialize the targeting data (location and other user targeting criteria) in background
	 */
	private void _initAdTargetInfo()
	{
		Thread adTargetInfo = new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					Log.d("SplashActivity", "AdTargetInfo, retrieving from server..");
					// Server data is fetched first, then refreshed from the current location. A
					// new AdTargetInfo is then built only to log its map, and an exception at any
					// step skips the rest.
					AdTargetInfo.getData();
					Log.d("SplashActivity", "AdTargetInfo, updating from current location..");
					AdTargetInfo.forceUpdate();
					AdTargetInfo targetInfo = new AdTargetInfo();
					Log.d("SplashActivity", "AdTargetInfo: " + targetInfo.getMap());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		
		adTargetInfo.start();
	}

	
	/**
	 * Initialize PayPal in a separate thread
	 */
	private void _startPayPalInit()
	{
		Thread t = new Thread()
        {
            public void run()
            {
                // The configured object is held only in a local variable.
                PayPal ppObj = PayPal.initWithAppID (CyrilorApplication.getContext(), Constants.PAYPAL_APP_ID, Constants.PAYPAL_ENV);
                ppObj.setLanguage ("en_US");
                ppObj.setShippingEnabled (false);
            }
        };
        
        t.start();
	}
	
	/**
	 * Initialize Comscore
	 */
	private void _initComscore()
	{
        Census.getInstance().notifyStart (getApplicationContext (), Constants.COMSCORE_APP_ID, Constants.COMSCORE_SECRET);
	}

}
