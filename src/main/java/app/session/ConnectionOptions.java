package app.session;

import com.symbol.remotedesktop.GlobalApp;

public class ConnectionOptions {
  /**
   * Whether the 30-second default applies is read once, when each instance is created.
   */
  private int timeoutMs = GlobalApp.isDefaultTimeoutEnabled() ? 30000 : 0;
  private int retryCount = 20;
  private boolean verbose = false;
  private boolean enabled = true;

  /*package*/ ConnectionOptions() {
  }

  private void clampTimeoutMs() {
    if (timeoutMs < 0) timeoutMs = 0;
    // Clamped to 0 to 600000 ms on set. The initial value and retryCount are not clamped.
    if (timeoutMs > 600000) timeoutMs = 600000;
  }

  public int getTimeoutMs() {
    return timeoutMs;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public boolean isVerbose() {
    return verbose;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setTimeoutMs(int timeoutMs) {
    this.timeoutMs = timeoutMs;
    clampTimeoutMs();
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }
}
