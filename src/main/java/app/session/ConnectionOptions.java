/*
 * Holds per-session connection tuning: a timeout in milliseconds, a minimum RSSI value and two
 * display flags. The timeout default is read from a global switch when each instance is built, so
 * it is 30000 ms or 0. The constructor is package-private.
 */
package app.session;

import com.symbol.remotedesktop.GlobalApp;

public class ConnectionOptions {
  private int timeoutMs = GlobalApp.isDefaultTimeoutEnabled() ? 30000 : 0;
  private int minRssi = 20;
  private boolean showRssi = false;
  private boolean showWarning = true;

  /*package*/ ConnectionOptions() {
  }

  private void clampTimeoutMs() {
    if (timeoutMs < 0) timeoutMs = 0;
    // Clamped to 0 to 600000 ms on set. The initial value and minRssi are not clamped.
    if (timeoutMs > 600000) timeoutMs = 600000;
  }

  public int getTimeoutMs() {
    return timeoutMs;
  }

  public int getMinRssi() {
    return minRssi;
  }

  public boolean isShowRssi() {
    return showRssi;
  }

  public boolean isShowWarning() {
    return showWarning;
  }

  /**
   * The raw value is stored first and then clamped, so 700000 ends as 600000 and -5 ends as 0.
   */
  public void setTimeoutMs(int timeoutMs) {
    this.timeoutMs = timeoutMs;
    clampTimeoutMs();
  }

  public void setShowRssi(boolean showRssi) {
    this.showRssi = showRssi;
  }

  public void setShowWarning(boolean showWarning) {
    this.showWarning = showWarning;
  }

  public void setMinRssi(int minRssi) {
    this.minRssi = minRssi;
  }
}
