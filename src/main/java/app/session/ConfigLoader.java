/*
 * Reads an XML settings document and applies it to the global session manager, its per-session
 * ClientSettings and their ServerEntry records. loadFile parses a file and loadString parses a
 * string; both hand the parsed DOM to applyDocument, which walks the root elements and delegates
 * to readSessionNode, readServerCredentials, readServerNode, readDisplayNode and readKeyboardNode
 * in a nested descent. Validation failures come back as negative codes, and getErrorMessage turns
 * a code plus the static s_error detail into text. Credentials given as plain text are encrypted
 * back into their encrypted sibling nodes and can be blanked out. When that changes the document,
 * iConfigChanged is set and applyDocument writes the whole DOM back to the file before calling
 * GlobalApp.applyConfig.
 */
package app.session;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.profiles.ErrorStrings;
import app.profiles.KeyMapLoader;

import app.crypto.CryptoUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads and applies MotoRDP XML configuration, including global app settings,
 * session definitions, keymaps, IME display data, and reconnect metadata.
 */

public class ConfigLoader {
    /**
     * Per-instance flag telling applyDocument to write the DOM back to disk. loadFile clears it,
     * loadString sets it, and the credential readers set it whenever they rewrite an encrypted
     * node or blank a plain-text node. A direct applyDocument call inherits whatever value the
     * previous call left behind.
     */
    private boolean iConfigChanged = false;
    /**
     * Detail text for the most recent failure. It is static, so every ConfigLoader instance shares
     * it, and getErrorMessage appends it to the code's message. applyDocument and loadFile reset
     * it to empty, and exception handlers replace it with the exception message.
     */
    private static String s_error = "";
    /**
     * Case-insensitive: only "1" or "true" give true, so "TRUE" gives true while "yes", "0" or an
     * empty attribute value give false.
     */
    private boolean parseBool(String value) {
        String parsedValue = value.toLowerCase();
        return parsedValue.compareTo("1") == 0 || parsedValue.compareTo("true") == 0;
    }

    /**
     * Maps one of the negative codes returned by the load methods to a localized string. The code
     * 0 for success has no entry.
     */
    public static String getErrorMessage(int err) {
        String msg;

        switch (err) {
            case -1:
                msg = ErrorStrings.get(R.string.moto_err_xml_parse_error);
                break;
            case -2:
                msg = ErrorStrings.get(R.string.moto_err_invalid_xnl_file);
                break;
            case -3:
                msg = ErrorStrings.get(R.string.moto_err_file_err);
                break;
            case -4:
                msg = ErrorStrings.get(R.string.moto_err_dup_session_tag);
                break;
            case -5:
                msg = ErrorStrings.get(R.string.moto_err_dup_server_tag);
                break;
            case -6:
                msg = ErrorStrings.get(R.string.moto_err_no_server_name);
                break;
            case -7:
                msg = ErrorStrings.get(R.string.moto_err_no_server_addr);
                break;
            case -8:
                msg = ErrorStrings.get(R.string.moto_err_no_session);
                break;
            case -9:
                msg = ErrorStrings.get(R.string.moto_err_no_prim_server);
                break;
            // Both -10 and -12 map to the same admin-password decryption text; applyDocument
            // returns -10 when it cannot create the output file.
            case -10:
            case -12:
                msg = ErrorStrings.get(R.string.moto_err_fail_decrypt_adminpassword);
                break;
            case -13:
                msg = ErrorStrings.get(R.string.moto_err_fail_decrypt_username);
                break;
            case -14:
                msg = ErrorStrings.get(R.string.moto_err_fail_decrypt_password);
                break;
            case -16:
                msg = ErrorStrings.get(R.string.moto_err_dup_key_map_tag);
                break;
            case -17:
                msg = ErrorStrings.get(R.string.moto_load_xml_failure);
                break;
            case -18:
                msg = ErrorStrings.get(R.string.moto_invalid_outofrangedelay);
                break;
            case -19:
                msg = ErrorStrings.get(R.string.moto_invalid_backinterval);
                break;
            case -20:
                msg = ErrorStrings.get(R.string.moto_invalid_orientation);
                break;
            case -21:
                msg = ErrorStrings.get(R.string.moto_invalid_headerbarduration);
                break;
            case -22:
                msg = ErrorStrings.get(R.string.moto_invalid_logintimeout);
                break;
            case -23:
                msg = ErrorStrings.get(R.string.moto_invalid_resolution);
                break;
            case -24:
                msg = ErrorStrings.get(R.string.moto_invalid_width);
                break;
            case -25:
                msg = ErrorStrings.get(R.string.moto_invalid_height);
                break;
            case -26:
                msg = ErrorStrings.get(R.string.moto_invalid_zoom);
                break;
            case -27:
                msg = ErrorStrings.get(R.string.moto_invalid_redirectsound);
                break;
            case -28:
                msg = ErrorStrings.get(R.string.moto_invalid_retrycount);
                break;
            case -29:
                msg = ErrorStrings.get(R.string.moto_invalid_retrydelay);
                break;
            case -30:
                msg = ErrorStrings.get(R.string.moto_invalid_idletimeout);
                break;
            case -31:
                msg = ErrorStrings.get(R.string.moto_invalid_keydelay);
                break;
            case -32:
                msg = ErrorStrings.get(R.string.moto_err_fail_decrypt_gateway_username);
                break;
            case -33:
                msg = ErrorStrings.get(R.string.moto_err_fail_decrypt_gateway_password);
                break;
            case -35:
                msg = ErrorStrings.get(R.string.moto_invalid_min_zoom);
                break;
            case -36:
                msg = ErrorStrings.get(R.string.moto_invalid_max_zoom);
                break;
            case -37:
                msg = ErrorStrings.get(R.string.moto_invalid_zoom_min_greater_than_max);
                break;
            case -38:
                msg = ErrorStrings.get(R.string.moto_invalid_min_xcoord);
                break;
            case -39:
                msg = ErrorStrings.get(R.string.moto_invalid_max_xcoord);
                break;
            case -40:
                msg = ErrorStrings.get(R.string.moto_invalid_min_ycoord);
                break;
            case -41:
                msg = ErrorStrings.get(R.string.moto_invalid_max_ycoord);
                break;
            case -42:
                msg = ErrorStrings.get(R.string.moto_invalid_scale_factor);
                break;
            case -43:
                msg = ErrorStrings.get(R.string.moto_invalid_aspect_ratio);
                break;
                // Codes with no case, such as -11, -15 or -34, produce "Unknown Error -11" and so
                // on, with the number appended.
                default:
                    msg = "Unknown Error " + err;
        }

        // The shared s_error detail is added after a blank line, using CRLF line breaks. For
        // example, error -4 after session "A" yields the duplicate-session text followed by
        // "Session = A".
        if (!s_error.isEmpty()) {
            msg += "\r\n\r\n" + s_error;
        }

        return msg;
    }

