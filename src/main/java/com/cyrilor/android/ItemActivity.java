/*
 * Screen for a single content item. It reads the content id from the intent extras, falling back
 * to the saved state bundle, and finds the item's WebView in its layout.
 */
package com.cyrilor.android;

import android.os.Bundle;
import android.webkit.WebView;

public class ItemActivity extends BaseActivity {

	private WebView _webView;  
	private int     _contentId;

	@Override
	public void     onCreate(Bundle bun) {
		super.onCreate(bun);
		setContentView(R.layout.item);
        loadMembersFromBundle(bun);

		_webView = (WebView)findViewById(R.id.webviewItem);
	}
    
    private void   loadMembersFromBundle(Bundle bun) {
        Bundle             b = getIntent().getExtras();
        if (b == null) b = bun;
        _contentId  = b.getInt   ("BUNDLE_KEY_CONTENT_ID");
    }
    
}
