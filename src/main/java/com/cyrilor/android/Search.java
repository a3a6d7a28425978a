/*
 * Lets the user type search terms and opens SongListActivity with them as the query extra; empty
 * input shows a toast instead.
 */
package com.cyrilor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Search extends BaseActivity
{
	EditText txtsearch;
	private int areaId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		txtsearch = (EditText) findViewById(R.id.txtSearch);
		// Focus goes to the text field so the user can type at once.
		txtsearch.requestFocus();
		Button button = (Button) findViewById(R.id.btnSearch);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchClicked(v);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

	}

	private void searchClicked(View v)
	{
		// gets searchterm from layout
		String keywords = txtsearch.getText().toString();
		// Only an empty string is rejected; input made only of spaces passes and is sent
		// unchanged.
		if (keywords.length() < 1)
		{
			Toast.makeText(this, "Please enter some search terms",
					Toast.LENGTH_SHORT).show();
		} else
		{
			Intent intent = new Intent(this,
					SongListActivity.class);
			// The raw text is passed under the key query.
			intent.putExtra("query", keywords);
			startActivity(intent);
		}
	}
}
