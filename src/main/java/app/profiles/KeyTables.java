/*
 * Five static int arrays map codes to ints: scanTable is indexed by key code, the other four by
 * character code, and each public getter reads one of them. Every getter first calls initTables,
 * which fills all five arrays with fixed entries whenever initialized is false, then returns 0 for
 * an index outside its own accepted range. Slots the initializer never sets keep Java's default 0,
 * so a 0 result can mean out of range, no entry, or an entry set to 0. The character tables also
 * hold values above 255; each equals 536870912 or 268435456 plus a value below 256, for example
 * 536870977 = 536870912 + 65.
 */
package app.profiles;

public class KeyTables {
    /**
     * Checked at the top of initTables; while it is false, each call rebuilds all five arrays from
     * scratch.
     */
    private static boolean initialized = false;
    /**
     * 256 slots, read by getVirtualKeyCode.
     */
    private static int[] scanTable;
    /**
     * 128 slots, read by getUsValue, whose range check of 0..127 matches the length.
     */
    private static int[] asciiTable;
    /**
     * 256 slots, read by getAzertyValue, which accepts only 0..163.
     */
    private static int[] keyTable = null;
    /**
     * 256 slots, read by getSpanishValue, which accepts 32..255.
     */
    private static int[] shiftTable = null;
    /**
     * 256 slots, read by getGermanValue, which accepts 0..163.
     */
    private static int[] plainTable = null;

    public static int getAzertyValue(int charCode) {
        initTables();
        // 163 is the highest slot keyTable fills, so slots 164..255 are never read through this
        // getter.
        if (charCode < 0 || charCode > 163) {
            return 0;
        }
        return keyTable[charCode];
    }

    public static int getGermanValue(int charCode) {
        initTables();
        // plainTable has no nonzero entry above 122, so 123..163 all give 0 here.
        if (charCode < 0 || charCode > 163) {
            return 0;
        }
        return plainTable[charCode];
    }

    public static int getSpanishValue(int charCode) {
        initTables();
        // Slots 0..31 of shiftTable are never set, so this lower bound changes no result; 127..255
        // are unset too and give 0.
        if (charCode < 32 || charCode > 255) {
            return 0;
        }
        return shiftTable[charCode];
    }

    /**
     * keyCode (an Android key code) indexes the 256-slot scanTable of Windows virtual-key codes.
     * Indices that are not listed in the table return 0.
     */
    public static int getVirtualKeyCode(int keyCode) {
        initTables();
        if (keyCode < 0 || keyCode > 255) {
            return 0;
        }
        // Example: 29 returns 65, 300 is rejected, and 100, in range but unlisted, returns 0.
        return scanTable[keyCode];
    }

    public static int getUsValue(int charCode) {
        initTables();
        // Example: 97 returns 65 and 65 returns 536870977; 127 passes the check, but its slot is
        // unset, so it gives 0.
        if (charCode < 0 || charCode > 127) {
            return 0;
        }
        return asciiTable[charCode];
    }