    /**
     * Reads the child elements of a Gateway element into serverEntry.credentials. It returns 0,
     * -32 when an encrypted gateway user name fails to decrypt, or -33 when an encrypted gateway
     * password fails to decrypt. A plain-text value always overrides its encrypted counterpart,
     * clears that field's error and may be written back encrypted into the DOM.
     */
    private int readServerNode(
            NodeList serverNodes, ServerEntry serverEntry) {
        String plainText_username = "";
        String plainText_password = "";
        String strEncryptedUserName = "";
        String strEncryptedPassWord = "";
        Node usernodeGW = null;
        Node usernodeGWPlaintext = null;
        Node passwordnodeGW = null;
        Node passwordnodeGWPlaintext =  null;
        boolean bDeletePlainText_username = false;
        boolean bDeletePlainText_password = false;
        int errorCode = 0;
        int passwordErrorCode = 0;

        //NODE GATEWAY
        for (int j = 0; j < serverNodes.getLength(); j++) {
            String serverKey = serverNodes.item(j).getNodeName();

            // Node names containing '#' are text, comment or CDATA nodes such as whitespace
            // between elements; only element children are read.
            if (serverKey.contains("#"))
            {
                continue;
            }

            Node node = serverNodes.item(j);
            // Only the first non-empty PlainTextUserName is kept; a later one is read only while
            // the value gathered so far is empty. The continue skips the else-if chain below.
            if (serverKey.compareTo("PlainTextUserName") == 0 && 0 == plainText_username.length()) {
                Element elem = (Element) serverNodes.item(j);
                String tmpDeleteUP = elem.getAttribute("DeleteAfterEncrypt");
                // The delete flag changes only when the attribute is present, so an absent
                // DeleteAfterEncrypt leaves the plain text in the file.
                if (tmpDeleteUP.compareTo("") != 0) {
                    bDeletePlainText_username = parseBool(elem.getAttribute("DeleteAfterEncrypt"));
                }
                plainText_username = node.getTextContent();
                usernodeGWPlaintext = node;
                continue;
            }
            if (serverKey.compareTo("UserName") == 0) {
                strEncryptedUserName = node.getTextContent();
                // decrypt wraps any cipher failure in a RuntimeException. The catch empties the
                // user name and records -32 only when there was encrypted text to decode.
                try {
                    serverEntry.credentials.setUsername(decrypt("ENCRYPTION-KEY-PLACEHOLDER", strEncryptedUserName));
                } catch (Exception e) {
                    serverEntry.credentials.setUsername("");
                    if (strEncryptedUserName.length() != 0) {
                        errorCode = -32;
                    }
                }
                // The encrypted node is remembered so the plain-text value can be re-encrypted
                // into it after the loop.
                usernodeGW = node;
            }
            else if (serverKey.compareTo("PlainTextPassword") == 0) {
                Element elem = (Element) serverNodes.item(j);
                String tmpDeleteUP = elem.getAttribute("DeleteAfterEncrypt");
                if (tmpDeleteUP.compareTo("") != 0) {
                    bDeletePlainText_password = parseBool(elem.getAttribute("DeleteAfterEncrypt"));
                }
                plainText_password = node.getTextContent();
                passwordnodeGWPlaintext = node;
            }
            else if (serverKey.compareTo("Password") == 0) {
                strEncryptedPassWord = node.getTextContent();
                try {
                    serverEntry.credentials.setPassword(decrypt("ENCRYPTION-KEY-PLACEHOLDER", strEncryptedPassWord));
                } catch (Exception e) {
                    serverEntry.credentials.setPassword("");
                    if (strEncryptedPassWord.length() != 0) {
                        passwordErrorCode = -33;
                    }
                }
                passwordnodeGW = node;
            }
            else if (serverKey.compareTo("Domain") == 0) {
                String domain = node.getTextContent();
                serverEntry.credentials.setGatewayHost(domain);
            }
            else if (serverKey.compareTo("PrependDomain") == 0) {
                String prependdomain = node.getTextContent();
                serverEntry.credentials.setSecure(parseBool(prependdomain));
            }
        }

        // Post-loop step: a non-empty plain-text user name is encrypted and compared with the
        // existing encrypted text. The encrypted node is overwritten only if the two differ and a
        // UserName element was present; without one, nothing is written back.
        if (plainText_username.compareTo("") != 0) {
            String encryptedDataText_username = encrypt("ENCRYPTION-KEY-PLACEHOLDER", plainText_username);
            if (encryptedDataText_username.compareTo(strEncryptedUserName) != 0 && usernodeGW != null) {
                usernodeGW.setTextContent(encryptedDataText_username);
                iConfigChanged = true;
            }
            // The plain-text node is blanked only when an encrypted node also exists to keep the
            // value, so DeleteAfterEncrypt without a UserName element leaves the plain text in
            // place.
            if (bDeletePlainText_username == true && usernodeGWPlaintext != null && usernodeGW != null) {
                usernodeGWPlaintext.setTextContent("");
                iConfigChanged = true;
            }
            serverEntry.credentials.setUsername(plainText_username);
            // The plain-text value replaces whatever decryption produced, so a -32 from a bad
            // UserName is discarded.
            errorCode = 0;
        }
        // The password follows the same pattern. Without a plain-text password, -33 becomes the
        // result only if no user-name error is pending, so -32 takes precedence when both fail.
        if (plainText_password.compareTo("") != 0) {
            String encryptedDataText_password = encrypt("ENCRYPTION-KEY-PLACEHOLDER", plainText_password);

            if (encryptedDataText_password.compareTo(strEncryptedPassWord) != 0 && passwordnodeGW != null) {
                passwordnodeGW.setTextContent(encryptedDataText_password);
                iConfigChanged = true;
            }
            if (bDeletePlainText_password == true && passwordnodeGWPlaintext != null && passwordnodeGW != null) {
                passwordnodeGWPlaintext.setTextContent("");
                iConfigChanged = true;
            }
            serverEntry.credentials.setPassword(plainText_password);
        } else if (errorCode == 0) {
            errorCode = passwordErrorCode;
        }

        return errorCode;
    }

    /**
     * Applies the child elements of a Keyboard element to serverEntry. It is called from
     * readServerCredentials, after the Server element's own KbdLayout and KeyboardType attributes,
     * so the values here override those attributes.
     */
    private void readKeyboardNode(
            NodeList kbdNodes, ServerEntry serverEntry) {

        //NODE KEYBOAD
        for (int k = 0; k < kbdNodes.getLength(); k++) {
            String kbdKey = kbdNodes.item(k).getNodeName();

            if (kbdKey.contains("#"))
            {
                continue;
            }

            // Every non-'#' child is cast to Element before its name is checked.
            Element elem = (Element) kbdNodes.item(k);
            if (kbdKey.compareTo("KbdLayout") == 0) {
                String kbdLayout = elem.getAttribute("Value");
                if (kbdLayout.compareTo("") != 0)
                    serverEntry.setKeyboardLayout(elem.getAttribute("Value").trim());
            }
            else if (kbdKey.compareTo("KeyboardType") == 0) {
                String kbdType = elem.getAttribute("Value");
                if (kbdType.compareTo("") != 0) {
                    // A non-numeric KeyboardType throws NumberFormatException. Nothing here
                    // catches it, so it reaches applyDocument's catch and the load returns -17.
                    int nKbdType = Integer.parseInt(elem.getAttribute("Value").trim());
                    serverEntry.applyLayoutIndex(nKbdType);
                }
            }
            else if (kbdKey.compareTo("DisableWindowsKey") == 0) {
                String disableWinKey = elem.getAttribute("Value");
                if (disableWinKey.compareTo("") != 0) {
                    boolean disableKey = parseBool(elem.getAttribute("Value").trim());
                    serverEntry.setDisableWindowsKey(disableKey);
                }
            }
        }
        // Normalization runs once, after all children are read, so it sees the final layout and
        // layout index whatever order the elements appear in.
        serverEntry.normalizeLayoutIndex();
     }

