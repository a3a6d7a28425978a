/*
 * Holds the keys of player-service Intent extras and helpers that render the extras of an Intent
 * or Bundle as one readable line, for example for logging.
 */
package com.cyrilor.android.radio.util;

import android.os.Bundle;

import java.util.Set;

public class MXRRadioConstants {
  /**
   * Resolves to "com.cyrilor.android.radio.util".
   */
  public static final String PACKAGE_NAME = MXRRadioConstants.class.getPackage().getName();
  
  public static final class Intent {
    public static final String EXTRA_PLAYER_SERVICE_EVENT               = "PLAYER_SERVICE_EVENT";
    public static final String EXTRA_PLAYER_SERVICE_MESSAGE             = "PLAYER_CONTROLLER_EXTRA_MESSAGE";
    public static final String EXTRA_PLAYER_SERVICE_CONTENT             = "PLAYER_SERVICE_CONTENT";
    public static final String EXTRA_PLAYER_SERVICE_CMD_CALLER_STACK_TRACE = "PLAYER_SERVICE_CMD_CALLER_STACK_TRACE";
    public static final String EXTRA_PLAYER_SERVICE_STOP_SKIP_API_CALL  = "PLAYER_SERVICE_STOP_SKIP_API_CALL";
    
    /**
     * Returns "" when the intent or its extras are null; otherwise it delegates to the Bundle
     * overload.
     */
    public static String getExtrasAsString(android.content.Intent intent) {
      StringBuffer sb = new StringBuffer();
      if (intent != null) {
        if (intent.getExtras() != null) {
          sb.append(getExtrasAsString(intent.getExtras()));
        }
      }
      return sb.toString();
    }
   
    public static String getExtrasAsString(Bundle bundle) {
      StringBuffer sb = new StringBuffer();
      if (bundle != null) {
         Set<String> set = bundle.keySet();
         // Pairs appear in keySet order, separated by ", ", so {a=1, b=x} gives "a=1, b=x". A null
         // value prints as "null", and an empty or null bundle gives "".
         for (String k : set) {
             if (sb.length() != 0) {
                 sb.append(", ");
             }
             sb.append(String.format("%s=%s", k, bundle.get(k)));
         }
      }
      return sb.toString();
    }
  }
}
