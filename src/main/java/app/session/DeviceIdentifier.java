/*
 * Builds device identifiers. getClientId tries the serial from SessionActivity, then the Android
 * ID, then a scan of network interfaces, and upper-cases whichever it gets; getPaddedClientId adds
 * a letter prefix to it. getMacAddress tries the Wi-Fi manager, then the wlan0 interface, then the
 * client id. getCachedMacAddress stores the upper-cased address without colons in a static field
 * that all callers share, until setCachedMacAddress replaces it.
 */
package app.session;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.symbol.remotedesktop.GlobalApp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import androidx.core.content.ContextCompat;

/// Resolves device identifiers from the serial number, Android ID and network interfaces.
public class DeviceIdentifier {
  /**
   * An empty value means no address has been resolved, so getCachedMacAddress resolves again each
   * time the field is still empty.
   */
  private static String cachedMacAddress = "";
  private static boolean macResolved = false;

  /// Returns the device serial number with Android-ID and network fallbacks.
  public static String getClientId(Context context) {
    String deviceId = "";
    String s = SessionActivity.getDeviceSerial();
    // Any serial other than the literal "unknown" (case ignored) is used as-is.
    if (s.compareToIgnoreCase("unknown") != 0) {
      deviceId = s;
      GlobalApp.getLogger().log("GlobalSettings", "getClientId - serialNumber = " + s);
    } else {
      // Only an Android ID that reads "unknown" sends control on to the interface scan.
      deviceId =
          android.provider.Settings.Secure.getString(
              context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
      if (deviceId.compareToIgnoreCase("unknown") == 0) deviceId = getMacFromNetwork();
      else {
        GlobalApp.getLogger().log("GlobalSettings", "getClientId - android id = " + deviceId);
      }
    }
    // Upper-casing applies on every path, so "0a:1b:2c:3d:4e:5f" from the interface scan comes
    // back as "0A:1B:2C:3D:4E:5F" with its colons kept.
    deviceId = deviceId.toUpperCase();
    return deviceId;
  }

  /// Prefixes short client identifiers with "ZEB", "ZE" or "Z".
  public static String getPaddedClientId(Context context) {
    String clientId = getClientId(context);
    // A 12-character id becomes 15 with "ZEB", a 13-character id becomes 15 with "ZE", and a
    // 14-character id becomes 15 with "Z". Ids of 15 or more are returned unchanged, and ids
    // shorter than 12 still get "ZEB".
    if (clientId.length() <= 12) {
      clientId = "ZEB" + clientId;
    } else if (clientId.length() <= 13) {
      clientId = "ZE" + clientId;
    } else if (clientId.length() <= 14) {
      clientId = "Z" + clientId;
    }

    return clientId;
  }

  /// Resolves the device MAC address from Wi-Fi or interface data.
  private static String getMacAddress(Context context) {
    String macAddress = "";
    try {
      WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wInfo = wm.getConnectionInfo();
      // The Wi-Fi manager's address is read only when fine-location permission is granted. Either
      // way, the wlan0 interface is scanned next.
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        macAddress = wInfo.getMacAddress();
        // Any value other than this fixed address is returned at once; the fixed one falls through
        // to the interface scan.
        if (macAddress.compareToIgnoreCase("02:00:00:00:00:00") != 0) {
          GlobalApp.getLogger().log("GlobalSettings", "getMacAddress - wifi (wifi manager) macAddress = " + macAddress);
          return macAddress;
        }

        // Only the interface named wlan0 counts. The first match returns, and a null hardware
        // address returns an empty string without trying the client id.
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface iF : interfaces) {
          if (iF.getName().equalsIgnoreCase("wlan0")) {
            byte[] addr = iF.getHardwareAddress();
            if (addr == null) return "";

            StringBuilder buf = new StringBuilder();
            for (byte b : addr) {
              // Each byte becomes two hex digits plus a colon, and the trailing colon is then
              // removed, so six bytes give 17 characters such as "0a:1b:2c:3d:4e:5f".
              buf.append(String.format("%02x:", b));
            }
            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
            macAddress = buf.toString();
            GlobalApp.getLogger().log("GlobalSettings", "getMacAddress - wifi (wlan0) macAddress = " + macAddress);
            return macAddress;
          }
        }

        // Without a wlan0 interface, the client id is used instead, and the log line after the try
        // block still runs on this path.
        macAddress = getClientId(context);
        GlobalApp.getLogger().log("GlobalSettings", "getMacAddress - wifi unique id = " + macAddress);
      } else {
        // This is the same wlan0 scan as the permitted branch, without reading the Wi-Fi manager
        // address.
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface iF : interfaces) {
          if (iF.getName().equalsIgnoreCase("wlan0")) {
            byte[] addr = iF.getHardwareAddress();
            if (addr == null) return "";

            StringBuilder buf = new StringBuilder();
            for (byte b : addr) {
              buf.append(String.format("%02x:", b));
            }
            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
            macAddress = buf.toString();
            GlobalApp.getLogger().log("GlobalSettings", "getMacAddress - wifi (wlan0) macAddress = " + macAddress);
            return macAddress;
          }
        }

        macAddress = getClientId(context);
        GlobalApp.getLogger().log("GlobalSettings", "getMacAddress - wifi unique id = " + macAddress);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    GlobalApp.getLogger().log("GlobalSettings", "getMacAddress - macAddress not found by any available method.");
    return macAddress;
  }

