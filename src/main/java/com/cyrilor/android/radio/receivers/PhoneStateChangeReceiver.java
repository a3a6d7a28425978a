/*
 * Pauses radio playback when a call rings or goes off-hook, and restarts it when the phone returns
 * to idle, but only if this receiver did the pausing. The static flag links separate broadcasts.
 * Ringing while playing sets the flag and pauses. Off-hook then finds the player paused and leaves
 * it alone. Idle restarts playback and clears the flag.
 */
package com.cyrilor.android.radio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.services.MXRPlayerControllerService;

public class PhoneStateChangeReceiver extends BroadcastReceiver
{
	/**
	 * Static, so the value outlives each onReceive call and each receiver instance.
	 */
	static boolean weKilledPlayback = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
		{
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			L.d("Received ACTION_PHONE_STATE_CHANGED; state=%s" + state.toString());
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)
					|| state.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				L.d("Received CALL_STATE_RINGING");
				// Skipping a player that is already paused stops a pause the user made from being
				// undone at idle.
				if (MXRPlayerControllerService.isPlaying()
						&& !MXRPlayerControllerService.isPaused())
				{
					weKilledPlayback = true;
					MXRPlayerControllerService.pausePlayback();
				}
			}
			else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				L.d("Received CALL_STATE_OFFHOOK");
				if (MXRPlayerControllerService.isPlaying()
						&& !MXRPlayerControllerService.isPaused())
				{
					weKilledPlayback = true;
					MXRPlayerControllerService.pausePlayback();
				}
			}
			else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				if (weKilledPlayback)
				{
					MXRPlayerControllerService.startPlayback(null);
					weKilledPlayback = false;
				}
				L.d("Received CALL_STATE_IDLE");
			}
			else
			{
				L.d("Unknown phone state=%s" + state.toString());
			}
		}
		else
		{
			L.d("Received %s" + action.toString());
		}
	}

}
