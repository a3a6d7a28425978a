/*
 * Tracks signal strength as a level from 0 to MAX_STRENGTH. startMeasuring registers a
 * PhoneStateListener whose callbacks overwrite the static cell fields, choosing a GSM, EVDO, CDMA
 * or fallback path and converting between asu and dBm. readWifiInfo instead reads the Wi-Fi
 * connection on demand. MXRDeviceInfo reads cellLevel and wifiLevel directly, so they hold the
 * last computed values and start at 0. Both managers come by static Guice injection and must be
 * set before either entry point runs.
 */
package com.cyrilor.android.radio.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.android.myxer.core.utils.L;
import com.google.inject.Inject;

import java.util.List;

public class SignalStrengthMeter {
  @Inject private static TelephonyManager mTelephonyManager;
  @Inject private static WifiManager mWifiManager;
  
  public static final int MAX_STRENGTH = 4;
  /**
   * Set only after listen returns; MXRDeviceInfo checks it so the listener is registered once.
   */
  public static boolean isMeasuring = false;
  private static int cellAsu = 0;
  private static int cellDbm = 0;
  private static int cellEcio = 0;
  private static int cellSnr = 0;
  private static int cellCid = 0;
  public static int cellLevel = 0;
  private static int wifiDbm = 0;
  private static int wifiAsu = 0;
  public static int wifiLevel = 0;
  
