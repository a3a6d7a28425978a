// Stand-in for the AdMarvel ad SDK (ads, not rebuilt): a banner slot that shows a placeholder and reports to its listener; no remote request.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends LinearLayout {

	public interface AdMarvelViewListener {
		void onRequestAd(AdMarvelView view);
		void onReceiveAd(AdMarvelView view);
		void onFailedToReceiveAd(AdMarvelView view, int code, AdMarvelUtils.ErrorReason reason);
		void onClickAd(AdMarvelView view, String url);
		void onExpand();
		void onClose();
	}

	private final TextView mText;
	private AdMarvelViewListener mListener;

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mText = new TextView(context);
		addView(mText);
	}

	public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
	}

	public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
	}

	public static void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
	}

	public static void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
	}

	/** Shows the placeholder "Ad <siteId>" and reports onRequestAd, then onReceiveAd, on the main thread. */
	public void requestNewAd(Map<String, ?> targetParams, String partnerId, final String siteId) {
		// The targetParams and partnerId arguments are ignored and onFailedToReceiveAd is never
		// called in this stub, while the real SDK asks its ad server for a banner and can report a
		// failure.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdMarvelViewListener l = mListener;
				if (l != null) l.onRequestAd(AdMarvelView.this);
				mText.setText("Ad " + siteId);
				if (l != null) l.onReceiveAd(AdMarvelView.this);
			}
		});
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void setDisableAnimation(boolean disable) {
	}

	public void setEnableClickRedirect(boolean enable) {
	}

	public void destroy() {
		mListener = null;
	}

	public int getAdMarvelBackgroundColor() {
		return Color.WHITE;
	}

	public int getTextBackgroundColor() {
		return Color.WHITE;
	}

	public int getTextFontColor() {
		return Color.BLACK;
	}

	public int getTextBorderColor() {
		return Color.GRAY;
	}
}
