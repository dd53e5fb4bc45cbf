package app.session;

public class ServerEntry {

	ServerEntry(String hostName) {
		this.hostName = hostName;
	}

	private boolean enabled, redirectAudio, autoReconnect, reconnecting,
			pendingSave, multiMonitor, sound, smartSizing, preferred;

	private int	priority, connectMode, keyLayout, port, retryLimit, quality,
			connectTimeout;

	private String hostName, domain, label, password, alias, cookie, comment,
			gateway, keyboardLayout, folder, description;

	/**
	 * Public and also exposed through getters; either path can swap the instance.
	 */
	public ConnectionOptions redirection;

	public ReconnectPolicy performance;
	
	public ConnectionSettings credentials;

	public boolean getSound() {
		return sound;
	}

	public boolean getPreferred() {
		return preferred;
	}

	public boolean getSmartSizing() {
		return smartSizing;
	}

	public boolean getPendingSave() {
		return pendingSave;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRedirectAudio(boolean redirectAudio) {
		this.redirectAudio = redirectAudio;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setMultiMonitor(boolean multiMonitor) {
		this.multiMonitor = multiMonitor;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	// changing the reconnect state always clears the pending save flag
	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
		pendingSave = false;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setConnectMode(int connectMode) {
		this.connectMode = connectMode;
	}

	public void setKeyboardLayout(String keyboardLayout) {
		this.keyboardLayout = keyboardLayout;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setSmartSizing(boolean smartSizing) {
		this.smartSizing = smartSizing;
	}

	public String getComment() {
		return comment;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setPendingSave(boolean pendingSave) {
		this.pendingSave = pendingSave;
	}

	public String getGateway() {
		return gateway;
	}

	public String getDescription() {
		return description;
	}

	public String getFolder() {
		return folder;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	// keeps the layout index (6..8) and the layout code string in sync
	public void normalizeLayoutIndex() {
		if (keyLayout == 8)
			keyboardLayout = "0x407";
		if (keyLayout == 7)
			keyboardLayout = "0x40A";
		if (keyLayout == 6)
			keyboardLayout = "0x40C";
		if (keyboardLayout.compareToIgnoreCase("0x407") == 0)
			keyLayout = 8;
		if (keyboardLayout.compareToIgnoreCase("0x40A") == 0)
			keyLayout = 7;
		if (keyboardLayout.compareToIgnoreCase("0x40C") == 0)
			keyLayout = 6;
	}

	public ConnectionSettings getCredentials() {
		return credentials;
	}

	// indices 4 and 5 fall back to 0; indices 0 to 5 take the default layout code
	public void applyLayoutIndex(int idx) {
		if (idx >= 0 && idx <= 8)
			keyLayout = idx;
		if (idx == 4 || idx == 5)
			keyLayout = 0;
		if (idx >= 0 && idx <= 5)
			keyboardLayout = "0x409";
		if (idx == 8)
			keyboardLayout = "0x407";
		if (idx == 7)
			keyboardLayout = "0x40A";
		if (idx == 6)
			keyboardLayout = "0x40C";
	}

	/**
	 * Return 0 when valid and a distinct negative code otherwise; the stored field is not touched.
	 */
	public int validateLoginTimeout(int value) {
		if (value >= 0 && value <= 300)
			return 0;
		return -22;
	}

	public int validateRetryCount(int value) {
		if (value >= 0 && value <= 10)
			return 0;
		return -28;
	}

	public int validateRetryDelay(int value) {
		if (value >= 0 && value <= 30000)
			return 0;
		return -29;
	}

	public int getPriority() {
		return priority;
	}

	public int getConnectMode() {
		return connectMode;
	}

	public String getKeyboardLayout() {
		return keyboardLayout;
	}

	public int getLayoutIndex() {
		return keyLayout;
	}

	public String getPassword() {
		return password;
	}

	public int getRetryLimit() {
		return retryLimit;
	}

	public int getPort() {
		return port;
	}

	public ReconnectPolicy getPerformance() {
		return performance;
	}

	public int getQuality() {
		return quality;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public ConnectionOptions getRedirection() {
		return redirection;
	}

	public String getAlias() {
		return alias;
	}

	public String getHostName() {
		return hostName;
	}

	public String getDomain() {
		return domain;
	}

	public String getLabel() {
		return label;
	}

	public String getCookie() {
		return cookie;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getRedirectAudio() {
		return redirectAudio;
	}

	public boolean getAutoReconnect() {
		return autoReconnect;
	}

	public boolean getMultiMonitor() {
		return multiMonitor;
	}

	public boolean getReconnecting() {
		return reconnecting;
	}
	
	{
		hostName = "";
		domain = "";
		password = "";
		port = 3389;
		connectMode = 0;

		autoReconnect = true;
		reconnecting = false;
		pendingSave = false;
		retryLimit = 10;
		redirectAudio = false;
		enabled = false;
		gateway = "";
		label = "";
		priority = 0;

		cookie = "";
		folder = "";
		description = "";
		comment = "";
		preferred = false;
		alias = "";

		sound = false;
		quality = 3;
		keyboardLayout = "0x409";
		keyLayout = 0;

		
		smartSizing = false;
		multiMonitor = false;
		connectTimeout = 5000;

		

		// Each entry gets its own option objects. These fields are public, so they can be replaced
		// and may become null.
		credentials = new ConnectionSettings();
		redirection = new ConnectionOptions();
		performance = new ReconnectPolicy();
	}
}
