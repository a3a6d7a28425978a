/*
 * Holds a Twitter token and secret and converts them to and from a JSON string with Gson, so they
 * can be stored as text and rebuilt later.
 */
package com.cyrilor.android.auth;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Serializable class to store the token and secret corresponding to the request of Twitter Login.
 */
public class SerializableTwitterLoginParams {
    public String token;
    public String secret;

    public SerializableTwitterLoginParams(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /**
     * Malformed JSON throws JsonSyntaxException, and fields missing from the JSON are left null.
     */
    public SerializableTwitterLoginParams(String s) throws JsonSyntaxException {
        SerializableTwitterLoginParams params = new Gson().fromJson(s, SerializableTwitterLoginParams.class);
        token = params.token;
        secret = params.secret;
    }

    public String getSerializedString() {
        return new Gson().toJson(this);
    }
}
