/*
 * Holds reconnect limits: by default 10 attempts, 1 second between them and a 300-second
 * connected-time threshold. getAllowedAttempts returns 0 for sessions shorter than the threshold
 * and maxAttempts otherwise, and setters raise negative values to 0.
 */
package app.session;

import com.symbol.remotedesktop.GlobalApp;

public class ReconnectPolicy {
  private int maxAttempts = 10;
  private int delaySeconds = 1;
  private int delayAfterConnect = 300;

  public ReconnectPolicy() {
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public int getAllowedAttempts(int connectedTime) {
    GlobalApp.getLogger().log("getMaxAttempts",
            "connectedTime - " + connectedTime +
                    " reconnectMaxAttempts - " + maxAttempts +
                    " reconnectDelayAfterConnect - " + delayAfterConnect);
    // connectedTime is in milliseconds and is divided by 1000 with truncation. With the defaults,
    // 299999 ms gives 299 s and returns 0, while 300000 ms returns 10. A zero maxAttempts or zero
    // threshold skips the check.
    if ((maxAttempts != 0) && (delayAfterConnect != 0)
            && ((connectedTime / 1000) < delayAfterConnect)) {
      // Connected before the delay-after-connect threshold -> do not reconnect.
      return 0;
    } else {
      return maxAttempts;
    }
  }

  public int getDelayMillis() {
    // Seconds become milliseconds, so 1 gives 1000 and 0 gives no delay.
    return delaySeconds * 1000;
  }

  public void setDelayAfterConnect(int delayAfterConnect) {
    this.delayAfterConnect = Math.max(delayAfterConnect, 0);
  }

  public void setMaxAttempts(int maxAttempts) {
    this.maxAttempts = Math.max(maxAttempts, 0);
  }

  public void setDelaySeconds(int delaySeconds) {
    this.delaySeconds = Math.max(delaySeconds, 0);
  }

}
