/*
 * Routes one share request to a channel picked by ShareType. SMS and EMAIL pass the text to
 * another app through an intent. TWITTER opens a chooser limited to matching share targets.
 * FACEBOOK checks the SDK session, asks for publish permission if needed, then shows an editable
 * dialog that posts a status update. A missing handler or session is thrown as MXRSharingException
 * with a Reason. An Activity is required because the dialog and the permission request both need
 * one.
 */
package com.cyrilor.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.cyrilor.android.R;
import com.cyrilor.android.auth.MXRLoginSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MXRSharingController {

	/**
	 * Each kind carries a flag saying whether it needs a logged-in profile, plus a label for
	 * display. Only FACEBOOK's flag is ever read, in share.
	 */
	public static enum ShareType {
		FACEBOOK(true, "Facebook"), 
		TWITTER(true, "Twitter"), 
		SMS(false,"Text message"), 
		EMAIL(false,"email");

		boolean requiresAuthentication;
		String display_name;

		ShareType(boolean requiresAuthentication, String display_name) {
			this.requiresAuthentication = requiresAuthentication;
			this.display_name = display_name;
		}
		
		public String displayName(){
			return display_name;
		}
	}

	/**
	 * Throws AUTHENTICATION_REQUIRED before any UI when FACEBOOK is chosen without a profile, and
	 * UNSUPPORTED_METHOD when no app can take the intent. For SMS and EMAIL the listener is never
	 * called, because the started activity's result is not observed.
	 */
	public static void share(Activity activity, SharingListener listener,
			ShareType type, String subject, String message)
			throws MXRSharingException {
		if (type.equals(ShareType.FACEBOOK)) {
			// Facebook sharing requires a logged-in profile
			if (MXRLoginSessionManager.getInstance(activity).getProfile() == null
					&& type.requiresAuthentication) {
				throw new MXRSharingException(
						MXRSharingException.Reason.AUTHENTICATION_REQUIRED);
			}
		}
		switch (type) {
		case TWITTER:
			tweet(activity, listener, message);
			break;
		case FACEBOOK:
			fbPostToTimeline(activity, listener, message);
			break;
		case SMS:
			// From KitKat on, a plain-text ACTION_SEND is pinned to the default SMS app when one
			// is set. When no default exists, the system chooses among all handlers.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);

				String defaultSmsPackageName = Telephony.Sms
						.getDefaultSmsPackage(activity);
				if (defaultSmsPackageName != null) {
					sendIntent.setPackage(defaultSmsPackageName);
				}
				try {
					activity.startActivity(sendIntent);
				} catch (ActivityNotFoundException anfe) {
					throw new MXRSharingException(
							MXRSharingException.Reason.UNSUPPORTED_METHOD);
				}
			} else {
				// Older releases use the smsto: scheme with the "sms_body" extra, which SMS apps
				// read as prefilled text. No recipient is set.
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", message);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					throw new MXRSharingException(
							MXRSharingException.Reason.UNSUPPORTED_METHOD);
				}
			}
			break;
		case EMAIL:
			// The mailto: URI with ACTION_SENDTO limits handlers to email apps. Subject and
			// message go in as extras, and no recipient is set.
			Uri data = Uri.parse("mailto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, data);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				throw new MXRSharingException(
						MXRSharingException.Reason.UNSUPPORTED_METHOD);
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Builds one text/plain intent for each share target whose package or activity name contains
	 * "twi", ignoring case. It then opens a chooser with the first intent as its main target and
	 * the rest as extra entries. Example: if three targets match, the first is the chooser target
	 * and the other two go into EXTRA_INITIAL_INTENTS.
	 */
	private static void tweet(final Context ctx, final SharingListener listener,
			final String message) throws MXRSharingException {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		// Find all share targets, then keep only Twitter-like apps
		Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(share, 0);
        
        // The query lists activities that accept an image/jpeg send. If that list is empty, the
        // method throws at once, without building any intents.
        if (!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("text/plain");
                
                if (resolveInfo.activityInfo.packageName.toLowerCase(Locale.US).contains("twi") ||
                    resolveInfo.activityInfo.name.toLowerCase(Locale.US).contains("twi")) {
                	
                    targetedShare.putExtra(Intent.EXTRA_TEXT, message);
                    targetedShare.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
        }else{
    		throw new MXRSharingException(
					MXRSharingException.Reason.UNSUPPORTED_METHOD);
        }

		try {
			// Fails when no matching app was found
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
					"Select app to share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[] {}));
			ctx.startActivity(chooserIntent);
		} catch (Exception ioe) {
			// Any failure in the block above becomes UNSUPPORTED_METHOD. That includes remove(0)
			// on an empty list, which throws IndexOutOfBoundsException.
			throw new MXRSharingException(
					MXRSharingException.Reason.UNSUPPORTED_METHOD);
		}
		// Fires as soon as the chooser is started, before the user has picked an app or sent
		// anything.
		if (listener != null)
			listener.onSuccess();
	}

	/**
	 * Needs an active SDK session, otherwise it throws AUTHENTICATION_REQUIRED. If
	 * "publish_actions" is already granted it goes straight to the dialog. Otherwise it requests
	 * permissions and continues only from the callback.
	 */
	private static void fbPostToTimeline(Activity activity,
			SharingListener listener, String message)
			throws MXRSharingException {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.getPermissions().contains("publish_actions")) {
				// Request publish permissions before posting
				Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(
						activity, Arrays.asList("publish_actions",
								"publish_stream"));
				permissionsRequest.setCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						// The callback runs on any state change, including a refusal or an error.
						// The dialog opens only if the permission is now present, so a refusal
						// ends quietly with no listener call and no exception.
						if (session.getPermissions().contains("publish_actions")) {
							postToFacebook(activity, listener, message);
						}
					}

				});
				session.requestNewPublishPermissions(permissionsRequest);
			} else {
				postToFacebook(activity, listener, message);
			}
		} else {
			throw new MXRSharingException(
					MXRSharingException.Reason.AUTHENTICATION_REQUIRED);
		}
	}
	
	/**
	 * Shows a dialog prefilled with message so the user can edit it. The text read when Post is
	 * pressed is what gets sent, not the original argument.
	 */
	private static void postToFacebook(Activity activity,
			SharingListener listener, String message) {

		View facebookDialogView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_facebookshare, null);
		MXRDialog dialog = new MXRDialog(activity);
		dialog.setView(facebookDialogView);
		dialog.setTitle(R.string.share_on_facebook);
		
		final EditText messageEditText = (EditText) facebookDialogView
				.findViewById(R.id.facebook_message);
		messageEditText.setText(message);
		
		dialog.setPositiveButton(R.string.post,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String message = messageEditText.getText().toString();
						// Empty text posts nothing and only shows a toast.
						if (!TextUtils.isEmpty(message)) {
							// The status update runs on the SDK's async task, using the session
							// that is active at click time. Its callback calls onSuccess without
							// inspecting the response.
							RequestAsyncTask task = new RequestAsyncTask(
								Request.newStatusUpdateRequest(
									Session.getActiveSession(), message, new Request.Callback() {
										@Override
										public void onCompleted(Response response) {
											if (listener != null)
												listener.onSuccess();
										}
									}));
							
							task.execute();
							// Dismissed right after execute, so the post finishes in the
							// background with the dialog already gone.
							dialog.dismiss();
						} else {
							Toast.makeText(activity,
									"Message can not be empty",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}


	/**
	 * Single callback, called only by the TWITTER and FACEBOOK paths.
	 */
	public interface SharingListener {
		public void onSuccess();
	}

}
