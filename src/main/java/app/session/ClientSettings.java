/*
 * Holds one client's display, window, input, header-bar and connection settings, plus a list of
 * server entries ordered by priority. The fields start with defaults. Plain setters store values
 * unchecked. Each validate method checks either a candidate argument or the current field against
 * a fixed range and returns 0 or a distinct negative code, leaving the decision to the caller.
 * Getters for display mode, color depth, window size and connection type first reset an
 * out-of-range displayMode, colorDepth or connectionType to its default, so those reads can change
 * state.
 */
package app.session;

import com.symbol.remotedesktop.GlobalApp;

import java.util.LinkedList;

import app.profiles.ConnectionProfile;
import app.profiles.KeyMapLoader;
import app.profiles.SettingsStore;

public class ClientSettings {
	
	private String clientName = "";

	private String profileKey = "";

	private boolean oneShot = true;

	private boolean failOver = false;

	private int colorScheme = 0;

	private int reconnectCount = 0;

	private String primaryServer = "";

	private boolean loadBalance = false;

	private int keyDelay = 10;

	private int idleTimeoutMinutes = 5;

	/**
	 * 0 is stretched, 1 is fitted (the default) and 2 is native, as tested by isStretched,
	 * isFitted and isNative; any other value is reset to 1 when one of the validating getters
	 * reads it.
	 */
	private int displayMode = 1;

	private int windowWidth = 600;

	private int windowHeight = 800;

	/**
	 * Accepted depths are 8, 15, 16, 24 and 32; anything else is replaced with 32 the next time
	 * validateDisplay runs.
	 */
	private int colorDepth = 32;

	private int windowLeft = 0;

	private int windowTop = 0;

	private double scale = 1.0;

	private double aspectRatio = 1.6;

	private double maxScale = 1.0;

	private double minScale = 0.5;

	private double maxZoomLevel = 3.0;

	private boolean clipToWindow = true;

	private boolean showBorder = true;

	private boolean autoResize = true;

	private boolean mouseCapture = true;

	/**
	 * Starts at -2; after that it holds what setOrientation stored, with 0 mapped to 6 and 1
	 * mapped to 7.
	 */
	private int orientation = -2;

	private String wedgeProfile = "";

	private boolean hideHeaderBars = false;

	private boolean hideSystemBar = false;

	private boolean hideHeaderOnKeyboard = false;

	private boolean hideStatusBar = false;

	private long headerBarDuration = 3000;
	
	private int longPressTimeout = 100;

	private int redirectSoundOption = 2;
	
	/**
	 * Valid values are 0 to 3; getConnectionType resets anything else to 0 before returning it.
	 */
	private int connectionType = 0;
	
	/**
	 * addSession keeps this in ascending priority order, but getSessions hands out this same list,
	 * so entries added through it directly skip both the ordering and the duplicate-name check.
	 */
	private final LinkedList<ServerEntry> sessions	= new LinkedList<ServerEntry>();
	
	private ConnectionProfile profile;
	
	private boolean supported;
	
	private final SettingsStore store;

	/**
	 * Backs isScrollDisabled and is changed only through setLock.
	 */
	private boolean lock = false;

	/**
	 * The store is created here, once per settings object, and the final field keeps it for the
	 * object's lifetime; supported can later be overwritten by setSupported.
	 */
	ClientSettings(String name) {		clientName = name;
		supported = GlobalApp.x();
		store = new SettingsStore();
	}
	
	// resets unsupported color depths and display modes to their defaults
	private void validateDisplay() {
		if (colorDepth != 8 && colorDepth != 24	&& colorDepth != 32 
				&& colorDepth != 15 && colorDepth != 16) {
			colorDepth = 32;
		}
		if (displayMode != 0 && displayMode != 1	&& displayMode != 2) {
			displayMode = 1;
		}
	}

	/**
	 * getConnectionType calls this, so an out-of-range stored type is corrected in place before it
	 * is returned.
	 */
	private void validateConnectionType() {
		if (connectionType != 0 && connectionType != 1	&& connectionType != 2 && connectionType != 3) {
			connectionType = 0;
		}
	}
	
