/*
 * Builds named ConnectionProfile key maps from XML MapKey elements and keeps them in a static
 * registry keyed by profile name. For each element, loadKeyMap uses the VKCode attribute as the
 * slot index and turns the element text into bytes, replacing each brace-enclosed control name
 * with the single byte looked up in the lazily built controlNames table. The registry is read
 * through getKeyMaps and emptied with clear, and a name can be loaded again only after clear.
 * toKeyCode stands apart, turning one character into an int held in a one-element array.
 */
package app.profiles;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyMapLoader {

    /**
     * Built on first use by initControlNames and null until then.
     */
    private static HashMap<String, Byte> controlNames;
    private static HashMap<String, ConnectionProfile> keyMaps = new HashMap<>();

    public static void clear() {
        keyMaps.clear();
    }

    /**
     * Returns the registry itself, so changes the caller makes show up in later lookups and loads.
     */
    public static HashMap<String, ConnectionProfile> getKeyMaps() {
        return keyMaps;
    }

    /**
     * Runs its body only while the table is null, so later calls return at once. Lookups are case
     * sensitive: the two bracket names are stored in lower case, all others in upper case.
     */
    public static void initControlNames() {
        if (controlNames != null) {
            return;
        }
        controlNames = new HashMap<>();
        controlNames.put("SOH", ControlCodes.SOH);
        controlNames.put("STX", ControlCodes.STX);
        controlNames.put("ETX", ControlCodes.ETX);
        controlNames.put("EOT", ControlCodes.EOT);
        controlNames.put("ENQ", ControlCodes.ENQ);
        controlNames.put("ACK", ControlCodes.ACK);
        controlNames.put("BEL", ControlCodes.BEL);
        controlNames.put("BS", ControlCodes.BS);
        controlNames.put("HT", ControlCodes.HT);
        controlNames.put("LF", ControlCodes.LF);
        controlNames.put("VT", ControlCodes.VT);
        controlNames.put("FF", ControlCodes.FF);
        controlNames.put("CR", ControlCodes.CR);
        controlNames.put("SO", ControlCodes.SO);
        controlNames.put("SI", ControlCodes.SI);
        controlNames.put("DLE", ControlCodes.DLE);
        controlNames.put("DC1", ControlCodes.DC1);
        controlNames.put("DC2", ControlCodes.DC2);
        controlNames.put("DC3", ControlCodes.DC3);
        controlNames.put("DC4", ControlCodes.DC4);
        controlNames.put("NAK", ControlCodes.NAK);
        controlNames.put("SYN", ControlCodes.SYN);
        controlNames.put("ETB", ControlCodes.ETB);
        controlNames.put("CAN", ControlCodes.CAN);
        controlNames.put("EM", ControlCodes.EM);
        controlNames.put("SUB", ControlCodes.SUB);
        controlNames.put("ESC", ControlCodes.ESC);
        controlNames.put("FS", ControlCodes.FS);
        controlNames.put("GS", ControlCodes.GS);
        controlNames.put("RS", ControlCodes.RS);
        controlNames.put("USS", ControlCodes.USS);
        controlNames.put("SP", ControlCodes.SP);
        controlNames.put("DEL", ControlCodes.DEL);
        controlNames.put("lb", ControlCodes.LB);
        controlNames.put("rb", ControlCodes.RB);
        controlNames.put("CTRL", ControlCodes.CTRL);
    }

    /*
     * Reads the MapKey entries into a new profile registered under name.
     * Returns -16 if a profile with that name is already loaded.
     */
    public static int loadKeyMap(NodeList keyNodes, String name) {
        initControlNames();
        // An empty name returns 0, the same as success, without registering anything; a null name
        // throws at compareTo.
        if (name.compareTo("") == 0) {
            return 0;
        }
        // An already registered profile is left as it is, so the same name loads again only after
        // clear.
        if (keyMaps.get(name) == null) {
            ConnectionProfile profile = new ConnectionProfile(name);
            // Registered before any entry is parsed, so if a later entry throws, the partly filled
            // profile stays in the registry.
            keyMaps.put(name, profile);
            for (int i = 0; i < keyNodes.getLength(); i++) {
                // Other child nodes, such as whitespace text between elements, are skipped.
                if (keyNodes.item(i).getNodeName().compareTo("MapKey") == 0) {
                    Element keyNode = (Element) keyNodes.item(i);
                    // A missing VKCode attribute gives an empty string, and parseInt then throws
                    // NumberFormatException out of this method.
                    int vkCode = Integer.parseInt(keyNode.getAttribute("VKCode"));
                    if (vkCode >= 0 && vkCode <= 255) {
                        // getBytes uses the platform default charset, so a non-ASCII character may
                        // become several bytes, each copied as it is.
                        byte[] bytes = keyNode.getTextContent().getBytes();
                        // Each byte of the text yields at most one byte.
                        byte[] tmpBytes = new byte[bytes.length];
                        int t = 0;
                        for (int b = 0; b < bytes.length; b++) {
                            // A '{' that is the last byte is copied as it is.
                            if (bytes[b] == 123 && b + 1 < bytes.length) {
                                // "{NAME}" stands for a named control code
                                char[] tmpChar = new char[1];
                                // Skips the '{' itself.
                                b++;
                                String braceName = "";
                                int nameEnd;
                                // Collects characters up to the next '}' (125); if there is none,
                                // the name runs to the end of the text.
                                for (nameEnd = b; nameEnd < bytes.length && bytes[nameEnd] != 125; nameEnd++) {
                                    tmpChar[0] = (char) bytes[nameEnd];
                                    braceName = braceName + new String(tmpChar);
                                }
                                // Example: for "{CR}x", b moves to 1, the scan stops at index 3
                                // with braceName "CR", one CR byte is stored, b becomes 3 and the
                                // loop increment resumes at 'x', giving two bytes.
                                if (controlNames.get(braceName) != null) {
                                    tmpBytes[t] = controlNames.get(braceName).byteValue();
                                } else {
                                    // unknown name: keep the byte after the brace and go on from there
                                    tmpBytes[t] = bytes[b];
                                    // Rewinding nameEnd makes the outer loop continue right after the
                                    // kept byte. For example, "{xy}" yields the bytes of "xy}"
                                    // with only the opening brace dropped.
                                    nameEnd = b;
                                }
                                t++;
                                // Pointing b at the closing brace lets the loop increment skip it;
                                // for an unterminated known name b lands at the end and the loop
                                // stops.
                                b = nameEnd;
                            } else {
                                tmpBytes[t] = bytes[b];
                                t++;
                            }
                        }
                        // Trims the buffer to the t bytes actually produced.
                        byte[] retBytes = new byte[t];
                        System.arraycopy(tmpBytes, 0, retBytes, 0, t);
                        // A later MapKey with the same VKCode overwrites this slot.
                        profile.keyMap[vkCode] = retBytes;
                    }
                }
            }
            return 0;
        }
        return -16;
    }

    // Maps a letter or one of "[ \ ] ^ _" to the key that produces its control code with Ctrl.
    public static int[] toKeyCode(int character) {
        int[] retCode = new int[1];
        // Each case stores a value from 1 to 31 and the +64 below shifts it, so both cases of a
        // letter give the upper-case code (99 gives 3, then 67) and the five symbols come back as
        // their own codes (92 gives 28, then 92).
        switch (character) {
            case 92:
                retCode[0] = 28;
                break;
            case 65:
            case 97:
                retCode[0] = 1;
                break;
            case 66:
            case 98:
                retCode[0] = 2;
                break;
            case 67:
            case 99:
                retCode[0] = 3;
                break;
            case 68:
            case 100:
                retCode[0] = 4;
                break;
            case 69:
            case 101:
                retCode[0] = 5;
                break;
            case 70:
            case 102:
                retCode[0] = 6;
                break;
            case 71:
            case 103:
                retCode[0] = 7;
                break;
            case 72:
            case 104:
                retCode[0] = 8;
                break;
            case 73:
            case 105:
                retCode[0] = 9;
                break;
            case 74:
            case 106:
                retCode[0] = 10;
                break;
            case 75:
            case 107:
                retCode[0] = 11;
                break;
            case 76:
            case 108:
                retCode[0] = 12;
                break;
            case 77:
            case 109:
                retCode[0] = 13;
                break;
            case 78:
            case 110:
                retCode[0] = 14;
                break;
            case 79:
            case 111:
                retCode[0] = 15;
                break;
            case 80:
            case 112:
                retCode[0] = 16;
                break;
            case 81:
            case 113:
                retCode[0] = 17;
                break;
            case 82:
            case 114:
                retCode[0] = 18;
                break;
            case 83:
            case 115:
                retCode[0] = 19;
                break;
            case 84:
            case 116:
                retCode[0] = 20;
                break;
            case 85:
            case 117:
                retCode[0] = 21;
                break;
            case 86:
            case 118:
                retCode[0] = 22;
                break;
            case 87:
            case 119:
                retCode[0] = 23;
                break;
            case 88:
            case 120:
                retCode[0] = 24;
                break;
            case 89:
            case 121:
                retCode[0] = 25;
                break;
            case 90:
            case 122:
                retCode[0] = 26;
                break;
            case 91:
                retCode[0] = 27;
                break;
            case 93:
                retCode[0] = 29;
                break;
            case 94:
                retCode[0] = 30;
                break;
            case 95:
                retCode[0] = 31;
                break;
            // Anything else, such as digits, 64 or negative input, gives null rather than an
            // array.
            default:
                retCode = null;
                break;
        }
        if (retCode != null) {
            retCode[0] = retCode[0] + 64;
        }
        return retCode;
    }
}