    /**
     * Applies the child elements of a ScreenSize element. It returns 0, or the first nonzero code
     * from a ClientSettings validator, and stops at that child so later children are not applied.
     */
    private int readDisplayNode(
             NodeList displayNodes, ClientSettings clientSettings) {
        //NODE DISPLAY
        for (int i = 0; i < displayNodes.getLength(); i++) {
            Node node = displayNodes.item(i);
            String displayKey = node.getNodeName();

            if (displayKey.contains("#"))
            {
                continue;
            }

            int iTmp = 0;
            Element elem = (Element) displayNodes.item(i);
            // Each value is stored before it is validated, so on an error return the rejected
            // value stays in clientSettings. Each if is independent, but the tag names are
            // distinct, so at most one branch matches per child.
            if (displayKey.compareTo("Width") == 0) {
                clientSettings.setWindowWidth(Integer.parseInt(node.getTextContent()));
                iTmp = clientSettings.validateWidth(clientSettings.getWindowWidth());
                if (iTmp != 0) return iTmp;
            }
            if (displayKey.compareTo("Height") == 0) {
                clientSettings.setWindowHeight(Integer.parseInt(node.getTextContent()));
                iTmp = clientSettings.validateHeight(clientSettings.getWindowHeight());
                if (iTmp != 0) return iTmp;
            }
            if (displayKey.compareTo("ScaleFactor") == 0) {
                clientSettings.setScale(Double.parseDouble(node.getTextContent()));
                iTmp = clientSettings.validateScale();
                if (iTmp != 0) return iTmp;
            }
            if (displayKey.compareTo("AspectRatio") == 0) {
                clientSettings.setAspectRatio(Double.parseDouble(node.getTextContent()));
                iTmp = clientSettings.validateAspectRatio();
                if (iTmp != 0) return iTmp;
            }
            // A Zoom child sets the maximum scale, a separate field from MaxZoomLevel below; the
            // two are validated by different methods.
            if (displayKey.compareTo("Zoom") == 0) {
                clientSettings.setMaxScale(Double.parseDouble(node.getTextContent()));
                iTmp = clientSettings.validateMaxScale();
                if (iTmp != 0) return iTmp;
            }
            if (displayKey.compareTo("MinZoomLevel") == 0) {
                clientSettings.setMinScale(Double.parseDouble(node.getTextContent()));
                iTmp = clientSettings.validateMinScale(clientSettings.getMinScale());
                if (iTmp != 0) return iTmp;
            }
            if (displayKey.compareTo("MaxZoomLevel") == 0) {
                clientSettings.setMaxZoomLevel(Double.parseDouble(node.getTextContent()));
                iTmp = clientSettings.validateMaxZoomLevel(clientSettings.getMaxZoomLevel());
                if (iTmp != 0) return iTmp;
            }
            if (displayKey.compareTo("LongPressTimeout") == 0) {
                // LongPressTimeout is never rejected: out-of-range input goes through
                // clampLongPressTimeout and the clamped result is stored.
                clientSettings.setLongPressTimeout(clientSettings.clampLongPressTimeout(Integer.parseInt(node.getTextContent())));
            }
            if (displayKey.compareTo("OffsetX") == 0) {
                clientSettings.setWindowLeft(Integer.parseInt(node.getTextContent()));
                iTmp = clientSettings.validateWindowLeft(clientSettings.getWindowLeft());
                if (iTmp != 0) return iTmp;
            }
            if (displayKey.compareTo("OffsetY") == 0) {
                clientSettings.setWindowTop(Integer.parseInt(node.getTextContent()));
                iTmp = clientSettings.validateWindowTop(clientSettings.getWindowTop());
                if (iTmp != 0) return iTmp;
            }
            // The four Hide* children read an "enable" attribute. If it is missing, getAttribute
            // yields an empty string and parseBool turns that into false, so a bare element
            // switches the option off.
            if (displayKey.compareTo("HideHeaderBars") == 0) {
                clientSettings.setHideHeaderBars(parseBool(elem.getAttribute("enable")));
            }
            if (displayKey.compareTo("HideSystemBar") == 0) {
                clientSettings.setHideSystemBar(parseBool(elem.getAttribute("enable")));
            }
            if (displayKey.compareTo("HideHeaderOnKeyboard") == 0) {
                clientSettings.setHideHeaderOnKeyboard(parseBool(elem.getAttribute("enable")));
            }
            if (displayKey.compareTo("HideStatusBar") == 0) {
                clientSettings.setHideStatusBar(parseBool(elem.getAttribute("enable")));
            }
            // HeaderBarDuration is parsed as a long, unlike the other numeric children, and
            // validated after being stored.
            if (displayKey.compareTo("HeaderBarDuration") == 0) {
                clientSettings.setHeaderBarDuration(Long.parseLong(node.getTextContent()));
                iTmp = clientSettings.validateHeaderBarDuration(clientSettings.getHeaderBarDuration());
                if (iTmp != 0) return iTmp;
            }
        }

        // Reached only when every child passed validation or had no validator.
        return 0;
    }

