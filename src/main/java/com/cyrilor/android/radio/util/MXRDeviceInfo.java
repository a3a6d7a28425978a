/*
 * Static helpers report device and network state: the first local IPv4 address, the kind of active
 * connection, the carrier name and code, the phone and radio type names, display metrics and a 0–4
 * signal level. The telephony, connectivity and window managers come by static Guice injection, so
 * they stay null until the injector injects this class statically. getSignalStrength combines
 * getNetworkName with SignalStrengthMeter. Cell levels come from that class's listener, which
 * startMeasuringSignalStrength must have started, while Wi-Fi is read fresh on each call.
 */
package com.cyrilor.android.radio.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.myxer.core.utils.L;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MXRDeviceInfo {
  /**
   * Return values of getNetworkName; OTHER also serves as the prefix for unrecognised connection
   * types.
   */
  public static final String NETWORK_NAME_CELL = "Cell Network";
  public static final String NETWORK_NAME_WIFI = "WIFI";
  public static final String NETWORK_NAME_NONE = "No Network";
  public static final String NETWORK_NAME_OTHER = "Other";
  
  /**
   * Text meant for isCarrier, which matches it case-insensitively.
   */
  public static final String CARRIER_SPRINT = "SPRINT";

  @Inject private static TelephonyManager tm;
  @Inject private static ConnectivityManager cm;
  @Inject private static WindowManager wm;

  public static String getLocalIpAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
          NetworkInterface intf = en.nextElement();
          for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
              InetAddress inetAddress = enumIpAddr.nextElement();
              if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                String str = inetAddress.getHostAddress().toString();
                L.e("IP address"+str);
                return str;
              }
          }
      }
  } catch (SocketException ex) {
      L.e("Socket exception in GetIP Address of Utilities"+ ex.toString());
  }
  // Reached when no interface has such an address or the enumeration throws SocketException.
  return "";
}
  
  // Network type can be "No Network", "WIFI", "Cell Network", or "Other: " followed by the type name.
  // To get the carrier name, use getCarrierName().
  public static String getNetworkName() {
    String name = NETWORK_NAME_OTHER;
    // Without an injected ConnectivityManager, the bare "Other" with no type suffix is returned.
    if (cm != null) {
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        name = MXRDeviceInfo.NETWORK_NAME_WIFI;
      } else if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        name = MXRDeviceInfo.NETWORK_NAME_CELL;
      } else if (netInfo == null) {
        name = MXRDeviceInfo.NETWORK_NAME_NONE;
      } else {
        name += ": " + netInfo.getTypeName();
      }
    }
    return name;
  }
  
  public static String getCarrierName() {
    // getNetworkOperator gives the numeric MCC+MNC code, so an operator "Example" on 310120 yields
    // "Example (310120)".
    String name = tm.getNetworkOperatorName() + " (" + tm.getNetworkOperator() + ")";
    return name;
  }
  
  public static boolean isCarrier(String carrierName) {
    // A case-insensitive substring test over the whole string, so the numeric code inside the
    // parentheses can also match.
    return getCarrierName().toLowerCase().indexOf(carrierName.toLowerCase()) != -1 ? true : false;
  }
  
  public static boolean isOnCarrierNetwork() {
    // True only when the active network is TYPE_MOBILE; Wi-Fi, no network and other types all give
    // false.
    return getNetworkName().equals(NETWORK_NAME_CELL);
  }
  
  public static String getPhoneAndNetworkType() {
    Field[] fields = TelephonyManager.class.getDeclaredFields();    
    String phoneType = "NONE";
    String networkType = "UNKNOWN";
    try {
      for (Field field : fields) {
        String s = "NETWORK_TYPE_";
        // Reflects over TelephonyManager's constants: the name of an int NETWORK_TYPE_ field whose
        // static value equals the current type, minus its prefix, becomes the result, e.g.
        // NETWORK_TYPE_LTE gives "LTE". If several fields match, the last in declaration order
        // wins.
        if (field.getName().startsWith(s) && field.getType() == int.class && field.getInt(null) == tm.getNetworkType()) {
          networkType = field.getName().substring(s.length());
        }
      }
    } catch (IllegalAccessException e) {
    }
    try {
      for (Field field : fields) {
        String s = "PHONE_TYPE_";
        // Same scan for PHONE_TYPE_ constants; an IllegalAccessException ends that scan and keeps
        // whatever was found so far, or the default.
        if (field.getName().startsWith(s) && field.getInt(null) == tm.getPhoneType()) {
          phoneType = field.getName().substring(s.length());
        }
      }
    } catch (IllegalAccessException e) {
    }
    // For example "GSM/LTE", or "NONE/UNKNOWN" when nothing matched.
    return String.format("%s/%s", phoneType, networkType);     
  }
  
  //
  // Signal Strength Meter
  //
  public static void startMeasuringSignalStrength() {
    // The flag keeps a second listener from being registered on repeated calls.
    if (!SignalStrengthMeter.isMeasuring) {
      SignalStrengthMeter.startMeasuring();
    }
  }

  public static int getSignalStrength() {
    // Stays 0 for no network, "Other", an inactive Wi-Fi connection, or a cell network before the
    // first listener callback.
    int level = 0;
    String networkName = getNetworkName();
    if (networkName.equals(NETWORK_NAME_CELL)) {
      level = SignalStrengthMeter.cellLevel;      
    } else if (networkName.equals(NETWORK_NAME_WIFI)) {
      if (SignalStrengthMeter.readWifiInfo()) {
        level = SignalStrengthMeter.wifiLevel;
      }
    }
    L.d("SignalStrength.Level: " + level);
    return level;
  }
  
  public static DisplayMetrics getDisplayMetrics() {
    DisplayMetrics dm = new DisplayMetrics();
    // A new DisplayMetrics is filled on every call, so callers may keep or change it.
    wm.getDefaultDisplay().getMetrics(dm);
    return dm;
  }
}
