/*
 * Wraps AudioManager media-button registration for this receiver class. canUseOnThisDevice always
 * reports false, and received intents are only logged.
 */
package com.cyrilor.android.radio.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.android.myxer.core.utils.L;

@TargetApi(8)
public class MediaButtonReceiver extends BroadcastReceiver
{
	private AudioManager audioManager;

	public MediaButtonReceiver(Context context)
	{
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The && short-circuits on the false flag, so the SDK version check never runs and the result
	 * is false on every API level.
	 */
	public static boolean canUseOnThisDevice()
	{
		// Media button handling is currently disabled on all devices.
		boolean neverPossible = false;
		return neverPossible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Register and unregister build the same ComponentName from this class's package and name, so
	 * an unregister matches an earlier registration.
	 */
	public void registerMediaButton()
	{
		audioManager.registerMediaButtonEventReceiver(new ComponentName(MediaButtonReceiver.class
				.getPackage().getName(), MediaButtonReceiver.class.getName()));
	}

	public void unregisterMediaButton()
	{
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(MediaButtonReceiver.class
				.getPackage().getName(), MediaButtonReceiver.class.getName()));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		L.d("Received intent %s" + intent.toString());
	}

}
