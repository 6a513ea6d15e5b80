package com.alvoro.tv.demo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Network protection checks: an active VPN, or an installed packet-capture app. */
public final class IsVpnActiveKt {

  /** Packages of known packet-capture / sniffer apps. */
  private static final String[] SNIFFER_PACKAGES = {
    "app.greyshirts.sslcapture",
    "com.minhui.networkcapture",
    "com.minhui.networkcapture.pro",
    "com.emanuelef.remote_capture",
    "com.guoshi.httpcanary",
    "com.guoshi.httpcanary.premium",
    "com.packagesniffer.frtparlak"
  };

  private IsVpnActiveKt() {}

  /** Returns whether the active network is carried over a VPN. */
  public static boolean isVpnActive(Context context) {
    if (context == null) {
      return false;
    }
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }
    try {
      Network network = connectivityManager.getActiveNetwork();
      if (network == null) {
        return false;
      }
      NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
      return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    } catch (SecurityException e) {
      return false;
    }
  }

  /** Returns whether a known packet-capture app is installed. */
  public static boolean isSnifferDetected(Context context) {
    if (context == null) {
      return false;
    }
    PackageManager packageManager = context.getPackageManager();
    if (packageManager == null) {
      return false;
    }
    for (String packageName : SNIFFER_PACKAGES) {
      try {
        packageManager.getPackageInfo(packageName, 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        // Not installed: try the next one.
      }
    }
    return false;
  }
}
