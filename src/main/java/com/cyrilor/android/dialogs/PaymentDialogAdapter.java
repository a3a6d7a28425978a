/*
 * Supplies the rows of the payment option list, showing each option's name and icon in the
 * payment_dialog_row layout.
 */
package com.cyrilor.android.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrilor.android.PaymentType;
import com.cyrilor.android.R;

import java.util.ArrayList;

public class PaymentDialogAdapter extends ArrayAdapter<PaymentType> {
	
    private ArrayList<PaymentType> _types;

    public PaymentDialogAdapter(Context context, 
    						int textViewResourceId, 
    						ArrayList<PaymentType> types) {
            super(context, textViewResourceId, types);
            this._types = types;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and a new one is inflated only when none is offered. Either
            // way, the text and icon are reset below for the current position.
            View row = convertView;
            
            if (row == null) {
            	
                    LayoutInflater vi = (LayoutInflater)getContext()
                    		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = vi.inflate(R.layout.payment_dialog_row, null);
            }

            // getItem reads from the list given to the constructor, so positions follow the order
            // in which PaymentDialog added the options.
            PaymentType pt = getItem(position);
            TextView tv = (TextView) row.findViewById(R.id.payment_type_text);
            tv.setText(pt.name);
            
            ImageView icon = (ImageView)row.findViewById(R.id.payment_type_icon);
            icon.setImageResource(pt.iconResource);

            return row;
    }
}