	private void setProfile(ConnectionProfile profile) {
		this.profile = profile;
	}

	public int getWindowTop() {
		return windowTop;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}
	
	/**
	 * In stretched mode the result is chosen from scale and maxScale: if either is exactly 1.0 the
	 * other is returned; if maxScale is above 1.0 the difference is returned (maxScale 2.5 and
	 * scale 0.5 give 2.0); otherwise maxScale is returned. In any other display mode scale comes
	 * back unchanged.
	 */
	public double getEffectiveScale() {
		if (isStretched()) {
			if (maxScale == 1.0)
				return scale;
			if (scale == 1.0)
				return maxScale;
			if (maxScale > 1.0)
				return (maxScale - scale);
			return maxScale;
		}
		return scale;
	}

	/**
	 * Checks the stored aspectRatio rather than an argument; the default 1.6 passes, and the
	 * bounds 0.5 and 3.0 are themselves accepted.
	 */
	public int validateAspectRatio() {
		if (aspectRatio < 0.5 || aspectRatio > 3.0)
			return -43;
		return 0;
	}
	public boolean isFitted() {
		validateDisplay();	
		return displayMode == 1;
	}

	public boolean isLegacyDisabled() {
		return false;
	}

	/**
	 * The parameter shadows the field, so only the argument is checked; 0 and 30000 are both
	 * accepted.
	 */
	public int validateHeaderBarDuration(long headerBarDuration) {
		if (headerBarDuration >= 0 && headerBarDuration <= 30000) {
			return 0;
		}
		return -21;
	}

	public boolean isStretched() {
		validateDisplay();
		return displayMode == 0;
	}
	
	public int validateHeight(int h) {
		if (h < 320 || h > 4096) {
			return -25;
		}
		return 0;
	}

	public boolean getShowBorder() {
		return showBorder;
	}

	/**
	 * Zero is accepted: an idle timeout of 0 minutes means none.
	 */
	public int validateIdleTimeout(int minutes) {
		if (minutes < 0 || minutes > 2160) {
			return -30;
		}
		return 0;
	}

	public boolean getFailOver() {
		return failOver;
	}

	public int validateKeyDelay(int delay) {
		if (delay < 0 || delay > 1000) {
			return -31;
		}
		return 0;
	}

	public boolean isNative() {
		validateDisplay();
		return displayMode == 2;
	}

	/**
	 * This does not clamp to the nearest bound: any value outside 0 to 2000, including a negative
	 * such as -5, comes back as 2000, and in-range values pass through.
	 */
	public int clampLongPressTimeout(int timeout) {
		if (timeout < 0 || timeout > 2000) {
			return 2000;
		}
		return timeout;
	}

	public boolean getMouseCapture() {
		return mouseCapture;
	}

	/**
	 * Only the upper limit is checked, so any value up to and including 5.0 returns 0.
	 */
	public int validateMaxZoomLevel(double zoom) {
		if (zoom > 5.0) {
			return -36;
		}
		return 0;
	}

	public boolean getHideHeaderBars() {
		return hideHeaderBars;
	}

	/**
	 * Checks the argument, which shadows the field; validateScaleOrder covers how min and max
	 * relate.
	 */
	public int validateMinScale(double minScale) {
		if (minScale < 0.5) {
			return -35;
		}
		return 0;
	}

	/**
	 * Reports false whenever the header bars are shown, so callers never see a stale value.
	 */
	public boolean getHideHeaderOnKeyboard() {
		if (!getHideHeaderBars())
			return false;
		return hideHeaderOnKeyboard;
	}

	public int validateRedirectSoundOption(int option) {
		if (option != 2 && option != 1 && option != 0) {
			return -27;
		}
		return 0;
	}

	/**
	 * With the header bars shown this reports true regardless of the stored flag.
	 */
	public boolean getHideStatusBar() {
		if (!getHideHeaderBars())
			return true;
		return hideStatusBar;
	}

	public int validateColorMode(int cm) {
		if (cm != 0 && cm != 1 && cm != 2) {
			return -23;
		}
		return 0;
	}

