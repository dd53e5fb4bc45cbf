/*
 * Holds one server connection's address, port, login, credential, retry and keyboard-layout
 * settings, identified by name. An instance initializer gives every field a default and creates a
 * separate ConnectionSettings, ConnectionOptions and ReconnectPolicy for each entry; the
 * constructor then sets the name. The keyboard layout is kept in two forms, an index and a code
 * string, which applyLayoutIndex and normalizeLayoutIndex bring into agreement. The validate
 * methods check a candidate value and return 0 or a negative code without storing anything.
 */
package app.session;

public class ServerEntry {

	/**
	 * The instance initializer at the end of the class runs before this body, so the name given
	 * here replaces its empty default.
	 */
	ServerEntry(String name) {
		this.name = name;
	}

	/**
	 * All of these start false in the initializer except autoLogin, which starts true.
	 */
	private boolean acceptAllCertificates, autoDisconnect, autoLogin, dualLogin,
			altLoginActive, disableWindowsKey, prependDomain, showKeyboard, serialNumberInUserName;

	/**
	 * keyLayout is the layout index, set within 0 to 8 by applyLayoutIndex; port starts at 3389,
	 * retryCount at 3, retryDelay at 5000 and loginTimeout at 10.
	 */
	private int	priority, interactiveLogin, keyLayout, port, loginTimeout, retryCount,
			retryDelay;

	private String name, address, username, loadBalance, alias, password, altPassword,
			certificate, keyboardLayout, domain, altUsername;

	/**
	 * These three are public and can be replaced directly, bypassing the getters.
	 */
	public ConnectionOptions roaming;

	public ReconnectPolicy reconnectPolicy;
	
	public ConnectionSettings credentials;

	public boolean getPrependDomain() {
		return prependDomain;
	}

	public boolean getSerialNumberInUserName() {
		return serialNumberInUserName;
	}

	public boolean getShowKeyboard() {
		return showKeyboard;
	}

	public boolean getAltLoginActive() {
		return altLoginActive;
	}

	public void setAcceptAllCertificates(boolean acceptAllCertificates) {
		this.acceptAllCertificates = acceptAllCertificates;
	}

	public void setAltPassword(String altPassword) {
		this.altPassword = altPassword;
	}

	public void setAltUsername(String altUsername) {
		this.altUsername = altUsername;
	}

	public void setAutoDisconnect(boolean autoDisconnect) {
		this.autoDisconnect = autoDisconnect;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setDisableWindowsKey(boolean disableWindowsKey) {
		this.disableWindowsKey = disableWindowsKey;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	// changing the dual-login setting always clears the alternate-login flag
	public void setDualLogin(boolean dualLogin) {
		this.dualLogin = dualLogin;
		altLoginActive = false;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setInteractiveLogin(int interactiveLogin) {
		this.interactiveLogin = interactiveLogin;
	}

	public void setKeyboardLayout(String keyboardLayout) {
		this.keyboardLayout = keyboardLayout;
	}

	public void setLoadBalance(String loadBalance) {
		this.loadBalance = loadBalance;
	}

	public void setLoginTimeout(int loginTimeout) {
		this.loginTimeout = loginTimeout;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPrependDomain(boolean prependDomain) {
		this.prependDomain = prependDomain;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public void setSerialNumberInUserName(boolean serialNumberInUserName) {
		this.serialNumberInUserName = serialNumberInUserName;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setShowKeyboard(boolean showKeyboard) {
		this.showKeyboard = showKeyboard;
	}

	public String getAltPassword() {
		return altPassword;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAltLoginActive(boolean altLoginActive) {
		this.altLoginActive = altLoginActive;
	}

	public String getCertificate() {
		return certificate;
	}

	public String getAltUsername() {
		return altUsername;
	}

	public String getDomain() {
		return domain;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	// keeps the layout index (6..8) and the layout code string in sync
	public void normalizeLayoutIndex() {
		// The index wins when it is 6, 7 or 8: the string is overwritten first, and the later
		// checks then match the string just written, so the index is left as it was.
		if (keyLayout == 8)
			keyboardLayout = "0x407";
		if (keyLayout == 7)
			keyboardLayout = "0x40A";
		if (keyLayout == 6)
			keyboardLayout = "0x40C";
		// For other indices the string decides, compared case-insensitively: index 0 with string
		// 0x40a becomes index 7. A string matching none of the three codes leaves the index
		// unchanged.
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
		// Out-of-range arguments such as -1 or 9 match none of the branches, so both the index and
		// the string keep their old values.
		if (idx >= 0 && idx <= 8)
			keyLayout = idx;
		// For example, idx 5 leaves index 0 and string 0x409, the same result as idx 0.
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

	public int validateLoginTimeout(int value) {
		// Both bounds are inclusive, so 0 and 300 return 0.
		if (value >= 0 && value <= 300)
			return 0;
		return -22;
	}

	public int validateRetryCount(int value) {
		// Both bounds are inclusive; 11 or -1 returns -28.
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

	public int getInteractiveLogin() {
		return interactiveLogin;
	}

	public String getKeyboardLayout() {
		return keyboardLayout;
	}

	public int getLayoutIndex() {
		return keyLayout;
	}

	public String getLoadBalance() {
		return loadBalance;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public int getPort() {
		return port;
	}

	public ReconnectPolicy getReconnectPolicy() {
		return reconnectPolicy;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	public ConnectionOptions getRoaming() {
		return roaming;
	}

	public String getAlias() {
		return alias;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean getAcceptAllCertificates() {
		return acceptAllCertificates;
	}

	public boolean getAutoDisconnect() {
		return autoDisconnect;
	}

	public boolean getAutoLogin() {
		return autoLogin;
	}

	public boolean getDisableWindowsKey() {
		return disableWindowsKey;
	}

	public boolean getDualLogin() {
		return dualLogin;
	}
	
	{
		// Runs before the constructor body for every instance, so no String field starts null even
		// though the constructor sets only the name.
		name = "";
		address = "";
		loadBalance = "";
		port = 3389;
		interactiveLogin = 0;

		autoLogin = true;
		dualLogin = false;
		altLoginActive = false;
		loginTimeout = 10;
		autoDisconnect = false;
		acceptAllCertificates = false;
		certificate = "";
		username = "";
		priority = 0;

		password = "";
		domain = "";
		altUsername = "";
		altPassword = "";
		serialNumberInUserName = false;
		alias = "";

		prependDomain = false;
		retryCount = 3;
		// The string 0x409 with index 0 is the same pair applyLayoutIndex sets for index 0.
		keyboardLayout = "0x409";
		keyLayout = 0;

		
		showKeyboard = false;
		disableWindowsKey = false;
		retryDelay = 5000;

		

		// Every entry gets its own nested objects, so two entries share one only if a caller
		// assigns it to the public fields.
		credentials = new ConnectionSettings();
		roaming = new ConnectionOptions();
		reconnectPolicy = new ReconnectPolicy();
	}
}
