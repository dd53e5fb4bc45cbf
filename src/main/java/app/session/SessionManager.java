package app.session;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.symbol.remotedesktop.GlobalApp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

/// Selects the current session group and server entry for a connection attempt.
public class SessionManager {
  private boolean kiosk = false;
  private boolean bypassSessionList = false;
  private String defaultSession = "";
  private boolean logEnabled = false;
  private boolean whitelistDoze = true;
  private int orientation = -2;
  private int backInterval = 1000;
  private String adminPassword = "";
  private String logDirectory = "/sdcard/acme/remotedesktop";
  private HashMap<String, ClientSettings> sessions = new HashMap<String, ClientSettings>();
  private ClientSettings currentGroup = null;
  private int attemptCount = 1;
  private ServerEntry currentEntry = null;

  /// Returns an error code when an orientation value is not recognized.
  public static int validateOrientation(int orientation) {
    // Accepts only -2, 6 and 7; setOrientation maps 0 and 1 onto 6 and 7 before storing.
    if (orientation != -2
        && orientation != 6
        && orientation != 7) return -20;
    return 0;
  }

  /// Appends the second label of the device host name and "us" to the entry's username
  /// and stores the result on the entry.
  private void prependDomain(Context context) {
    // If prepend-domain is disabled, the method returns without touching the entry domain. In
    // every other case, including failures, the domain is overwritten.
    String mangledDomain = "";
    mangledDomain = currentEntry.credentials.getUsername();

    try {
      if (!GlobalApp.isPrependDomainEnabled()) return;

      WifiManager wifiManager =
              (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      int ip = wifiInfo.getIpAddress();
      String ipString = String.format("%d.%d.%d.%d",
              (ip & 0xff),
              (ip >> 8 & 0xff),
              (ip >> 16 & 0xff),
              (ip >> 24 & 0xff));
      String hostName = "";
      try {
        hostName = InetAddress.getByName(ipString).getHostName();
        GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Host Name is: " + hostName);
      } catch (UnknownHostException eUnknownHost) {
        eUnknownHost.printStackTrace();
        GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Obtaining Host Name threw exception " + eUnknownHost.getMessage());
      } catch (Exception e) {
        GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Problem finding Host Name: " + e.getMessage());
      }
      StringTokenizer hostNameTokenizer =
              new StringTokenizer(hostName, ".");
      // Drops the first host-name label. For example "pc.corp.example" appends "corp" then "us". A
      // single-label or empty host name leaves the username unchanged.
      if (hostNameTokenizer.hasMoreElements())
        hostNameTokenizer.nextElement();  // first element is just machine
      if (hostNameTokenizer.hasMoreElements()) {
        mangledDomain = mangledDomain +
                hostNameTokenizer.nextElement();
        mangledDomain = mangledDomain + "us";
      }

    } catch (Exception eWifi) {
      GlobalApp.getLogger().log("SessionActivity", "PrependDomain - " + eWifi.getMessage());

    }

    GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Mangled Domain = " + mangledDomain);
    currentEntry.setDomain(mangledDomain);
  }

  /// Appends the second label of the device host name and "us" to the entry's address
  /// and stores the result as the gateway host.
  private void prependDomainToGroup(Context context) {
    String mangledDomain = "";
    mangledDomain = currentEntry.getAddress();

    try {
      int ip;
      // Fallback name used when reverse lookup fails, so a second label is usually available.
      // Unlike prependDomain, no enable flag is checked.
      String hostName = "android-device.site.example";
      WifiManager wifiManager =
              (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      ip = wifiInfo.getIpAddress();
      String ipString = String.format("%d.%d.%d.%d",
              (ip & 0xff),
              (ip >> 8 & 0xff),
              (ip >> 16 & 0xff),
              (ip >> 24 & 0xff));
      try {
        hostName = InetAddress.getByName(ipString).getHostName();
        GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Host Name is: " + hostName);
      } catch (UnknownHostException eUnknownHost) {
        eUnknownHost.printStackTrace();
        GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Obtaining Host Name threw exception " + eUnknownHost.getMessage());
      } catch (Exception e) {
        GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Problem finding Host Name: " + e.getMessage());
      }
      StringTokenizer hostNameTokenizer =
              new StringTokenizer(hostName, ".");
      if (hostNameTokenizer.hasMoreElements())
        hostNameTokenizer.nextElement();  // first element is just machine
      if (hostNameTokenizer.hasMoreElements()) {
        mangledDomain = mangledDomain +
                hostNameTokenizer.nextElement();
        mangledDomain = mangledDomain + "us";
      }

    } catch (Exception eWifi) {
      GlobalApp.getLogger().log("SessionActivity", "PrependDomain - " + eWifi.getMessage());

    }

    GlobalApp.getLogger().log("SessionActivity", "PrependDomain - Mangled Domain = " + mangledDomain);
    currentEntry.credentials.setGatewayHost(mangledDomain);
  }

  /// Stores the group used for future connection attempts.
  public void setCurrentGroup(ClientSettings currentGroup) {
    this.currentGroup = currentGroup;
  }

  /// Stores the configured screen orientation, normalized to an ActivityInfo value.
  public void setOrientation(int orientation) {

    if (orientation == 0)
      orientation = 6;
    else if (orientation == 1)
      orientation = 7;

    this.orientation = orientation;
  }

  /// Stores the name of the default session (DefSession).
  public void setDefaultSession(String defaultSession) {
    this.defaultSession = defaultSession;
  }

  /// Stores the configuration's BypassSessionList flag.
  public void setBypassSessionList(boolean bypassSessionList) {
    this.bypassSessionList = bypassSessionList;
  }

  /// Stores the configuration's LogEnable flag, which switches the file log.
  public void setLogEnabled(boolean logEnabled) {
    this.logEnabled = logEnabled;
  }

  /// Stores the configuration's Kiosk flag.
  public void setKiosk(boolean kiosk) {
    this.kiosk = kiosk;
  }

  /// Stores the configuration's WhitelistDoze flag.
  public void setWhitelistDoze(boolean whitelistDoze) {
    this.whitelistDoze = whitelistDoze;
  }

  /// Stores the directory path.
  public void setLogDirectory(String logDirectory) {
    this.logDirectory = logDirectory;
  }

  /// Returns an error code when the back-press interval is outside supported bounds.
  public int validateBackInterval(int timeout) {
    // The range is 0 to 30000 inclusive; anything outside returns -19.
    if (timeout < 0 || timeout > 30000)
      return -19;
    return 0;
  }

  /// Returns the admin password that guards Exit.
  public String getAdminPassword() {
    return adminPassword;
  }

  /// Returns the back-press interval.
  public int getBackInterval() {
    return backInterval;
  }

  /// Returns the current server entry selected for the connection.
  public ServerEntry getCurrentEntry() {
    return currentEntry;
  }

  /// Returns the group currently driving connection attempts.
  public ClientSettings getCurrentGroup() {
    return currentGroup;
  }

  /// Returns the display name of the current group.
  public String getCurrentGroupName() {
    String name = "";
    if (currentGroup != null) {
      name = currentGroup.getClientName();
    }

    return name;
  }

  /// Returns the configured screen orientation.
  public int getOrientation() {
    return orientation;
  }

  /// Returns the name of the default session.
  public String getDefaultSession() {
    return defaultSession;
  }

  /// Returns true when the current entry has a username.
  public boolean hasGatewayUserName() {
    // Fails with an exception if no entry is selected yet.
    return currentEntry.credentials.getUsername().compareTo("") != 0;
  }

  /// Returns the address from the current entry, or an empty string.
  public String getEntryHost() {
    String name = "";
    if (currentEntry != null) {
      name = currentEntry.getAddress();
    }

    return name;
  }

  /// Advances to the next entry of the current group; returns its index or -1.
  public int moveToNextEntry(Context context, boolean wasLoggedIn) {
    boolean canProcess = true;
    if (currentGroup == null) {
      canProcess = false;
    } else {
      // A one-shot group is not advanced when the caller also passes wasLoggedIn.
      if (currentGroup.getOneShot() && wasLoggedIn) {
        canProcess = false;
      }
    }
    if (canProcess) {
      // The color-scheme field holds the index of the current entry. It wraps to 0 past the last
      // entry, and also always when fail-over is off.
      currentGroup.setColorScheme(currentGroup.getColorScheme() + 1);
      if (currentGroup.getColorScheme() >= currentGroup.getSessions().size()
          || !currentGroup.getFailOver()) {
        currentGroup.setColorScheme(0);
      }
      // The reconnect-count field holds the starting index. Returning to it ends the cycle:
      // without fail-over immediately, whatever the starting index, with fail-over only once
      // one-shot is set and the attempts equal the number of entries.
      if (currentGroup.getColorScheme() == currentGroup.getReconnectCount() || !currentGroup.getFailOver()) {
        if (currentGroup.getFailOver()) {
          if (currentGroup.getOneShot() && attemptCount == currentGroup.getSessions().size()) {
            return (-1);
          }
        } else {
          return (-1);
        }
      }
      // The entry is replaced before the domain rewrites, which act on the new entry.
      currentEntry = currentGroup.getSessions().get(
              currentGroup.getColorScheme());
      boolean requiresDomainPrefix = currentEntry.getPrependDomain();
      if (requiresDomainPrefix) {
        prependDomain(context);
      }
      boolean prependForGroup = currentEntry.credentials.isSecure();
      if (prependForGroup) {
        prependDomainToGroup(context);
      }
      ++attemptCount;
      return (currentGroup.getColorScheme());
    }
    return (-1);

  }

  /// Returns the number of attempts used by the active group.
  public int getAttemptCount() {
    return attemptCount;
  }

  /// Returns the current group's one-shot flag, or false without a group.
  public boolean isOneShot() {
    if (currentGroup != null)
      return (currentGroup.getOneShot());
    return false;
  }

  /// Returns the port from the current entry, or the default RDP port.
  public int getEntryPort() {
    if (currentEntry != null) {
      return currentEntry.getPort();
    }
    return 3389;
  }

  /// Returns the current group's wedge profile, or an empty string.
  public String getCurrentGroupWedgeProfile() {
    String profile = "";
    if (currentGroup != null) {
      profile = currentGroup.getWedgeProfile();
    }
    return profile;
  }

  /// Returns the active entry index, or 1 without a group.
  public int getCurrentIndex() {
    // Returns 1, not 0, when no group is selected.
    int index = 1;
    if (currentGroup != null) {
      index = currentGroup.getColorScheme();
    }

    return index;
  }

  /// Returns the groups keyed by name.
  public HashMap<String, ClientSettings> getSessions() {
    return sessions;
  }

  /// Returns whether the current group hides its header bars.
  public Boolean getCurrentGroupHideHeaderBars() {
    Boolean enabled = false;
    if (currentGroup != null) {
      enabled = currentGroup.getHideHeaderBars();
    }

    return enabled;
  }

  /// Returns the configuration's BypassSessionList flag.
  public boolean isBypassSessionList() {
    return bypassSessionList;
  }

  /// Returns the configuration's LogEnable flag.
  public boolean isLogEnabled() {
    return logEnabled;
  }

  /// Returns the configuration's Kiosk flag.
  public boolean isKiosk() {
    return kiosk;
  }

  /// Selects a group and entry, preserving retry state when requested.
  public int selectEntry(String strCurrent, Context context, int retryCount, int attemptCount) {

    // A non-zero init status is returned as is, before any group is looked up.
    if (GlobalApp.getConfigStatus() != 0)
      return GlobalApp.getConfigStatus();

    // An empty name falls back to the stored connection name. Lookup always goes through the
    // shared manager from GlobalApp, not through this instance.
    this.currentGroup = (strCurrent.compareTo("") != 0) ? GlobalApp.getSessionManager().getSessions().get(strCurrent) : GlobalApp.getSessionManager().getSessions().get(GlobalApp.getSessionManager().getDefaultSession());

    if (currentGroup == null) return -8;
    // an entry of another group is never kept
    if (!currentGroup.getSessions().contains(currentEntry)) currentEntry = null;

    int count = 0;
    if (currentGroup.getLoadBalance() == false) {
      // Standard search within group.
      for (int i = 0; i < currentGroup.getSessions().size(); i++) {
        // A single entry is always chosen, regardless of its host name.
        if (currentGroup.getSessions().size() == 1) {
          count = 0;
          currentEntry = currentGroup.getSessions().get(0);
          currentGroup.setColorScheme(i);
          currentGroup.setReconnectCount(i);
          this.attemptCount = 1;
          break;
        } else {
          // Picks the first entry whose host name equals the group's primary server. If none
          // matches, currentEntry keeps its earlier value from this group or stays null.
          if (currentGroup.getSessions().get(i).getName().compareTo(
                  currentGroup.getPrimaryServer()) == 0) {
            count = i;
            currentEntry = currentGroup.getSessions().get(i);
            currentGroup.setColorScheme(i);
            currentGroup.setReconnectCount(i);
            this.attemptCount = 1;
            break;
          }
        }
      }
    } else {
      // Load balancing.
      try {
        String macAddress = DeviceIdentifier.getCachedMacAddress(context);
        // An empty cached MAC throws an index exception here, and that falls back to the host-name
        // search below.
        byte[] bytes = macAddress.getBytes();
        // Use the last character of the mac address.
        int colorValue = 0;
        // The last MAC character sets the index: 'A' to 'F' map to 0 to 5 and digits to 0 to 9.
        // With 4 entries, "…7" picks 7 % 4 = 3.
        if (bytes[bytes.length - 1] >= 'A' && bytes[bytes.length - 1] <= 'F') {
          colorValue = bytes[bytes.length - 1] - 'A';
        } else if (bytes[bytes.length - 1] >= 'a' && bytes[bytes.length - 1] <= 'f') {
          colorValue = bytes[bytes.length - 1] - 'a';
        } else if (bytes[bytes.length - 1] >= '0' && bytes[bytes.length - 1] <= '9') {
          colorValue = bytes[bytes.length - 1] - '0';
        }
        // An empty group gives a modulo of zero and also falls back to the search. The index is
        // also stored as the reconnect count, where moveToNextEntry ends its cycle.
        currentGroup.setColorScheme(colorValue % currentGroup.getSessions().size());
        currentGroup.setReconnectCount(currentGroup.getColorScheme());
        currentGroup.setPrimaryServer(currentGroup.getPrimaryServer());
        currentEntry = currentGroup.getSessions().get(currentGroup.getColorScheme());
        count = currentGroup.getColorScheme();
        this.attemptCount = 1;
      } catch (Exception e) {
        GlobalApp.getLogger().log("SessionActivity", e.getMessage());
        for (int i = 0; i < currentGroup.getSessions().size(); i++) {
          if (currentGroup.getSessions().get(i).getName().compareTo(
                  currentGroup.getPrimaryServer()) == 0) {
            count = i;
            currentEntry = currentGroup.getSessions().get(i);
            currentGroup.setColorScheme(i);
            currentGroup.setReconnectCount(i);
            this.attemptCount = 1;
            break;
          }
        }

      }

    }
    // A retry index within range overrides the choice and restores the caller's attempt count. The
    // reconnect count is not reset here.
    if (retryCount >= 0) {
      GlobalApp.getLogger().log("SessionActivity", "Processing Retry " + retryCount);

      if (currentGroup.getSessions().size() > retryCount) {
        GlobalApp.getLogger().log("SessionActivity", "Processing Retry - Found Entry");
        count = retryCount;
        currentEntry = currentGroup.getSessions().get(count);
        currentGroup.setColorScheme(count);
        this.attemptCount = attemptCount;
      }
    }
    // -9 means no entry was found. -8 above means the group name was not found.
    if (currentEntry == null) return -9;
    boolean requiresDomainPrefix = currentEntry.getPrependDomain();
    if (requiresDomainPrefix) {
      prependDomain(context);
    }

    boolean prependForGroup = currentEntry.credentials.isSecure();
    if (prependForGroup) {
      prependDomainToGroup(context);
    }
    return 0;
  }

  /// Stores the admin password that guards Exit.
  public void setAdminPassword(String adminPassword) {
    this.adminPassword = adminPassword;
  }

  /// Stores the back-press interval.
  public void setBackInterval(int timeout) {
    this.backInterval = timeout;
  }

  /// Stores the active server entry.
  public void setCurrentEntry(ServerEntry entry) {
    currentEntry = entry;

  }
}