	public boolean getHideSystemBar() {
		return hideSystemBar;
	}

	/**
	 * Checks the stored scale against 0.5 to 5.0 inclusive, so the default 1.0 passes.
	 */
	public int validateScale() {
		if (scale < 0.5 || scale > 5.0) {
			return -42;
		}
		return 0;
	}

	public boolean getLoadBalance() {
		return loadBalance;
	}

	public boolean getClipToWindow() {
		return clipToWindow;
	}

	public int validateWidth(int w) {
		if (w < 240 || w > 4096) {
			return -24;
		}
		return 0;
	}

	public boolean getOneShot() {
		return oneShot;
	}

	/**
	 * The two bounds give different codes, -38 below and -39 above, so a caller can tell which one
	 * was broken.
	 */
	public int validateWindowLeft(int left) {
		if (left < 0) {
			return -38;
		}
		if (left > 4096) {
			return -39;
		}
		return 0;
	}

	public boolean isCompressionDisabled() {
		return false;
	}

	public int validateWindowTop(int top) {
		if (top < 0) {
			return -40;
		}
		if (top > 4096) {
			return -41;
		}
		return 0;
	}

	public boolean getAutoResize() {
		return autoResize;
	}

	public int validateMaxScale() {
		if (maxScale < 0.5 || maxScale > 5.0) {
			return -26;
		}
		return 0;
	}

	public boolean getSupported() {
		return supported;
	}

