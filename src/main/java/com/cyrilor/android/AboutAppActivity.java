package com.cyrilor.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import java.util.Calendar;

public class AboutAppActivity extends Activity
{
	private static final String TAG = AboutAppActivity.class.getSimpleName();

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is added, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo("com.cyrilor.android", 0);
			TextView lblVersion = (TextView) findViewById(R.id.lblVersion);
			lblVersion.setText("Version: " + info.versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "pkgManager Exception", e);
		}

		TextView txtCopyright = (TextView) findViewById(R.id.lblCopyright);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		txtCopyright.setText(Html.fromHtml(String.format("&copy;%s Example Corp.", year)));
	}
}
