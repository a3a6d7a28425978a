/*
 * Generic response envelope: a success flag plus a typed result payload.
 */
package com.cyrilor.android.api.dto;

public class BaseDTO<T> {

    public boolean success;
    public T result;
}