  /// Resolves the device MAC address from current network interfaces.
  public static String getMacFromNetwork() {
    try {
      // Read the serial number...
      String serialNumber = Build.SERIAL;

      // Build.SERIAL is returned only when it reads "unknown" (case ignored); any other serial
      // leads to the interface scan below.
      if (serialNumber.compareToIgnoreCase("unknown") == 0) {
        GlobalApp.getLogger().log("GlobalSettings", "getMacAddrBasedOnIpAddr - serialNumber = " + serialNumber);
        return serialNumber;
      }

      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface iF : interfaces) {
        List<InetAddress> addrs = Collections.list(iF.getInetAddresses());
        for (InetAddress addr : addrs) {
          // The first non-loopback address on any interface decides the result. That interface's
          // hardware address is formatted and returned, or an empty string if it has none, and no
          // further interfaces are tried.
          if (!addr.isLoopbackAddress()) {
            byte[] mac = iF.getHardwareAddress();
            if (mac == null) return "";

            StringBuilder buf = new StringBuilder();
            for (byte aMac : mac) {
              buf.append(String.format("%02x:", aMac));
            }
            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
            GlobalApp.getLogger().log("GlobalSettings", "getMacAddrBasedOnIpAddr - data (" + iF.getName() + ") macAddress = " + buf);
            return buf.toString();
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    GlobalApp.getLogger().log("GlobalSettings", "getMacAddress - Unable to find data mac address");
    return "";
  }

  /// Returns the upper-case MAC address without separators, resolving it once.
  public static String getCachedMacAddress(Context context) {
    try {
      // Resolution runs only while the cache is empty. Later calls return the stored value without
      // checking the network, so "a0:b1:c2:d3:e4:f5" is kept as "A0B1C2D3E4F5".
      if (cachedMacAddress.equals("")) {
        cachedMacAddress = DeviceIdentifier.getMacAddress(context);
        cachedMacAddress = cachedMacAddress.toUpperCase();
        cachedMacAddress = cachedMacAddress.replace(":", "");
      }
    } catch (Exception e) {
      // The stored "Unknown" is not empty, so later calls return it without retrying until
      // setCachedMacAddress replaces it.
      cachedMacAddress = "Unknown";
    }

    return cachedMacAddress;
  }

  /// Returns the stored resolution flag.
  public static boolean isMacResolved() {
    return macResolved;
  }

  /// Overrides the cached MAC address.
  public static void setCachedMacAddress(String cachedMacAddress) {
    // Setting an empty string makes the next getCachedMacAddress call resolve the address again.
    DeviceIdentifier.cachedMacAddress = cachedMacAddress;
  }
}