    /**
     * Allocates all five arrays anew on every run, then writes only the listed slots; every other
     * slot keeps the default 0.
     */
    private static void initTables() {
        if (initialized) {
            return;
        }
        // Indices 7..16 and 144..153 both map onto 48..57, 29..54 onto 65..90, and 131..140 onto
        // 112..121, plus single entries such as 67 to 8 and 111 to 27.
        scanTable = new int[256];
        scanTable[7] = 48;
        scanTable[8] = 49;
        scanTable[9] = 50;
        scanTable[10] = 51;
        scanTable[11] = 52;
        scanTable[12] = 53;
        scanTable[13] = 54;
        scanTable[14] = 55;
        scanTable[15] = 56;
        scanTable[16] = 57;
        scanTable[29] = 65;
        scanTable[30] = 66;
        scanTable[31] = 67;
        scanTable[32] = 68;
        scanTable[33] = 69;
        scanTable[34] = 70;
        scanTable[35] = 71;
        scanTable[36] = 72;
        scanTable[37] = 73;
        scanTable[38] = 74;
        scanTable[39] = 75;
        scanTable[40] = 76;
        scanTable[41] = 77;
        scanTable[42] = 78;
        scanTable[43] = 79;
        scanTable[44] = 80;
        scanTable[45] = 81;
        scanTable[46] = 82;
        scanTable[47] = 83;
        scanTable[48] = 84;
        scanTable[49] = 85;
        scanTable[50] = 86;
        scanTable[51] = 87;
        scanTable[52] = 88;
        scanTable[53] = 89;
        scanTable[54] = 90;
        // Written out of index order (67 before 66, 61, 62); each slot is written once, so the
        // order has no effect.
        scanTable[67] = 8;
        scanTable[66] = 13;
        scanTable[61] = 9;
        scanTable[62] = 32;
        scanTable[131] = 112;
        scanTable[132] = 113;
        scanTable[133] = 114;
        scanTable[134] = 115;
        scanTable[135] = 116;
        scanTable[136] = 117;
        scanTable[137] = 118;
        scanTable[138] = 119;
        scanTable[139] = 120;
        scanTable[140] = 121;
        scanTable[111] = 27;
        scanTable[144] = 48;
        scanTable[145] = 49;
        scanTable[146] = 50;
        scanTable[147] = 51;
        scanTable[148] = 52;
        scanTable[149] = 53;
        scanTable[150] = 54;
        scanTable[151] = 55;
        scanTable[152] = 56;
        scanTable[153] = 57;
        scanTable[155] = 106;
        scanTable[157] = 107;
        scanTable[158] = 110;
        scanTable[156] = 109;
        scanTable[154] = 111;
        // 32 and the digits 48..57 map to themselves, lower-case 97..122 map to 65..90, and
        // upper-case 65..90 map to those same values plus 536870912.
        asciiTable = new int[128];
        asciiTable[32] = 32;
        // 33 gives 536870961, which is 536870912 more than the value 49 gives; most punctuation
        // entries mix small values with offset ones like this.
        asciiTable[33] = 536870961;
        asciiTable[34] = 536871134;
        asciiTable[35] = 536870963;
        asciiTable[36] = 536870964;
        asciiTable[37] = 536870965;
        asciiTable[38] = 536870967;
        asciiTable[39] = 222;
        asciiTable[40] = 536870969;
        asciiTable[41] = 536870960;
        asciiTable[42] = 536870968;
        asciiTable[43] = 536871099;
        asciiTable[44] = 188;
        asciiTable[45] = 189;
        // One of three slots here (46, 92, 96) carrying the 268435456 offset instead of 536870912.
        asciiTable[46] = 268435646;
        asciiTable[47] = 191;
        asciiTable[48] = 48;
        asciiTable[49] = 49;
        asciiTable[50] = 50;
        asciiTable[51] = 51;
        asciiTable[52] = 52;
        asciiTable[53] = 53;
        asciiTable[54] = 54;
        asciiTable[55] = 55;
        asciiTable[56] = 56;
        asciiTable[57] = 57;
        asciiTable[58] = 536871098;
        asciiTable[59] = 186;
        asciiTable[60] = 536871100;
        asciiTable[61] = 187;
        asciiTable[62] = 536871102;
        asciiTable[63] = 536871103;
        asciiTable[64] = 536870962;
        asciiTable[65] = 536870977;
        asciiTable[66] = 536870978;
        asciiTable[67] = 536870979;
        asciiTable[68] = 536870980;
        asciiTable[69] = 536870981;
        asciiTable[70] = 536870982;
        asciiTable[71] = 536870983;
        asciiTable[72] = 536870984;
        asciiTable[73] = 536870985;
        asciiTable[74] = 536870986;
        asciiTable[75] = 536870987;
        asciiTable[76] = 536870988;
        asciiTable[77] = 536870989;
        asciiTable[78] = 536870990;
        asciiTable[79] = 536870991;
        asciiTable[80] = 536870992;
        asciiTable[81] = 536870993;
        asciiTable[82] = 536870994;
        asciiTable[83] = 536870995;
        asciiTable[84] = 536870996;
        asciiTable[85] = 536870997;
        asciiTable[86] = 536870998;
        asciiTable[87] = 536870999;
        asciiTable[88] = 536871000;
        asciiTable[89] = 536871001;
        asciiTable[90] = 536871002;
        asciiTable[91] = 219;
        asciiTable[92] = 268435676;
        asciiTable[93] = 221;
        asciiTable[94] = 536870966;
        asciiTable[95] = 536871101;
        asciiTable[96] = 268435648;
        asciiTable[97] = 65;
        asciiTable[98] = 66;
        asciiTable[99] = 67;
        asciiTable[100] = 68;
        asciiTable[101] = 69;
        asciiTable[102] = 70;
        asciiTable[103] = 71;
        asciiTable[104] = 72;
        asciiTable[105] = 73;
        asciiTable[106] = 74;
        asciiTable[107] = 75;
        asciiTable[108] = 76;
        asciiTable[109] = 77;
        asciiTable[110] = 78;
        asciiTable[111] = 79;
        asciiTable[112] = 80;
        asciiTable[113] = 81;
        asciiTable[114] = 82;
        asciiTable[115] = 83;
        asciiTable[116] = 84;
        asciiTable[117] = 85;
        asciiTable[118] = 86;
        asciiTable[119] = 87;
        asciiTable[120] = 88;
        asciiTable[121] = 89;
        asciiTable[122] = 90;
        // Slots 123..126 all carry the 536870912 offset; slot 127 is left at 0.
        asciiTable[123] = 536871131;
        asciiTable[124] = 536871132;
        asciiTable[125] = 536871133;
        asciiTable[126] = 536871104;
        // Letters mostly follow asciiTable, but some pairs are exchanged: 97 gives 81 and 113
        // gives 65, 119 gives 90 and 122 gives 87, with the same exchange among 65, 81, 87 and 90.
        keyTable = new int[256];
        keyTable[32] = 32;
        keyTable[33] = 191;
        // 34 and 35 share 51, so this mapping is not one to one; 92 and 95 likewise share 56.
        keyTable[34] = 51;
        keyTable[35] = 51;
        keyTable[36] = 221;
        keyTable[37] = 536871134;
        keyTable[38] = 49;
        keyTable[39] = 52;
        keyTable[40] = 53;
        keyTable[41] = 189;
        keyTable[42] = 220;
        keyTable[43] = 536871099;
        keyTable[44] = 77;
        keyTable[45] = 54;
        keyTable[46] = 536871100;
        keyTable[47] = 536871102;
        // Here the digits 48..57 carry the 536870912 offset, the reverse of asciiTable, where they
        // map to themselves; 64 gives plain 48.
        keyTable[48] = 536870960;
        keyTable[49] = 536870961;
        keyTable[50] = 536870962;
        keyTable[51] = 536870963;
        keyTable[52] = 536870964;
        keyTable[53] = 536870965;
        keyTable[54] = 536870966;
        keyTable[55] = 536870967;
        keyTable[56] = 536870968;
        keyTable[57] = 536870969;
        keyTable[58] = 190;
        keyTable[59] = 188;
        keyTable[60] = 226;
        keyTable[61] = 187;
        keyTable[62] = 536871138;
        keyTable[63] = 536870989;
        keyTable[64] = 48;
        keyTable[65] = 536870993;
        keyTable[66] = 536870978;
        keyTable[67] = 536870979;
        keyTable[68] = 536870980;
        keyTable[69] = 536870981;
        keyTable[70] = 536870982;
        keyTable[71] = 536870983;
        keyTable[72] = 536870984;
        keyTable[73] = 536870985;
        keyTable[74] = 536870986;
        keyTable[75] = 536870987;
        keyTable[76] = 536870988;
        // 77 and 109 leave the letter pattern: 77 gives 536871098 and 109 gives 186, where
        // asciiTable gives 536870989 and 77.
        keyTable[77] = 536871098;
        keyTable[78] = 536870990;
        keyTable[79] = 536870991;
        keyTable[80] = 536870992;
        keyTable[81] = 536870977;
        keyTable[82] = 536870994;
        keyTable[83] = 536870995;
        keyTable[84] = 536870996;
        keyTable[85] = 536870997;
        keyTable[86] = 536870998;
        keyTable[87] = 536871002;
        keyTable[88] = 536871000;
        keyTable[89] = 536871001;
        keyTable[90] = 536870999;
        keyTable[91] = 53;
        keyTable[92] = 56;
        keyTable[93] = 189;
        // Set to 0 explicitly, so 94 gives the same result as an unmapped slot.
        keyTable[94] = 0;
        keyTable[95] = 56;
        keyTable[96] = 55;
        keyTable[97] = 81;
        keyTable[98] = 66;
        keyTable[99] = 67;
        keyTable[100] = 68;
        keyTable[101] = 69;
        keyTable[102] = 70;
        keyTable[103] = 71;
        keyTable[104] = 72;
        keyTable[105] = 73;
        keyTable[106] = 74;
        keyTable[107] = 75;
        keyTable[108] = 76;
        keyTable[109] = 186;
        keyTable[110] = 78;
        keyTable[111] = 79;
        keyTable[112] = 80;
        keyTable[113] = 65;
        keyTable[114] = 82;
        keyTable[115] = 83;
        keyTable[116] = 84;
        keyTable[117] = 85;
        keyTable[118] = 86;
        keyTable[119] = 90;
        keyTable[120] = 88;
        keyTable[121] = 89;
        keyTable[122] = 87;
        keyTable[123] = 52;
        keyTable[124] = 54;
        keyTable[125] = 187;
        keyTable[126] = 50;
        // 128 and 163 are the only entries past 126; every slot between them stays 0.
        keyTable[128] = 69;
        keyTable[163] = 536871133;
        // Only 32, the digits and the letters are nonzero: digits map to themselves, 97..122 to
        // 65..90, and 65..90 to those values plus 536870912; every punctuation slot is 0.
        shiftTable = new int[256];
        shiftTable[32] = 32;
        shiftTable[33] = 0;
        shiftTable[34] = 0;
        shiftTable[35] = 0;
        shiftTable[36] = 0;
        shiftTable[37] = 0;
        shiftTable[38] = 0;
        shiftTable[39] = 0;
        shiftTable[40] = 0;
        shiftTable[41] = 0;
        shiftTable[42] = 0;
        shiftTable[43] = 0;
        shiftTable[44] = 0;
        shiftTable[45] = 0;
        shiftTable[46] = 0;
        shiftTable[47] = 0;
        shiftTable[48] = 48;
        shiftTable[49] = 49;
        shiftTable[50] = 50;
        shiftTable[51] = 51;
        shiftTable[52] = 52;
        shiftTable[53] = 53;
        shiftTable[54] = 54;
        shiftTable[55] = 55;
        shiftTable[56] = 56;
        shiftTable[57] = 57;
        shiftTable[58] = 0;
        shiftTable[59] = 0;
        shiftTable[60] = 0;
        shiftTable[61] = 0;
        shiftTable[62] = 0;
        shiftTable[63] = 0;
        shiftTable[64] = 0;
        shiftTable[65] = 536870977;
        shiftTable[66] = 536870978;
        shiftTable[67] = 536870979;
        shiftTable[68] = 536870980;
        shiftTable[69] = 536870981;
        shiftTable[70] = 536870982;
        shiftTable[71] = 536870983;
        shiftTable[72] = 536870984;
        shiftTable[73] = 536870985;
        shiftTable[74] = 536870986;
        shiftTable[75] = 536870987;
        shiftTable[76] = 536870988;
        shiftTable[77] = 536870989;
        shiftTable[78] = 536870990;
        shiftTable[79] = 536870991;
        shiftTable[80] = 536870992;
        shiftTable[81] = 536870993;
        shiftTable[82] = 536870994;
        shiftTable[83] = 536870995;
        shiftTable[84] = 536870996;
        shiftTable[85] = 536870997;
        shiftTable[86] = 536870998;
        shiftTable[87] = 536870999;
        shiftTable[88] = 536871000;
        shiftTable[89] = 536871001;
        shiftTable[90] = 536871002;
        shiftTable[91] = 0;
        shiftTable[92] = 0;
        shiftTable[93] = 0;
        shiftTable[94] = 0;
        shiftTable[95] = 0;
        shiftTable[96] = 0;
        shiftTable[97] = 65;
        shiftTable[98] = 66;
        shiftTable[99] = 67;
        shiftTable[100] = 68;
        shiftTable[101] = 69;
        shiftTable[102] = 70;
        shiftTable[103] = 71;
        shiftTable[104] = 72;
        shiftTable[105] = 73;
        shiftTable[106] = 74;
        shiftTable[107] = 75;
        shiftTable[108] = 76;
        shiftTable[109] = 77;
        shiftTable[110] = 78;
        shiftTable[111] = 79;
        shiftTable[112] = 80;
        shiftTable[113] = 81;
        shiftTable[114] = 82;
        shiftTable[115] = 83;
        shiftTable[116] = 84;
        shiftTable[117] = 85;
        shiftTable[118] = 86;
        shiftTable[119] = 87;
        shiftTable[120] = 88;
        shiftTable[121] = 89;
        shiftTable[122] = 90;
        shiftTable[123] = 0;
        shiftTable[124] = 0;
        shiftTable[125] = 0;
        shiftTable[126] = 0;
        // Same as shiftTable except that the digits 48..57 are 0, so only 32 and the letters give
        // nonzero results.
        plainTable = new int[256];
        plainTable[32] = 32;
        plainTable[33] = 0;
        plainTable[34] = 0;
        plainTable[35] = 0;
        plainTable[36] = 0;
        plainTable[37] = 0;
        plainTable[38] = 0;
        plainTable[39] = 0;
        plainTable[40] = 0;
        plainTable[41] = 0;
        plainTable[42] = 0;
        plainTable[43] = 0;
        plainTable[44] = 0;
        plainTable[45] = 0;
        plainTable[46] = 0;
        plainTable[47] = 0;
        plainTable[48] = 0;
        plainTable[49] = 0;
        plainTable[50] = 0;
        plainTable[51] = 0;
        plainTable[52] = 0;
        plainTable[53] = 0;
        plainTable[54] = 0;
        plainTable[55] = 0;
        plainTable[56] = 0;
        plainTable[57] = 0;
        plainTable[58] = 0;
        plainTable[59] = 0;
        plainTable[60] = 0;
        plainTable[61] = 0;
        plainTable[62] = 0;
        plainTable[63] = 0;
        plainTable[64] = 0;
        plainTable[65] = 536870977;
        plainTable[66] = 536870978;
        plainTable[67] = 536870979;
        plainTable[68] = 536870980;
        plainTable[69] = 536870981;
        plainTable[70] = 536870982;
        plainTable[71] = 536870983;
        plainTable[72] = 536870984;
        plainTable[73] = 536870985;
        plainTable[74] = 536870986;
        plainTable[75] = 536870987;
        plainTable[76] = 536870988;
        plainTable[77] = 536870989;
        plainTable[78] = 536870990;
        plainTable[79] = 536870991;
        plainTable[80] = 536870992;
        plainTable[81] = 536870993;
        plainTable[82] = 536870994;
        plainTable[83] = 536870995;
        plainTable[84] = 536870996;
        plainTable[85] = 536870997;
        plainTable[86] = 536870998;
        plainTable[87] = 536870999;
        plainTable[88] = 536871000;
        plainTable[89] = 536871001;
        plainTable[90] = 536871002;
        plainTable[91] = 0;
        plainTable[92] = 0;
        plainTable[93] = 0;
        plainTable[94] = 0;
        plainTable[95] = 0;
        plainTable[96] = 0;
        plainTable[97] = 65;
        plainTable[98] = 66;
        plainTable[99] = 67;
        plainTable[100] = 68;
        plainTable[101] = 69;
        plainTable[102] = 70;
        plainTable[103] = 71;
        plainTable[104] = 72;
        plainTable[105] = 73;
        plainTable[106] = 74;
        plainTable[107] = 75;
        plainTable[108] = 76;
        plainTable[109] = 77;
        plainTable[110] = 78;
        plainTable[111] = 79;
        plainTable[112] = 80;
        plainTable[113] = 81;
        plainTable[114] = 82;
        plainTable[115] = 83;
        plainTable[116] = 84;
        plainTable[117] = 85;
        plainTable[118] = 86;
        plainTable[119] = 87;
        plainTable[120] = 88;
        plainTable[121] = 89;
        plainTable[122] = 90;
        plainTable[123] = 0;
        plainTable[124] = 0;
        plainTable[125] = 0;
        plainTable[126] = 0;
    }
}
