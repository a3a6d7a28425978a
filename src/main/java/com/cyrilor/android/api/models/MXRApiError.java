/*
 * API error body, printed as a readable block by toString.
 */
package com.cyrilor.android.api.models;

import com.google.gson.annotations.SerializedName;
import com.cyrilor.android.api.dto.BaseDTO;

public class MXRApiError extends BaseDTO{
    public String message;
    /**
     * Maps the JSON key "error" onto this field.
     */
    @SerializedName("error") public int error_code;
    public String user_message;

    /**
     * Builds three labelled lines; a null message or user_message prints as "null".
     */
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("message: ");
    	sb.append(message);
    	sb.append("\nerror: ");
    	sb.append(error_code);
    	sb.append("\nuser_message: ");
    	sb.append(user_message);
    	return sb.toString();
    }
}
