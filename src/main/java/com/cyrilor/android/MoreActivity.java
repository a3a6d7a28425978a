/*
 * Lists three fixed options and starts an activity for the one tapped: the about screen, the
 * company website in a browser, or an email chooser set up with the support address and a subject
 * holding the app name and, when it can be found, the installed version name.
 */
package com.cyrilor.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class MoreActivity extends BaseActivity {

	private String About_App = "About";
	private final String Visit_Cyrilor_com = "Visit company.example";
	private final String Contact_Us = "Contact Us";
	
	protected final String TAG = "MoreActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		// Set before the list is built, so the first option and the click check use the same
		// label.
		About_App = "About " + getString(R.string.app_name);
		
		ListView listMoreOptions = (ListView)findViewById(R.id.listMoreOptions);
		
		final ArrayList<String> options = new ArrayList<String>();
		options.add(About_App);
		options.add(Visit_Cyrilor_com);
		options.add(Contact_Us);
		
		listMoreOptions.setAdapter(new ArrayAdapter(MoreActivity.this, android.R.layout.simple_list_item_1, options));
		listMoreOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {
				
				// Chooses the action by matching the tapped text to the labels, so the labels must
				// differ.
				String which = options.get(position);

				if(About_App.equals(which)) {
				
					Intent intent = new Intent(MoreActivity.this, AboutAppActivity.class);
					startActivity(intent);
					
				} else if (Visit_Cyrilor_com.equals(which)) {
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example"));
					startActivity(i);
					
				} else if (Contact_Us.equals(which)) {
						
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
					
					PackageManager pkgManager = CyrilorApplication.getContext().getPackageManager();
					PackageInfo packageInfo;
					String subject = getString(R.string.app_name) + " feedback";
					
					try {
						// Reads the version name of a fixed package; if that package is missing,
						// the subject ends at "feedback" with no version part.
						packageInfo = pkgManager.getPackageInfo("com.cyrilor.android.mp3s", 0);
						subject += " ( v. " + packageInfo.versionName +")";
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, "pkgManager Exception", e);
					}
					
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					
					// Lets the user pick the mail app from a chooser.
					startActivity(Intent.createChooser(emailIntent, "Email Company"));

				}
			}
		});
	}
	
	
}
