package app.profiles;

/**
 * A KeyMap of the configuration: for each virtual key code 0..255 the bytes it sends, or null.
 */
public class ConnectionProfile {
    public final String name;

    /**
     * 256 rows, one per virtual key code 0..255. Each row starts null.
     */
    public byte[][] keyMap = new byte[256][];

    public ConnectionProfile(String name) {
        this.name = name;
    }
}