    /**
     * Reads the child elements of a Server element. These cover the primary credentials
     * (UserName/Password), a second credential pair (UserName2/Password2), domain, retry limits,
     * certificate policy, keyboard, gateway, load balancing, roaming and reconnect settings.
     * Validation and gateway errors return immediately. Decryption errors are collected and
     * resolved after the loop, where plain-text values override them.
     */
    private int readServerCredentials(
            NodeList servercredentialsnodes, ServerEntry serverEntry) {
        String strEncryptedUserName = "";
        String strEncryptedServerUserName = "";
        String strEncryptedPassWord = "";
        String strEncryptedServerPassword = "";
        Node usernodeGW = null;
        Node usernodeGWPlaintext = null;
        Node passwordnodeGW = null;
        Node passwordnodeGWPlaintext =  null;
        Node usernodeServer = null;
        Node usernodeServerPlaintext = null;
        Node passwordnodeServer = null;
        Node passwordnodeServerPlaintext =  null;
        String plainText_username = "";
        String plainText_serverUsername = "";
        String plainText_password = "";
        String plainText_serverPassword = "";
        boolean bDeletePlainText_username = false;
        boolean bDeletePlainText_password = false;
        boolean bDeletePlainText_serverUsername = false;
        boolean bDeletePlainText_serverPassword = false;
        int errorCode = 0;
        int userErrorCode = 0;
        int passwordErrorCode = 0;
        int serverUserErrorCode = 0;
        int serverPasswordErrorCode = 0;

        for (int j = 0; j < servercredentialsnodes.getLength(); j++) {
            String serverKey = servercredentialsnodes.item(j).getNodeName();

            if (serverKey.contains("#"))
            {
               continue;
            }

            Node node = servercredentialsnodes.item(j);
            // Only the first non-empty PlainTextUserName counts, and continue skips both if-chains
            // below for this node.
            if (serverKey.compareTo("PlainTextUserName") == 0 && 0 == plainText_username.length()) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String tmpDeleteUP = elem.getAttribute("DeleteAfterEncrypt");
                if (tmpDeleteUP.compareTo("") != 0) {
                    bDeletePlainText_username = parseBool(elem.getAttribute("DeleteAfterEncrypt"));
                }
                plainText_username = node.getTextContent();
                usernodeGWPlaintext = node;
                continue;
            }
            if (serverKey.compareTo("UserName") == 0) {
                strEncryptedUserName = node.getTextContent();
                try {
                    // A failed decrypt empties the user name, and userErrorCode becomes -13 only
                    // if encrypted text was present.
                    serverEntry.setUsername(decrypt("ENCRYPTION-KEY-PLACEHOLDER", strEncryptedUserName));
                } catch (Exception e) {
                    serverEntry.setUsername("");
                    if (strEncryptedUserName.length() != 0) {
                        userErrorCode = -13;
                    }
                }
                usernodeGW = node;
            }
            else if (serverKey.compareTo("PlainTextPassword") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String tmpDeleteUP = elem.getAttribute("DeleteAfterEncrypt");
                if (tmpDeleteUP.compareTo("") != 0) {
                    bDeletePlainText_password = parseBool(elem.getAttribute("DeleteAfterEncrypt"));
                }
                plainText_password = node.getTextContent();
                passwordnodeGWPlaintext = node;
            }
            else if (serverKey.compareTo("Password") == 0) {
                strEncryptedPassWord = node.getTextContent();
                try {
                    serverEntry.setPassword(decrypt("ENCRYPTION-KEY-PLACEHOLDER", strEncryptedPassWord));
                } catch (Exception e) {
                    serverEntry.setPassword("");
                    if (strEncryptedPassWord.length() != 0) {
                        // The password error (-14) is held separately so a PlainTextPassword
                        // element can cancel it after the loop.
                        passwordErrorCode = -14;
                    }
                }
                passwordnodeGW = node;
            }
            // A second, independent if-chain handles the alternate credential pair and the
            // remaining tags. It is evaluated even for nodes already matched above, but the names
            // differ, so no node is applied twice.
            if (serverKey.compareTo("PlainTextUserName2") == 0 && 0 == plainText_serverUsername.length()) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String tmpDeleteUP = elem.getAttribute("DeleteAfterEncrypt");
                if (tmpDeleteUP.compareTo("") != 0) {
                    bDeletePlainText_serverUsername = parseBool(elem.getAttribute("DeleteAfterEncrypt"));
                }
                plainText_serverUsername = node.getTextContent();
                usernodeServerPlaintext = node;
                continue;
            }
            if (serverKey.compareTo("UserName2") == 0) {
                strEncryptedServerUserName = node.getTextContent();
                try {
                    serverEntry.setAltUsername(decrypt("ENCRYPTION-KEY-PLACEHOLDER", strEncryptedServerUserName));
                } catch (Exception e) {
                    serverEntry.setAltUsername("");
                    if (strEncryptedServerUserName.length() != 0) {
                        // The alternate pair reports the same codes as the primary pair: -13 for
                        // the user name and -14 for the password.
                        serverUserErrorCode = -13;
                    }
                }
                usernodeServer = node;
            }
            else if (serverKey.compareTo("PlainTextPassword2") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String tmpDeleteUP = elem.getAttribute("DeleteAfterEncrypt");
                if (tmpDeleteUP.compareTo("") != 0) {
                    bDeletePlainText_serverPassword = parseBool(elem.getAttribute("DeleteAfterEncrypt"));
                }
                plainText_serverPassword = node.getTextContent();
                passwordnodeServerPlaintext = node;
            }
            else if (serverKey.compareTo("Password2") == 0) {
                strEncryptedServerPassword = node.getTextContent();
                try {
                    serverEntry.setAltPassword(decrypt("ENCRYPTION-KEY-PLACEHOLDER", strEncryptedServerPassword));
                } catch (Exception e) {
                    serverEntry.setAltPassword("");
                    if (strEncryptedServerPassword.length() != 0) {
                        serverPasswordErrorCode = -14;
                    }
                }
                passwordnodeServer = node;
            }
            else if (serverKey.compareTo("Domain") == 0) {
                String domain = node.getTextContent();
                serverEntry.setDomain(domain);
            }
            else if (serverKey.compareTo("PrependDomain") == 0) {
                String prependdomain = node.getTextContent();
                serverEntry.setPrependDomain(parseBool(prependdomain));
            }
            else if (serverKey.compareTo("RetryCount") == 0) {
                String strRetryCount = node.getTextContent();
                serverEntry.setRetryCount(Integer.parseInt(strRetryCount));
                errorCode = serverEntry.validateRetryCount(serverEntry.getRetryCount());
                if (errorCode != 0) {
                    return errorCode;
                }
            }
            else if (serverKey.compareTo("RetryDelay") == 0) {
                String strRetryDelay = node.getTextContent();
                serverEntry.setRetryDelay(Integer.parseInt(strRetryDelay));
                errorCode = serverEntry.validateRetryDelay(serverEntry.getRetryDelay());
                if (errorCode != 0) {
                    return errorCode;
                }
            }
            else if (serverKey.compareTo("Certificate") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String SSLPolicy = elem.getAttribute("AcceptAll");
                if (SSLPolicy.compareTo("") != 0) {
                    serverEntry.setAcceptAllCertificates(parseBool(elem.getAttribute("AcceptAll")));
                }
                serverEntry.setCertificate(node.getTextContent());
            }
            else if (serverKey.compareTo("Keyboard") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String kbd = elem.getAttribute("ShowKeyboard");
                if (kbd.compareTo("") != 0) {
                    serverEntry.setShowKeyboard(parseBool(elem.getAttribute("ShowKeyboard")));
                }
                NodeList kbdNodes = servercredentialsnodes.item(j).getChildNodes();
                readKeyboardNode(kbdNodes, serverEntry);
            }
            else if (serverKey.compareTo("Gateway") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String enable = elem.getAttribute("Address");
                if (enable.compareTo("") != 0) {
                    serverEntry.credentials.setHostName(elem.getAttribute("Address"));
                }
                enable = elem.getAttribute("Port");
                if (enable.compareTo("") != 0) {
                    serverEntry.credentials.setPort(Integer.parseInt(elem.getAttribute("Port")));
                }
                NodeList serverNodes = servercredentialsnodes.item(j).getChildNodes();
                // A gateway decryption error (-32 or -33) ends this method at once, before the
                // primary and alternate plain-text credentials are processed.
                errorCode = readServerNode(serverNodes, serverEntry);
                if (errorCode != 0) {
                    return errorCode;
                }
            }
            else if (serverKey.compareTo("LoadBalance") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String tmp = elem.getAttribute("Value");
                if (tmp.compareTo("") != 0) {
                    serverEntry.setLoadBalance(elem.getAttribute("Value"));
                }
            }
            else if (serverKey.compareTo("Roaming") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String tmp = elem.getAttribute("OutOfRangeDelay");
                if (tmp.compareTo("") != 0) {
                    serverEntry.roaming.setTimeoutMs(Integer.parseInt(elem.getAttribute("OutOfRangeDelay")));
                }
                tmp = elem.getAttribute("MinRSSI");
                if (tmp.compareTo("") != 0) {
                    serverEntry.roaming.setMinRssi(Integer.parseInt(elem.getAttribute("MinRSSI")));
                }
                tmp = elem.getAttribute("ShowWarning");
                if (tmp.compareTo("") != 0) {
                    serverEntry.roaming.setShowWarning(parseBool(elem.getAttribute("ShowWarning")));
                }
                tmp = elem.getAttribute("ShowRSSI");
                if (tmp.compareTo("") != 0) {
                    serverEntry.roaming.setShowRssi(parseBool(elem.getAttribute("ShowRSSI")));
                }
            }
            else if (serverKey.compareTo("Reconnect") == 0) {
                Element elem = (Element) servercredentialsnodes.item(j);
                String tmp = elem.getAttribute("MaxAttempts");
                if (tmp.compareTo("") != 0) {
                    serverEntry.reconnectPolicy.setMaxAttempts(Integer.parseInt(elem.getAttribute("MaxAttempts")));
                }
                tmp = elem.getAttribute("DelayBetweenAttempts");
                if (tmp.compareTo("") != 0) {
                    serverEntry.reconnectPolicy.setDelaySeconds(Integer.parseInt(elem.getAttribute("DelayBetweenAttempts")));
                }
                tmp = elem.getAttribute("DelayAfterConnect");
                if (tmp.compareTo("") != 0) {
                    serverEntry.reconnectPolicy.setDelayAfterConnect(Integer.parseInt(elem.getAttribute("DelayAfterConnect")));
                }

            }
        }

        // Every loop error path returns early, so errorCode is 0 here. The first pending
        // decryption error whose field has no plain-text override wins, in the order user,
        // password, alternate user, alternate password. Example: UserName fails (-13) but
        // PlainTextUserName is given, and Password fails (-14) with no plain text, so the result
        // is -14.
        if (plainText_username.compareTo("") != 0) {
            String encryptedDataText_username = encrypt("ENCRYPTION-KEY-PLACEHOLDER", plainText_username);
            // The encrypted node is rewritten only if the freshly encrypted text differs from what
            // was already stored and a UserName element exists.
            if (encryptedDataText_username.compareTo(strEncryptedUserName) != 0 && usernodeGW != null) {
                usernodeGW.setTextContent(encryptedDataText_username);
                iConfigChanged = true;
            }
            if (bDeletePlainText_username == true && usernodeGWPlaintext != null && usernodeGW != null) {
                usernodeGWPlaintext.setTextContent("");
                iConfigChanged = true;
            }
            serverEntry.setUsername(plainText_username);
        } else if (errorCode == 0) {
            errorCode = userErrorCode;
        }
        if (plainText_password.compareTo("") != 0) {
            String encryptedDataText_password = encrypt("ENCRYPTION-KEY-PLACEHOLDER", plainText_password);
            if (encryptedDataText_password.compareTo(strEncryptedPassWord) != 0 && passwordnodeGW != null) {
                passwordnodeGW.setTextContent(encryptedDataText_password);
                iConfigChanged = true;
            }
            if (bDeletePlainText_password == true && passwordnodeGWPlaintext != null && passwordnodeGW != null) {
                passwordnodeGWPlaintext.setTextContent("");
                iConfigChanged = true;
            }
            serverEntry.setPassword(plainText_password);
        } else if (errorCode == 0) {
            errorCode = passwordErrorCode;
        }
        // The alternate pair repeats the primary pattern using UserName2/PlainTextUserName2 and
        // Password2/PlainTextPassword2.
        if (plainText_serverUsername.compareTo("") != 0) {
            String encryptedDataText_serverUsername = encrypt("ENCRYPTION-KEY-PLACEHOLDER", plainText_serverUsername);
            if (encryptedDataText_serverUsername.compareTo(strEncryptedServerUserName) != 0 && usernodeServer != null) {
                usernodeServer.setTextContent(encryptedDataText_serverUsername);
                iConfigChanged = true;
            }
            if (bDeletePlainText_serverUsername == true && usernodeServerPlaintext != null && usernodeServer != null) {
                usernodeServerPlaintext.setTextContent("");
                iConfigChanged = true;
            }
            serverEntry.setAltUsername(plainText_serverUsername);
        } else if (errorCode == 0) {
            errorCode = serverUserErrorCode;
        }
        if (plainText_serverPassword.compareTo("") != 0) {
            String encryptedDataText_serverPassword = encrypt("ENCRYPTION-KEY-PLACEHOLDER", plainText_serverPassword);
            if (encryptedDataText_serverPassword.compareTo(strEncryptedServerPassword) != 0 && passwordnodeServer != null) {
                passwordnodeServer.setTextContent(encryptedDataText_serverPassword);
                iConfigChanged = true;
            }
            if (bDeletePlainText_serverPassword == true && passwordnodeServerPlaintext != null && passwordnodeServer != null) {
                passwordnodeServerPlaintext.setTextContent("");
                iConfigChanged = true;
            }
            serverEntry.setAltPassword(plainText_serverPassword);
        } else if (errorCode == 0) {
            errorCode = serverPasswordErrorCode;
        }

        // Fallback: when auto login and dual login are both on but the primary pair ended up
        // empty, the alternate pair is copied into the primary fields and dual login is turned
        // off. readSessionNode sets both flags from the Server attributes before calling this
        // method, so they are already final here.
        if(serverEntry.getAutoLogin() && serverEntry.getDualLogin()&&
                serverEntry.getUsername().isEmpty() &&
                serverEntry.getPassword().isEmpty() )
        {
            serverEntry.setUsername(serverEntry.getAltUsername());
            serverEntry.setPassword(serverEntry.getAltPassword());
            serverEntry.setDualLogin(false);
        }


        return errorCode;
    }

    /**
     * Reads the children of one Session element into clientSettings: ScreenSize, Wedge, IMEDisplay
     * and any number of Server entries. It returns 0 or the first nonzero validation or parsing
     * code. After every element child it checks that the minimum scale does not exceed the maximum
     * zoom level.
     */
    private int readSessionNode(
            NodeList sessionNodes, ClientSettings clientSettings) {
        for (int i = 0; i < sessionNodes.getLength(); i++) {
            String sessionKey = sessionNodes.item(i).getNodeName();

            if (sessionKey.contains("#"))
            {
                continue;
            }

            // ScreenSize is read twice: first its attributes, then its child elements through
            // readDisplayNode. A value given both ways ends up with the child's value; for
            // example, Width="800" plus a Width child of 640 gives 640.
            if (sessionKey.compareTo("ScreenSize") == 0) {
                Element elem = (Element) sessionNodes.item(i);
                String colorDepth = elem.getAttribute("Resolution");
                // Each attribute is applied only when present, so absent attributes keep their
                // ClientSettings defaults.
                if(colorDepth.compareTo("") != 0) {
                    clientSettings.setDisplayMode(Integer.parseInt(elem.getAttribute("Resolution")));
                    int iTmp = clientSettings.validateColorMode(clientSettings.getDisplayMode());
                    if (iTmp != 0) return iTmp;
                }
                if(elem.getAttribute("Width").compareTo("") != 0) {
                    clientSettings.setWindowWidth(Integer.parseInt(elem.getAttribute("Width")));
                    int iTmp = clientSettings.validateWidth(clientSettings.getWindowWidth());
                    if (iTmp != 0) return iTmp;
                }
                if(elem.getAttribute("Height").compareTo("") != 0) {
                    clientSettings.setWindowHeight(Integer.parseInt(elem.getAttribute("Height")));
                    int iTmp = clientSettings.validateHeight(clientSettings.getWindowHeight());
                    if (iTmp != 0) return iTmp;
                }
                if(elem.getAttribute("Zoom").compareTo("") != 0) {
                    clientSettings.setMaxScale(Double.parseDouble(elem.getAttribute("Zoom")));
                    int iTmp = clientSettings.validateMaxScale();
                    if (iTmp != 0) return iTmp;
                }
                if(elem.getAttribute("MinZoomLevel").compareTo("") != 0) {
                    clientSettings.setMinScale(Double.parseDouble(elem.getAttribute("MinZoomLevel")));
                    int iTmp = clientSettings.validateMinScale(clientSettings.getMinScale());
                    if (iTmp != 0) return iTmp;
                }
                if(elem.getAttribute("MaxZoomLevel").compareTo("") != 0) {
                    clientSettings.setMaxZoomLevel(Double.parseDouble(elem.getAttribute("MaxZoomLevel")));
                    int iTmp = clientSettings.validateMaxZoomLevel(clientSettings.getMaxZoomLevel());
                    if (iTmp != 0) return iTmp;
                }
                if(elem.getAttribute("Lock").compareTo("") != 0) {
                    clientSettings.setLock(parseBool(elem.getAttribute("Lock")));
                }
                if(elem.getAttribute("DisablePinch").compareTo("") != 0) {
                    clientSettings.setShowBorder(parseBool(elem.getAttribute("DisablePinch")));
                }
                if(elem.getAttribute("ShiftScreenUpWhenKbdShown").compareTo("") != 0) {
                    clientSettings.setClipToWindow(parseBool(elem.getAttribute("ShiftScreenUpWhenKbdShown")));
                }
                if(elem.getAttribute("GFX").compareTo("") != 0) {
                    clientSettings.setMouseCapture(parseBool(elem.getAttribute("GFX")));
                }
                if(elem.getAttribute("RemoteFX").compareTo("") != 0) {
                    clientSettings.setAutoResize(parseBool(elem.getAttribute("RemoteFX")));
                }
                // Orientation is validated by the static SessionManager.validateOrientation, the
                // same check applyDocument uses for the global Orientation attribute.
                if(elem.getAttribute("Orientation").compareTo("") != 0) {
                    clientSettings.setOrientation(Integer.parseInt(elem.getAttribute("Orientation")));
                    int iTmp = SessionManager.validateOrientation( clientSettings.getOrientation());
                    if (iTmp != 0) return iTmp;
                }
                if(elem.getAttribute("HideHeaderBars").compareTo("") != 0) {
                    clientSettings.setHideHeaderBars( parseBool(elem.getAttribute("HideHeaderBars")));
                }
                if(elem.getAttribute("HideSystemBar").compareTo("") != 0) {
                    clientSettings.setHideSystemBar( parseBool(elem.getAttribute("HideSystemBar")));
                }
                if(elem.getAttribute("HideHeaderOnKeyboard").compareTo("") != 0) {
                    clientSettings.setHideHeaderOnKeyboard( parseBool(elem.getAttribute("HideHeaderOnKeyboard")));
                }
                if(elem.getAttribute("HeaderBarDuration").compareTo("") != 0) {
                    clientSettings.setHeaderBarDuration( Long.parseLong(elem.getAttribute("HeaderBarDuration")));
                    int iTmp = clientSettings.validateHeaderBarDuration(clientSettings.getHeaderBarDuration());
                    if (iTmp != 0) return iTmp;
                }
                // As with the child element, the attribute's long-press timeout is clamped rather
                // than rejected.
                if(elem.getAttribute("LongPressTimeout").compareTo("") != 0) {
                    clientSettings.setLongPressTimeout(clientSettings.clampLongPressTimeout(Integer.parseInt(elem.getAttribute("LongPressTimeout"))));
                }

                NodeList displayNodes = sessionNodes.item(i).getChildNodes();
                int iTmp = readDisplayNode(displayNodes,clientSettings);
                // An error from a display child is returned, and the session's remaining children
                // are not read.
                if (iTmp != 0) return iTmp;
            }
            else if (sessionKey.compareTo("Wedge") == 0) {
                Element elem = (Element) sessionNodes.item(i);
                String profile = elem.getAttribute("Profile");
                if(profile.compareTo("") != 0) {
                    clientSettings.setWedgeProfile(elem.getAttribute("Profile"));
                }
            }

            else if (sessionKey.compareTo("IMEDisplay") == 0) {
                Element elem = (Element) sessionNodes.item(i);
                String enable = elem.getAttribute("enable");
                if(enable.compareTo("") != 0) {
                    clientSettings.getStore().setEnable(parseBool(elem.getAttribute("enable")));
                }
                String ctrl = elem.getAttribute("ctrl");
                if(ctrl.compareTo("") != 0) {
                    clientSettings.getStore().setCtrl(parseBool(elem.getAttribute("ctrl")));
                }
                String alt = elem.getAttribute("alt");
                if(alt.compareTo("") != 0) {
                    clientSettings.getStore().setAlt(parseBool(elem.getAttribute("alt")));
                }
                // getTextContent concatenates all descendant text, so whitespace or text inside
                // nested nodes also ends up in the stored string.
                clientSettings.getStore().setText(elem.getTextContent());
            }

            else if (sessionKey.compareTo("Server") == 0) {
                Element elem = (Element) sessionNodes.item(i);
                String ServerName = elem.getAttribute("Name");
                // A missing or empty Name aborts the whole load with -6 before anything is added.
                if (ServerName.compareTo("") == 0) {
                    return -6;
                }
                ServerEntry serverEntry = new ServerEntry(ServerName);
                String strPriority = elem.getAttribute("Index");
                // Without an Index attribute, the priority is the number of entries already in the
                // session: the third server without an Index gets 2.
                serverEntry.setPriority(strPriority.compareTo("") != 0
                        ? Integer.parseInt(elem.getAttribute("Index"))
                        : clientSettings.getSessions().size());
                // addSession's nonzero result is passed through unchanged.
                int errorCode = clientSettings.addSession(serverEntry);
                if (errorCode != 0) {
                    return errorCode;
                }

                // Login-related attributes are applied in this order, and LoginTimeout is
                // validated right after it is stored.
                String conMode = elem.getAttribute("InteractiveLogin");
                if (conMode.compareTo("") != 0) {
                    serverEntry.setInteractiveLogin(Integer.parseInt(elem.getAttribute("InteractiveLogin")));
                }
                String isAutoReconnect = elem.getAttribute("AutoLogin");
                if (isAutoReconnect.compareTo("") != 0) {
                    serverEntry.setAutoLogin(parseBool(elem.getAttribute("AutoLogin")));
                }
                String isReconToSameServer = elem.getAttribute("DualLogin");
                if (isReconToSameServer.compareTo("") != 0) {
                    serverEntry.setDualLogin(parseBool(elem.getAttribute("DualLogin")));
                }
                String retryLimit = elem.getAttribute("LoginTimeout");
                if (retryLimit.compareTo("") != 0) {
                    serverEntry.setLoginTimeout(Integer.parseInt(elem.getAttribute("LoginTimeout")));
                    errorCode = serverEntry.validateLoginTimeout(serverEntry.getLoginTimeout());
                    if (errorCode != 0) {
                        return errorCode;
                    }
                }
                String WTSOption = elem.getAttribute("AutoDisconnect");
                if (WTSOption.compareTo("") != 0) {
                    serverEntry.setAutoDisconnect(parseBool(elem.getAttribute("AutoDisconnect")));
                }
                String serverAddress = elem.getAttribute("Address");
                // The address check runs after the entry has been added to the session and its
                // login attributes have been applied.
                if (serverAddress.compareTo("") == 0) {
                    return -7;
                }
                serverEntry.setAddress(elem.getAttribute("Address"));
                String serverPort = elem.getAttribute("Port");

                if (serverPort.compareTo("") != 0) {
                    serverEntry.setPort(Integer.parseInt(elem.getAttribute("Port")));
                }
                // Presence alone turns the serial-number prefix on. An empty attribute still sets
                // the flag, with an empty alias.
                if (elem.hasAttribute("SerialNumberIsUserIDPrefix")) {
                    serverEntry.setSerialNumberInUserName(true);
                    serverEntry.setAlias(elem.getAttribute("SerialNumberIsUserIDPrefix").trim());
                }
                String kbdLayout = elem.getAttribute("KbdLayout");
                if (kbdLayout.compareTo("") != 0) {
                    serverEntry.setKeyboardLayout(elem.getAttribute("KbdLayout").trim());
                }
                String kbdType = elem.getAttribute("KeyboardType");
                if (kbdType.compareTo("") != 0) {
                    int nKbdType = Integer.parseInt(elem.getAttribute("KeyboardType").trim());
                    serverEntry.applyLayoutIndex(nKbdType);
                }
                String kbd = elem.getAttribute("ShowKeyboard");
                if (kbd.compareTo("") != 0) {
                    serverEntry.setShowKeyboard(parseBool(elem.getAttribute("ShowKeyboard")));
                }
                // Credentials and the nested elements are read only after every Server attribute
                // is set, so the AutoLogin/DualLogin fallback in readServerCredentials sees the
                // final flags.
                NodeList servercredentialsnodes = sessionNodes.item(i).getChildNodes();
                errorCode = readServerCredentials(servercredentialsnodes,serverEntry);
                if (errorCode != 0) {
                    return errorCode;
                }

                // Normalizes again after the Keyboard child may have changed the layout or layout
                // index.
                serverEntry.normalizeLayoutIndex();
             }

            // Runs after every element child of the session, not only ScreenSize. An inverted
            // range is therefore reported as soon as both values are set, even before the rest of
            // the session is read.
            int err = clientSettings.validateScaleOrder(clientSettings.getMinScale(), clientSettings.getMaxZoomLevel());
            if (err != 0) {
                return err;
            }

        }
        return 0;
    }

    /**
     * Empty input returns an empty string without calling CryptoUtil. Any checked or unchecked
     * failure comes back wrapped in a RuntimeException, which the callers' catch(Exception) blocks
     * turn into a blank value and an error code.
     */
    public String decrypt(String stringKey, String encrypted) {
        String outStr = "";

        if (! "".contentEquals(encrypted)) {
            try {
                outStr = CryptoUtil.decrypt(stringKey, encrypted);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return outStr;
    }

    /**
     * Returns the literal prefix "V2" followed by CryptoUtil's output. On failure it logs the
     * message and returns an empty string instead of throwing. Callers compare this result with
     * the stored encrypted text to decide whether to rewrite the node.
     */
    public String encrypt(String stringKey, String encrypted2)
    {
        String outStr;
        try {
            outStr = "V2" + CryptoUtil.encrypt(stringKey, encrypted2);
        } catch (Exception e) {
            outStr = "";
            GlobalApp.getLogger().log("SessionActivity", "Failed to Encrypt PassPhrase: " + e.getMessage());
        }
        return outStr;
    }
    /**
     * Parses a file and applies it, writing any credential rewrites back into the same file. It
     * returns 0 or a negative code for getErrorMessage.
     */
    public int loadFile(File file)
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        Document doc;
        // Resetting the flag means the file is rewritten only if reading this document changes it.
        iConfigChanged = false;
        int errorCode;

        s_error = "";

        try {
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(file);

            // The same File is passed on as the output target, so re-encrypted values and blanked
            // plain text replace the source's contents.
            errorCode = applyDocument(doc, file);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -1;
        } catch (SAXException e) {
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -2;
        } catch (IOException e) {
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -3;
        } catch (Exception e) {
            // Runtime exceptions escaping applyDocument, apart from those it catches itself, land
            // here as -17.
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -17;
        }

        return errorCode;
    }

    /**
     * Parses XML held in memory and applies it. Any successful parse is written to a file in the
     * app's external files directory, and on success a copy at a fixed path is then deleted.
     */
    public int loadString(String xml)
    {
     DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
     DocumentBuilder dBuilder;
     Document doc;
     int errorCode;

        try {
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            // Setting the flag before applyDocument makes it save the whole document, not just
            // credential rewrites.
            iConfigChanged = true;
            // getExternalFilesDir can return null when external storage is unavailable. The
            // resulting NullPointerException is caught below as -17.
            File externalFilesDir = GlobalApp.getAppContext().getExternalFilesDir("");
            File file = new File(externalFilesDir.getPath(),"MotoRDP.xml");
            errorCode = applyDocument(doc, file);
            // The delete happens only after a fully successful apply. Failing to delete is logged
            // but does not change the returned code.
            if (errorCode == 0) {
             //delete the /enterprise/usr/MotoRDP.xml
             file = new File("/enterprise/usr/MotoRDP.xml");
             if (file.exists()) {
                if (!file.delete()) {
                   GlobalApp.getLogger().log("SessionActivity", "LoadConfigData - Deleting /enterprise/usr/MotoRDP.xml failed");
                }
             }
            }
        }catch (ParserConfigurationException e) {
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -1;
        }catch (SAXException e) {
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -2;
        }catch (IOException e) {
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -3;
        }catch (Exception e) {
            e.printStackTrace();
            s_error = e.getMessage();
            errorCode = -17;
        }
        return errorCode;
    }

    /**
     * Applies a parsed document to the global SessionManager and KeyMapLoader. An early validation
     * or duplicate error returns at once, which skips both the file rewrite and applyConfig. After
     * a complete pass it saves the DOM to file if iConfigChanged is set, then applies the
     * configuration. The result is 0, -12 for an unrecoverable admin password, or the first error
     * code.
     */
    public int applyDocument(Document doc, File file)
    {
        NodeList nList;
        Element eElement;
        Node nNode;

        String plainText_adminpassword = "";
        String strEncryptedAdminPassWord = "";
        Node passwordAdminnodeGW = null;
        Node passwordAdminnodeGWPlaintext = null;
        boolean bDeletePlainText_AdminPassword = false;

        s_error = "";
        int retval = 0;

        try {
            // getElementsByTagName matches elements with this name at any depth, in document
            // order, so more than one such element is processed in turn.
            nList = doc.getElementsByTagName("MotoRDP");
            // Key maps are cleared up front, so a load that fails partway leaves only the maps
            // read before the failure.
            KeyMapLoader.clear();

            //NODE MOTORDP
            for (int i = 0; i < nList.getLength(); i++) {
                eElement = (Element) nList.item(i);

                if (eElement.getNodeName().compareTo("MotoRDP") != 0)
                    continue;

                NodeList motordpnodes = eElement.getChildNodes();
                // Global attributes are applied only when present. Orientation and BackInterval
                // are validated right after being stored, and an invalid value returns
                // immediately.
                String defSession = eElement.getAttribute("DefSession");
                if (defSession.compareTo("") != 0) {
                    GlobalApp.getSessionManager().setDefaultSession(eElement.getAttribute("DefSession"));
                }
                String bypass = eElement.getAttribute("BypassSessionList");
                if (bypass.compareTo("") != 0) {
                    GlobalApp.getSessionManager().setBypassSessionList(parseBool(eElement.getAttribute("BypassSessionList")));
                }
                String logEnable = eElement.getAttribute("LogEnable");
                if (logEnable.compareTo("") != 0) {
                    GlobalApp.getSessionManager().setLogEnabled(parseBool(eElement.getAttribute("LogEnable")));
                }
                String whiteListDoze = eElement.getAttribute("WhitelistDoze");
                if (whiteListDoze.compareTo("") != 0) {
                    GlobalApp.getSessionManager().setWhitelistDoze(parseBool(eElement.getAttribute("WhitelistDoze")));
                }
                String globalOrientation = eElement.getAttribute("Orientation");
                if (globalOrientation.compareTo("") != 0) {
                    GlobalApp.getSessionManager().setOrientation(Integer.parseInt(eElement.getAttribute("Orientation")));
                    retval = SessionManager.validateOrientation(GlobalApp.getSessionManager().getOrientation());
                    if (retval != 0) {
                        return retval;
                    }
                }
                String globalkiosk = eElement.getAttribute("Kiosk");
                if (globalkiosk.compareTo("") != 0) {
                    GlobalApp.getSessionManager().setKiosk(parseBool(eElement.getAttribute("Kiosk")));
                }
                String globalBackInterval = eElement.getAttribute("BackInterval");
                if (globalBackInterval.compareTo("") != 0) {
                    GlobalApp.getSessionManager().setBackInterval(Integer.parseInt(eElement.getAttribute("BackInterval")));
                    retval = GlobalApp.getSessionManager().validateBackInterval(GlobalApp.getSessionManager().getBackInterval());
                    if (retval != 0) {
                        return retval;
                    }
                }

                // Direct children of the root are handled in document order: sessions, working
                // directory, admin password (plain and encrypted) and key maps. Unknown element
                // names are ignored.
                for (int j = 0; j < motordpnodes.getLength(); j++) {
                    nNode = motordpnodes.item(j);
                    String key = nNode.getNodeName();

                    if (key.contains("#"))
                        continue;

                    //NODE SESSION
                    if (key.compareTo("Session") == 0) {
                        Element elem = (Element) motordpnodes.item(j);
                        String sessionName = elem.getAttribute("Name");
                        // A Session without a Name is skipped silently rather than rejected.
                        if (sessionName.compareTo("") != 0) {

                            // The session name is recorded first, so any error in this session
                            // carries "Session = name" into getErrorMessage. It stays set after
                            // later sessions succeed, until the next one replaces it.
                            s_error = "Session = " + sessionName;

                            // Any name already in the session manager's map, whether from this
                            // document or an earlier load, returns -4.
                            ClientSettings session = GlobalApp.getSessionManager().getSessions().get(sessionName);
                            if (session != null) {
                                return -4;
                            }
                            // The session is stored in the map before its attributes are
                            // validated, so a later error still leaves a partly filled entry
                            // registered.
                            session = new ClientSettings(sessionName);
                            GlobalApp.getSessionManager().getSessions().put(sessionName, session);

                            String tmp = elem.getAttribute("KeyMap");
                            if (tmp.compareTo("") != 0) {
                                session.setProfileKey(elem.getAttribute("KeyMap"));
                            }
                            tmp = elem.getAttribute("OneShot");
                            if (tmp.compareTo("") != 0) {
                                session.setOneShot(parseBool(elem.getAttribute("OneShot")));
                            }
                            tmp = elem.getAttribute("FailOver");
                            if (tmp.compareTo("") != 0) {
                                session.setFailOver(parseBool(elem.getAttribute("FailOver")));
                            }
                            tmp = elem.getAttribute("PrimaryServer");
                            if (tmp.compareTo("") != 0) {
                                session.setPrimaryServer(elem.getAttribute("PrimaryServer"));
                            }
                            tmp = elem.getAttribute("LoadBalence");
                            if (tmp.compareTo("") != 0) {
                                session.setLoadBalance(parseBool(elem.getAttribute("LoadBalence")));
                            }
                            tmp = elem.getAttribute("IdleTimeout");
                            if (tmp.compareTo("") != 0) {
                                session.setIdleTimeoutMinutes(Integer.parseInt(elem.getAttribute("IdleTimeout")));
                                int iTmp = session.validateIdleTimeout(session.getIdleTimeoutMinutes());
                                if (iTmp != 0) {
                                    return iTmp;
                                }
                            }
                            tmp = elem.getAttribute("KeyDelay");
                            if (tmp.compareTo("") != 0) {
                                session.setKeyDelay(Integer.parseInt(elem.getAttribute("KeyDelay")));
                                int iTmp = session.validateKeyDelay(session.getKeyDelay());
                                if (iTmp != 0) {
                                    return iTmp;
                                }
                            }
                            // hasAttribute is used here instead of an empty-string check, so an
                            // empty RedirectSoundOption reaches parseInt, throws, and ends the
                            // load with -17.
                            if (elem.hasAttribute("RedirectSoundOption")) {
                                session.setRedirectSoundOption( Integer.parseInt(elem.getAttribute("RedirectSoundOption")));
                                int iTmp = session.validateRedirectSoundOption(session.getRedirectSoundOption());
                                if (iTmp != 0) {
                                    return iTmp;
                                }
                            }

                            NodeList sessionNodes = motordpnodes.item(j).getChildNodes();
                            int iTmp = readSessionNode(sessionNodes, session);
                            if (iTmp != 0) {
                                return iTmp;
                            }
                        }
                    } else if (key.compareTo("WorkingDirectory") == 0) {
                        GlobalApp.getSessionManager().setLogDirectory(nNode.getTextContent());
                    } else if (key.compareTo("PlainTextAdminPassword") == 0) {
                        Element elem = (Element) motordpnodes.item(j);
                        String tmpDeleteUP = elem.getAttribute("DeleteAfterEncrypt");
                        if (tmpDeleteUP.compareTo("") != 0) {
                            bDeletePlainText_AdminPassword = parseBool(elem.getAttribute("DeleteAfterEncrypt"));
                        }
                        plainText_adminpassword = nNode.getTextContent();
                        passwordAdminnodeGWPlaintext = nNode;
                    } else if (key.compareTo("AdminPassword") == 0) {
                        strEncryptedAdminPassWord = nNode.getTextContent();
                        try {
                            GlobalApp.getSessionManager().setAdminPassword(decrypt("ENCRYPTION-KEY-PLACEHOLDER", strEncryptedAdminPassWord));
                        } catch (Exception e) {
                            GlobalApp.getSessionManager().setAdminPassword("");
                            retval = -12;
                        }
                        passwordAdminnodeGW = nNode;
                    }
                    //NODE KEYMAP
                    else if (key.compareTo("KeyMap") == 0) {
                        Element elem = (Element) motordpnodes.item(j);
                        String keyMap = elem.getAttribute("Name");
                        if (keyMap.compareTo("") != 0) {
                            NodeList keyMapNodes = motordpnodes.item(j).getChildNodes();
                            int iTmp = KeyMapLoader.loadKeyMap(keyMapNodes, keyMap);
                            if (iTmp != 0) {
                                return iTmp;
                            }
                        }
                    }
                }
            }

            // Same re-encrypt-and-blank handling as the server credentials. The encrypted
            // AdminPassword node is rewritten only if its text differs and the node exists, and
            // the plain-text node is cleared only if it is marked for deletion and an encrypted
            // node exists.
            if (plainText_adminpassword.compareTo("") != 0) {
                String encryptedDataText_adminpassword = encrypt("ENCRYPTION-KEY-PLACEHOLDER", plainText_adminpassword);
                if (encryptedDataText_adminpassword.compareTo(strEncryptedAdminPassWord) != 0 && passwordAdminnodeGW != null) {
                    passwordAdminnodeGW.setTextContent(encryptedDataText_adminpassword);
                    iConfigChanged = true;
                }
                if (bDeletePlainText_AdminPassword == true && passwordAdminnodeGWPlaintext != null && passwordAdminnodeGW != null) {
                    passwordAdminnodeGWPlaintext.setTextContent("");
                    iConfigChanged = true;
                }
                GlobalApp.getSessionManager().setAdminPassword(plainText_adminpassword);
                // A plain-text admin password cancels the -12 decryption error, since the plain
                // value is used instead.
                if (retval == -12) {
                    retval = 0;
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
            s_error = e.getMessage();
            return -17;
        }

        // The save runs even when retval is -12, so an unreadable admin password does not block
        // writing other rewrites.
        if (iConfigChanged)

        {
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();

                Transformer transformer = transformerFactory.newTransformer();

                DOMSource source = new DOMSource(doc);

                // A file that cannot be created returns -10, and applyConfig is skipped.
                if (!file.exists()) {
                    boolean bResult = file.createNewFile();
                    if (bResult == false) {
                        return -10;
                    }
                }

                // Permissions are first removed for everyone, then read and write are granted to
                // the owner only, before the document is written.
                file.setReadable(false, false);
                file.setWritable(false, false);
                file.setExecutable(false, false);
                file.setReadable(true, true);
                file.setWritable(true, true);

                StreamResult result =
                        new StreamResult(file);
                // The whole DOM is serialized over the file, including every re-encrypted and
                // blanked node, with the Transformer's default output settings.
                transformer.transform(source, result);
            } catch (Exception e) {
                // the loaded settings stay in effect even if the file cannot be rewritten
            }
        }

        // Applies the loaded settings with the session manager's log-enable flag, which the root's
        // LogEnable attribute may have set.
        if (GlobalApp.getSessionManager() != null)
        {
            GlobalApp.applyConfig (GlobalApp.getSessionManager().isLogEnabled());
        }

        // Nonzero here only as -12, because every other error returns earlier.
        return retval;
    }
}