  public static void startMeasuring() {
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
          String logMessage = null;
          L.d("SignalStrengthMeter: " + MXRDeviceInfo.getPhoneAndNetworkType());
          if (signalStrength.isGsm()) {
            cellAsu = signalStrength.getGsmSignalStrength();
            // 99 marks an unknown GSM strength and is mapped to 0, giving -113 dBm and level 0. By
            // contrast, asu 10 gives -93 dBm and level 3.
            if (cellAsu == 99) cellAsu = 0;
            cellDbm = convertToDbm(cellAsu);
            cellLevel = getGsmLevel(cellAsu);
          } else if (isEvdo(mTelephonyManager.getNetworkType())) {
            cellDbm = signalStrength.getEvdoDbm();
            cellSnr = signalStrength.getEvdoSnr();
            // An SNR of -1 is replaced by 8, which rates level 4, so dBm alone decides. For
            // example, -80 dBm gives asu 16 and level 2.
            if (cellSnr == -1) cellSnr = 8;
            cellAsu = convertFromDbm(cellDbm);
            cellLevel = getEvdoLevel(cellDbm, cellSnr);
            logMessage = String.format("SignalStrengthMeter: %s dBm, %s snr, %s asu, level %s", cellDbm, cellSnr, cellAsu, cellLevel);
          } else if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            cellDbm = signalStrength.getCdmaDbm();
            cellEcio = signalStrength.getCdmaEcio();
            // An Ec/Io of -200 is replaced by -51, which rates level 4, so dBm alone decides the
            // level.
            if (cellEcio == -200) cellEcio = -51;
            cellAsu = convertFromDbm(cellDbm);
            cellLevel = getCdmaLevel(cellDbm, cellEcio);
            logMessage = String.format("SignalStrengthMeter: %s dBm, %s ecio, %s asu, level %s", cellDbm, cellEcio, cellAsu, cellLevel);
          } else {
            // Unknown phone type: assume the weakest signal and read the neighbouring cells
            cellDbm = -113;
            cellAsu = convertFromDbm(cellDbm);
            cellLevel = getLinearLevel(cellAsu);
            // Neighbouring cells, if any are reported, overwrite the -113 dBm defaults just set.
            readNeighboringCellInfo();
          }
          // Only the GSM and fallback paths leave logMessage null, so only they log this generic
          // line.
          if (logMessage == null) {
            L.d(String.format("SignalStrengthMeter: %s dBm, %s asu, level %s", cellDbm, cellAsu, cellLevel));
          }
        }
    };
    // Callbacks arrive later, so cellLevel stays at its previous value, initially 0, until the
    // first one.
    mTelephonyManager.listen(phoneStateListener,
        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
    isMeasuring = true;
  }
  
  private static boolean isEvdo(int networkType) {
    // Covers EVDO revisions 0, A and B only; other CDMA network types fall through to the CDMA
    // branch.
    return networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
           networkType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
           networkType == TelephonyManager.NETWORK_TYPE_EVDO_B;
  }

  // Updates the cell values from each neighbouring cell in turn and logs them.
  private static void readNeighboringCellInfo() {
    int i = 0;
    List<NeighboringCellInfo> cellInfoList = mTelephonyManager.getNeighboringCellInfo();
    String message = "CellInfo: Cells=" + (cellInfoList != null ? cellInfoList.size() : 0);
    if (cellInfoList != null) {
      for (NeighboringCellInfo cellInfo : cellInfoList) {
        // Each iteration overwrites the shared fields, so the last neighbour listed decides
        // cellLevel. A null list leaves them unchanged.
        cellCid = cellInfo.getCid();
        cellAsu = cellInfo.getRssi();
        cellDbm = convertToDbm(cellAsu);
        cellLevel = getLinearLevel(cellAsu);
        message += String.format("\n%s. Cell ID: %s - Signal Power (Level): %s / %s (asu) / %s (rss)", ++i, Integer.toString(cellCid), Integer.toString(cellLevel), cellDbm, cellAsu);
      }
    }
    L.d(message);
  }

  public static boolean readWifiInfo() {
    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

    String SSID     = wifiInfo.getSSID();
    wifiDbm         = wifiInfo.getRssi(); // getRssi is negative
    wifiAsu         = convertFromDbm(wifiDbm);
    wifiLevel       = getWifiLevel(wifiDbm);
    // A network id of -1 means no Wi-Fi connection; the level fields above are still updated, but
    // getSignalStrength ignores them then.
    boolean active  = (wifiInfo.getNetworkId() > -1) ? true : false;
    String message  = (active) ? 
        "Wifi Network ID: " + SSID + " - Signal Power (Level): " + Integer.toString(wifiLevel) + " / " + wifiAsu + " (asu) / " + wifiDbm + " (dBm)" : 
        "No Wifi";
    L.d("SignalStrengthMeter: " + message);
    return active;
  }
  
  // Converts from asu [0-31] to a linear signal indicator [0-MAX_STRENGTH]
  private static int getLinearLevel(int signalStrength) {
    // Float division, then rounding: asu 16 gives 64/31 ≈ 2.06, so level 2, and asu 31 gives level
    // 4.
    return Math.round((signalStrength * MAX_STRENGTH) / 31f);
  }
  
  private static int getWifiLevel(int dbm) {
    // Asking for MAX_STRENGTH + 1 levels yields results 0 to 4.
    return WifiManager.calculateSignalLevel(dbm, MAX_STRENGTH + 1);
  }
  
  private static int getGsmLevel(int asu) {
    int level = 0;
  
    // Bands: asu 0–2 (and 99) give 0, 3–4 give 1, 5–7 give 2, 8–11 give 3, and 12 or more give 4.
    if (asu > 2 && asu != 99) {
      if (asu >= 12) { level = 4; }
      else if (asu >= 8)  { level = 3; }
      else if (asu >= 5)  { level = 2; }
      else                { level = 1; }
    }
  
    return level;
  }
  
  private static int getCdmaLevel(int dbm, int ecio) {
    int levelDbm;
    int levelEcio;
  
    if      (dbm >= -75) { levelDbm = 4; }
    else if (dbm >= -85) { levelDbm = 3; }
    else if (dbm >= -95) { levelDbm = 2; }
    else if (dbm >= -100){ levelDbm = 1; }
    else                 { levelDbm = 0; }
  
    // Ec/Io are in dB*10
    if      (ecio >= -90) { levelEcio = 4; }
    else if (ecio >= -110){ levelEcio = 3; }
    else if (ecio >= -130){ levelEcio = 2; }
    else if (ecio >= -150){ levelEcio = 1; }
    else                  { levelEcio = 0; }
  
    // The weaker of the two ratings wins: -80 dBm (3) with Ec/Io -120 (2) gives 2.
    return (levelDbm < levelEcio) ? levelDbm : levelEcio;
  }
  
  private static int getEvdoLevel(int dbm, int snr) {
    int levelDbm;
    int levelSnr;
  
    if      (dbm >= -65) { levelDbm = 4; }
    else if (dbm >= -75) { levelDbm = 3; }
    else if (dbm >= -90) { levelDbm = 2; }
    else if (dbm >= -105){ levelDbm = 1; }
    else                 { levelDbm = 0; }
  
    // The SNR bands are 7+, 5–6, 3–4, 1–2 and below 1; -70 dBm (3) with SNR 4 (2) gives 2.
    if      (snr >= 7) { levelSnr = 4; }
    else if (snr >= 5) { levelSnr = 3; }
    else if (snr >= 3) { levelSnr = 2; }
    else if (snr >= 1) { levelSnr = 1; }
    else               { levelSnr = 0; }
  
    return (levelDbm < levelSnr) ? levelDbm : levelSnr;
  }
  
  /** Calculate dBm from ASU
   *
   * @param asu
   * @return signal in dBm, Interval:[-113dBm;-51dBm]
   */
  private static int convertToDbm(int asu) {
    // Asu 0 gives -113 dBm and asu 31 gives -51 dBm; each asu step is 2 dBm.
    return 2*asu-113;
  }


  /** Calculate ASU from dBm
   *
   * @param dbm
   * @return ASU value in [0-31]
   */
  private static int convertFromDbm(int dbm) {
    // Integer division truncates toward zero and nothing is clamped: -80 gives 16, -51 gives 31,
    // but -120 gives -3.
    return (dbm + 113) / 2;
  }
  
  
}
