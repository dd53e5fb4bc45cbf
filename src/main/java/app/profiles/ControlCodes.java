package app.profiles;

/**
 * The bytes that KeyMap texts name in braces ("{ESC}", "{lb}", "{CTRL}") and that the session
 * screen tests for.
 */
public class ControlCodes {
    /**
     * Boxed Byte constants. Autoboxing takes every byte value from the Byte cache, so equal values
     * are the same object.
     */
    public static final Byte SOH = 0x01;
    public static final Byte STX = 0x02;
    public static final Byte ETX = 0x03;
    public static final Byte EOT = 0x04;
    public static final Byte ENQ = 0x05;
    public static final Byte ACK = 0x06;
    public static final Byte BEL = 0x07;
    public static final Byte BS = 0x08;
    public static final Byte HT = 0x09;
    public static final Byte LF = 0x0A;
    public static final Byte VT = 0x0B;
    public static final Byte FF = 0x0C;
    public static final Byte CR = 0x0D;
    public static final Byte SO = 0x0E;
    public static final Byte SI = 0x0F;
    public static final Byte DLE = 0x10;
    public static final Byte DC1 = 0x11;
    public static final Byte DC2 = 0x12;
    public static final Byte DC3 = 0x13;
    public static final Byte DC4 = 0x14;
    public static final Byte NAK = 0x15;
    public static final Byte SYN = 0x16;
    public static final Byte ETB = 0x17;
    public static final Byte CAN = 0x18;
    public static final Byte EM = 0x19;
    public static final Byte SUB = 0x1A;
    public static final Byte ESC = 0x1B;
    public static final Byte FS = 0x1C;
    public static final Byte GS = 0x1D;
    public static final Byte RS = 0x1E;
    public static final Byte USS = 0x1F;
    public static final Byte SP = 0x20;
    public static final Byte DEL = 0x7F;
    /** "{lb}" and "{rb}": the braces themselves, which otherwise open and close a name. */
    public static final Byte LB = '{';
    public static final Byte RB = '}';
    /** "{CTRL}": holds Ctrl down for the next key. NUL, the one byte an XML text can't hold. */
    public static final Byte CTRL = 0x00;
    /**
     * The same object as CTRL, so either name matches the NUL byte.
     */
    public static final Byte CTRL_PREFIX = CTRL;
    /** A hardware key's line feed (e.g. the numpad Enter) is sent as a carriage return. */
    public static final Byte MAPPED_CHAR = LF;
    /**
     * What MAPPED_CHAR is turned into: LF in, CR out.
     */
    public static final Byte REPLACEMENT_CHAR = CR;
}