	/**
	 * Equal values pass; only a min strictly greater than the max returns -37.
	 */
	public int validateScaleOrder(double minScale, double maxScale) {
		if (minScale > maxScale) {
			return -37;
		}
		return 0;
	}

	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public void setColorScheme(int idx) {
		colorScheme = idx;
	}

	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
	}

	public void setFailOver(boolean failOver) {
		this.failOver = failOver;
	}

	public void setMouseCapture(boolean mouseCapture) {
		this.mouseCapture = mouseCapture;
	}

	public void setHeaderBarDuration(long headerBarDuration) {
		this.headerBarDuration = headerBarDuration;
	}

	public void setWindowHeight(int windowHeight) {
		this.windowHeight = windowHeight;
	}

	// inserts by priority; returns -5 if an entry with the same name exists
	public int addSession(ServerEntry profile) {
		// An empty list takes the first entry without any name check.
		if(getSessions().isEmpty()) {
			getSessions().add(profile);
		} else {
			// the new entry goes ahead of the first entry with a higher priority, else to the end
			int index = getSessions().size();
			for(int i = 0; i < getSessions().size(); i++) {
				// The loop keeps running after the index is found, so a duplicate name anywhere in
				// the list rejects the entry; String.compareTo is case-sensitive.
				if(getSessions().get(i).getName().compareTo(profile.getName()) == 0) return -5;
				// Strict less-than puts the new entry after existing entries of equal priority:
				// with priorities 1, 3, 5, a new 3 lands at index 2, just before the 5.
				if(index == getSessions().size() && profile.getPriority() < getSessions().get(i).getPriority()) {
					index = i;
				}
			}
			getSessions().add(index, profile);
		}
		return 0;
	}

	public void setHideHeaderBars(boolean hideHeaderBars) {
		this.hideHeaderBars = hideHeaderBars;
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	public void setHideHeaderOnKeyboard(boolean hideHeaderOnKeyboard) {
		this.hideHeaderOnKeyboard = hideHeaderOnKeyboard;
	}

	public int getColorDepth() {
		validateDisplay();
		return colorDepth;
	}

	public void setHideStatusBar(boolean hideStatusBar) {
		this.hideStatusBar = hideStatusBar;
	}

	public int getColorScheme() {
		return colorScheme;
	}

	public void setHideSystemBar(boolean hideSystemBar) {
		this.hideSystemBar = hideSystemBar;
	}

	// only applies when the header bars are hidden, also with the keyboard shown; 0 becomes 100
	public long getHeaderBarDuration() {
		// With the bars hidden and keyboard hiding on, a duration of 0 gives 100 and 2000 gives
		// 2000; with keyboard hiding off the result is 0 whatever is stored.
		if (!getHideHeaderBars())
			return 0;
		if (getHideHeaderOnKeyboard() && headerBarDuration == 0)
			return 100;
		if (!getHideHeaderOnKeyboard())
			return 0;
		return headerBarDuration;
	}

	public void setIdleTimeoutMinutes(int idleTimeoutMinutes) {
		this.idleTimeoutMinutes = idleTimeoutMinutes;
	}

	public int getWindowHeight() {
		validateDisplay();
		return windowHeight;
	}

	public void setKeyDelay(int keyDelay) {
		this.keyDelay = keyDelay;
	}

	public int getIdleTimeoutMinutes() {
		return idleTimeoutMinutes;
	}
	
	public SettingsStore getStore() {
		return store;
	}

	// XML ScreenSize Lock: the session screen does not scroll
	public boolean isScrollDisabled() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}
	
	public void setProfileKey(String profileKey) {
		this.profileKey = profileKey;
		// The profile is looked up from the loaded key maps only here and cached, and getProfile
		// returns that cached reference until the key is set again.
		setProfile(KeyMapLoader.getKeyMaps().get(getProfileKey()));
	}

	public int getKeyDelay() {
		return keyDelay;
	}

	public void setLoadBalance(boolean loadBalance) {
		this.loadBalance = loadBalance;
	}

	public ConnectionProfile getProfile() {
		return profile;
	}

	public void setClipToWindow(boolean clipToWindow) {
		this.clipToWindow = clipToWindow;
	}

	public String getProfileKey() {
		return profileKey;
	}

	public void setLongPressTimeout(int longPressTimeout) {
		this.longPressTimeout = longPressTimeout;
	}

	public int getLongPressTimeout() {
		return longPressTimeout;
	}

	public void setMaxZoomLevel(double maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	public double getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMinScale() {
		return minScale;
	}

	public void setOneShot(boolean oneShot) {
		this.oneShot = oneShot;
	}

	public int getOrientation() {
		return orientation;
	}

	// orientations 0 and 1 are stored as 6 and 7
	public void setOrientation(int orientation) {
		if (orientation == 0) {
			orientation = 6;
		} else if (orientation == 1) {
			orientation = 7;
		}
		// Values other than 0 and 1, including negatives, are stored as given.
		this.orientation = orientation;
	}

	public String getPrimaryServer() {
		return primaryServer;
	}

	public void setPrimaryServer(String primaryServer) {
		this.primaryServer = primaryServer;
	}

	public int getReconnectCount() {
		return reconnectCount;
	}

	public void setReconnectCount(int reconnectCount) {
		this.reconnectCount = reconnectCount;
	}

	public String getWedgeProfile() {
		return wedgeProfile;
	}

	public void setWedgeProfile(String wedgeProfile) {
		this.wedgeProfile = wedgeProfile;
	}
	
	public int getRedirectSoundOption() {
		return redirectSoundOption;
	}

	public void setRedirectSoundOption(int redirectSoundOption) {
		this.redirectSoundOption = redirectSoundOption;
	}

	public int getDisplayMode() {
		validateDisplay();
		return displayMode;
	}

	public void setAutoResize(boolean autoResize) {
		this.autoResize = autoResize;
	}

	public double getScale() {
		return scale;
	}

	public void setDisplayMode(int displayMode) {
		// Stored unchecked; an unsupported mode is replaced with 1 only on the next read through a
		// validating getter.
		this.displayMode = displayMode;
	}

	public int getConnectionType() {
		validateConnectionType();
		return connectionType;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public LinkedList<ServerEntry> getSessions() {
		return sessions;
	}
	
	public void setSupported(boolean supported) {
		this.supported = supported;
	}
	
	public String getClientName() {
		return clientName;
	}

	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}

	public int getWindowWidth() {
		validateDisplay();
		return windowWidth;
	}

	public void setWindowLeft(int windowLeft) {
		this.windowLeft = windowLeft;
	}

	public int getWindowLeft() {
		return windowLeft;
	}
	
	public void setWindowTop(int windowTop) {
		this.windowTop = windowTop;
	}
}
