/*
 * Offers a purchase path for one content item. The constructor parses the item's JSON, builds the
 * payment options, and then either shows them in a list or launches the only option at once.
 * Ringtones under carrier billing get only the carrier option, and every other item gets PayPal
 * and credit card, so the list appears only in that second case. A row tap and the single-option
 * path both go through _checkPaymentType. It routes by option name to a PayPal hand-off on the
 * hosting activity, a carrier confirmation alert that posts the purchase on a background thread,
 * or a purchase activity started with an Intent.
 */
package com.cyrilor.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrilor.android.BaseWebActivity;
import com.cyrilor.android.Constants;
import com.cyrilor.android.ContentItem;
import com.cyrilor.android.CyrilorApplication;
import com.cyrilor.android.PaymentType;
import com.cyrilor.android.PurchaseActivity;
import com.cyrilor.android.PurchaseActivityFullscreen;
import com.cyrilor.android.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PaymentDialog extends Dialog {
	
	private Context _context;
	private ListView _listView;
	private ArrayList<PaymentType> _paymentTypes;
	private final boolean _firstTimeUser;
	private final boolean _isCustomize;
	/**
	 * Raw JSON kept so it can be forwarded unchanged to the purchase activity; _contentItem is the
	 * parsed form that every payment path reads.
	 */
	private String _contentData;
	private ContentItem _contentItem;
	private String _carrier;

	public PaymentDialog(Context context, 
			String purchaseUrl, 
			boolean firstTimeUser, 
			boolean isCustomize,
			String contentData) {

		super(context);     
		
		// The layout must be set here, before findViewById below looks up the payment list.
		setContentView(R.layout.payment_dialog);
		setTitle("Payment Options");
		
		_context = context;
		_firstTimeUser = firstTimeUser;
		_isCustomize = isCustomize;
		_contentData = contentData;
		// Parsed before _buildPaymentTypes runs, because the choice of options reads the item's
		// content type.
		_contentItem = ContentItem.contentItemFromJson(contentData);

		//if we have more than 1 payment type
		if( _buildPaymentTypes() ) {
			
			_listView = (ListView) findViewById(R.id.payment_list);		
			PaymentDialogAdapter adapter = new PaymentDialogAdapter(getContext(), 
					R.layout.payment_dialog_row, _paymentTypes);
			_listView.setAdapter(adapter);
			_listView.setOnItemClickListener(new PaymentTypeClicked());

			// The dialog shows itself only here; in the single-option branch it is built but never
			// shown, and the option starts directly.
			show();
		}
		else {
			
			//we only have one payment type, just launch it
			_checkPaymentType(_paymentTypes.get(0).name);
		}
		
	}
	
	/**
	 * Rebuilds _paymentTypes and returns true only when it holds more than one option. Example: an
	 * item with ContentType "Ringtone" under carrier billing gives [Carrier], size 1, so false;
	 * any other item, including a null one, gives [PayPal, Credit Card], so true.
	 */
	private boolean _buildPaymentTypes() {
		
		_paymentTypes = new ArrayList<PaymentType>();
		PaymentType paypal = new PaymentType("PayPal", R.drawable.paypal);
		PaymentType cc = new PaymentType("Credit Card", R.drawable.visa);
		PaymentType carrier = new PaymentType("Carrier", R.drawable.google);
		// Requests the carrier list when none is cached yet, before the carrier billing flag is
		// read below.
		if (CyrilorApplication.approvedCarriers.size() == 0) {
			CyrilorApplication.GetCarriers();
		}
		
		// The type is compared after lowercasing, so "RingTone" also matches; a null item or null
		// type falls to the else branch.
		if (CyrilorApplication.IsCarrierBilling &&
				(_contentItem != null &&
						_contentItem.ContentType != null &&
						_contentItem.ContentType.toLowerCase().equals("ringtone"))) {
			_paymentTypes.add(carrier);
		}
		else {
			_paymentTypes.add(paypal);
			_paymentTypes.add(cc);
		}
		
		return (_paymentTypes.size() > 1) ? true : false;
	}
	
	/**
	 * Dispatches on the option's display name. Any name other than "PayPal" or "Carrier", such as
	 * "Credit Card", goes to the credit-card flow and is passed on as the payment type extra.
	 */
	private void _checkPaymentType(String paymentType) {
		
		if(paymentType.equals("PayPal")) {
			_startPayPal();
		}
		else if (paymentType.equals("Carrier")) {
			_startCarrier();
		}
		else {
			_startCreditCard(paymentType);
		}
	}
	
	private void _startPayPal() {
		
		// On this path the dialog's context must be a BaseWebActivity, or the cast throws
		// ClassCastException.
		BaseWebActivity bwa = (BaseWebActivity)_context;
		
		Log.e("PaymentDialog", "Price: " + _contentItem.Price);
		
		// The album flag is true for any AlbumId above 0, and the PayPal URL gets the app version
		// added before it is handed over.
		bwa.launchPayPal(_contentItem.Price, 
				_contentItem.Desc, 
				CyrilorApplication.addAppVersionToUrl(_contentItem.PayPalUrl), 
				_contentItem.ArtistName,
				_contentItem.AlbumName,
				_contentItem.Title,
				(_contentItem.AlbumId > 0) ? true : false,
				_isCustomize,
				_contentItem.ContentId,
				_contentItem.ContentType);
	}

	/**
	 * Sends a tapped row to its payment flow, then dismisses the option list.
	 */
	class PaymentTypeClicked implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> ParentView,
				View childView, int position, long id) {
			PaymentType pt = (PaymentType)_listView.getItemAtPosition(position);
			_checkPaymentType(pt.name);
			dismiss();
		}   
	}
	
	private void _startCarrier() {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		Resources res = CyrilorApplication.getInstance().getResources();
		// The title shows the raw price value, while the message below uses the two-decimal form.
		alertDialog.setTitle(_contentItem.Title + " - $" + _contentItem.Price);
		// Worked example: 1.5 formats as "1.50".
		DecimalFormat df = new DecimalFormat("0.00");
		String price = df.format(_contentItem.Price);
		String messageTxt;
		// A missing or empty server-supplied text falls back to the bundled message. In both
		// branches the "$X.XX" placeholder becomes the formatted price, e.g. 0.99 gives "$0.99".
		if ((CyrilorApplication.carrierText == null) || ("".equals(CyrilorApplication.carrierText))) {
			messageTxt = res.getString(R.string.carrier_purchase_message).replace("$X.XX", "$" + price);
		}
		else {
			// The custom text has its <b> and </b> tags stripped and the bundled links text
			// appended; the bundled-message branch gets no links text.
			messageTxt = CyrilorApplication.carrierText.replace("$X.XX", "$" + price).replaceAll("</?b>", "") + res.getString(R.string.carrier_purchase_links);
		}
		SpannableString spannable = new SpannableString(messageTxt);
		TextView txtView = new TextView(getContext());
		txtView.setText(spannable);
		// Web URLs in the message become tappable links.
		txtView.setAutoLinkMask(Linkify.WEB_URLS);
		txtView.setLinksClickable(true);
		txtView.setPadding(10, 10, 10, 10);
		txtView.setMovementMethod(new ScrollingMovementMethod());
		alertDialog.setView(txtView);
		
		alertDialog.setButton("Purchase", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		          // The toast appears as soon as Purchase is pressed, before the request is sent,
		          // and does not wait for the result.
		          Toast.makeText(CyrilorApplication.getContext(), R.string.carrier_post_purchase_message, Toast.LENGTH_LONG).show();
		          // The POST runs on its own thread so the network call stays off the UI thread.
		          Thread carrierThread = new Thread() {
		        	  public void run() {
		     			// Create a new HttpClient and Post Header
		     			HttpClient httpclient = new DefaultHttpClient();
		     			HttpPost httppost = new HttpPost(Constants.CARRIER_PURCHASE_API_URL);
		     			try {
		     				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		     				TelephonyManager tMgr =(TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
		     			    Log.e("PaymentDialog", "Phone Number: " + (tMgr.getLine1Number() != null ? "present" : "null"));
		     				// Sends the device's line number and the content id as form fields;
		     				// the response is not read.
		     				nameValuePairs.add(new BasicNameValuePair("phonenumber", tMgr.getLine1Number()));
		     				nameValuePairs.add(new BasicNameValuePair("contentid", Integer.toString(_contentItem.ContentId)));
		     				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		     				// Execute HTTP Post Request
		     				httpclient.execute(httppost);
		     			} catch (ClientProtocolException e) {
		     				// Failures are only logged, so the user gets no notice beyond the
		     				// earlier toast.
		     				Log.e("PaymentDialog", "ClientProtocolException: " + e.getMessage());
		     			} catch (IOException e) {
		     				Log.e("PaymentDialog", "IOException: " + e.getMessage());
		     			}
		        	  }
		          };
		          carrierThread.start();
		      } }); 
		alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  // This dismisses the payment dialog, not the alert; the alert's own button
		    	  // closes the alert.
		    	  dismiss();
		      }});
		alertDialog.show();

	}

	private void _startCreditCard(String paymentType) {
		
		Intent intent;
		
		// First-time users get the fullscreen variant of the purchase activity.
		if(_firstTimeUser) {
			intent = new Intent(CyrilorApplication.getContext(), PurchaseActivityFullscreen.class);
		}
		else {
			intent = new Intent(CyrilorApplication.getContext(), PurchaseActivity.class);
		}
		
		// Example: with _isCustomize true, the versioned BuyUrl is followed by "&iscustomize=1";
		// otherwise it is passed unchanged.
		intent.putExtra("BUNDLE_KEY_URL", 
				CyrilorApplication.addAppVersionToUrl(_contentItem.BuyUrl) + ((_isCustomize == true) ? "&iscustomize=1" : ""));
		intent.putExtra("BUNDLE_KEY_WEB_PAGE_NAME", Constants.WebPageName.buy.toString());
		intent.putExtra(Constants.BUNDLE_PAYMENT_TYPE, paymentType);
		// The extra is added only for non-empty data, so the activity may find it absent.
		if (!TextUtils.isEmpty(_contentData)){
			intent.putExtra("BUNDLE_KEY_CONTENT_DATA", _contentData);	
		}
		
		getContext().startActivity(intent);
	}
}
