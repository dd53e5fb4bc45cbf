/*
 * Holds named int positions and int arrays of attribute resource ids as fixed data, with no
 * methods. A caller picks an array and reads one element of it by a position constant, as in
 * attrs15[attrIndex081]. The code itself does not link a constant to an array, so each position
 * means something only when read against the array it was written for. The class keeps no other
 * state and needs no call order, because every field is set when the class initializes.
 */
package app.ids;

// Attribute index constants and attribute id arrays for styled views.
public final class ResourceIds {
  // Positions of attributes inside the arrays below.
  public static final int attrIndex001 = 0;
  /**
   * Each position constant is a compile-time constant, so its value is copied into every class
   * that reads it when that class is compiled. After changing a value here, recompile those
   * readers or they keep the old number.
   */
  public static final int attrIndex002 = 1;
  public static final int attrIndex003 = 2;
  public static final int attrIndex004 = 3;
  /**
   * Positions need not be consecutive: this run goes 0, 1, 2, 3 and then jumps to 7, 9, 10, so no
   * constant here reads the entries in between.
   */
  public static final int attrIndex005 = 7;
  public static final int attrIndex006 = 9;
  public static final int attrIndex007 = 10;
  public static final int attrIndex008 = 12;
  public static final int attrIndex009 = 13;
  public static final int attrIndex010 = 14;
  public static final int attrIndex011 = 15;
  public static final int attrIndex012 = 17;
  public static final int attrIndex013 = 20;
  public static final int attrIndex014 = 22;
  public static final int attrIndex015 = 25;
  public static final int attrIndex016 = 26;
  public static final int attrIndex017 = 27;
  /**
   * 28 is the highest position in this first run and is the last index of an array with 29
   * entries. Only attrs01, attrs41 and attrs15 have at least 29 entries, and reading any shorter
   * array at 28 throws ArrayIndexOutOfBoundsException.
   */
  public static final int attrIndex018 = 28;
  /**
   * The value falls back to 0 here, and 0 recurs under attrIndex020 and attrIndex021. Equal
   * numbers under different names do not mean the same attribute; the name, not the value, ties a
   * position to its array.
   */
  public static final int attrIndex019 = 0;
  public static final int attrIndex020 = 0;
  public static final int attrIndex021 = 0;
  public static final int attrIndex022 = 2;
  public static final int attrIndex023 = 3;
  public static final int attrIndex024 = 4;
  public static final int attrIndex025 = 5;
  public static final int attrIndex026 = 0;
  public static final int attrIndex027 = 1;
  public static final int attrIndex028 = 2;
  public static final int attrIndex029 = 3;
  public static final int attrIndex030 = 4;
  public static final int attrIndex031 = 5;
  public static final int attrIndex032 = 6;
  public static final int attrIndex033 = 7;
  public static final int attrIndex034 = 0;
  public static final int attrIndex035 = 1;
  public static final int attrIndex036 = 2;
  public static final int attrIndex037 = 3;
  public static final int attrIndex038 = 4;
  public static final int attrIndex039 = 5;
  public static final int attrIndex040 = 0;
  public static final int attrIndex041 = 1;
  public static final int attrIndex042 = 0;
  public static final int attrIndex043 = 1;
  public static final int attrIndex044 = 2;
  public static final int attrIndex045 = 3;
  /**
   * This run starts at 1 rather than 0, so position 0 of its array has no constant.
   */
  public static final int attrIndex046 = 1;
  public static final int attrIndex047 = 2;
  public static final int attrIndex048 = 3;
  public static final int attrIndex049 = 0;
  public static final int attrIndex050 = 1;
  public static final int attrIndex051 = 2;
  public static final int attrIndex052 = 3;
  public static final int attrIndex053 = 0;
  public static final int attrIndex054 = 1;
  public static final int attrIndex055 = 2;
  public static final int attrIndex056 = 3;
  public static final int attrIndex057 = 4;
  public static final int attrIndex058 = 5;
  public static final int attrIndex059 = 6;
  public static final int attrIndex060 = 1;
  public static final int attrIndex061 = 2;
  public static final int attrIndex062 = 3;
  public static final int attrIndex063 = 4;
  public static final int attrIndex064 = 5;
  public static final int attrIndex065 = 6;
  public static final int attrIndex066 = 8;
  public static final int attrIndex067 = 9;
  public static final int attrIndex068 = 0;
  public static final int attrIndex069 = 1;
  /**
   * 80, and 110 through 120 below, exceed the length of every array except attrs15, which has 121
   * entries with indexes 0 to 120. These positions can be read only from attrs15 without going out
   * of bounds.
   */
  public static final int attrIndex070 = 80;
  public static final int attrIndex071 = 110;
  public static final int attrIndex072 = 111;
  public static final int attrIndex073 = 112;
  public static final int attrIndex074 = 113;
  public static final int attrIndex075 = 114;
  public static final int attrIndex076 = 115;
  public static final int attrIndex077 = 116;
  public static final int attrIndex078 = 117;
  public static final int attrIndex079 = 118;
  public static final int attrIndex080 = 119;
  /**
   * 120 is the last valid index of attrs15, so a position of 121 or more would fall outside every
   * array in this class.
   */
  public static final int attrIndex081 = 120;
  public static final int attrIndex082 = 0;
  public static final int attrIndex083 = 0;
  public static final int attrIndex084 = 1;
  public static final int attrIndex085 = 2;
  public static final int attrIndex086 = 0;
  public static final int attrIndex087 = 1;
  public static final int attrIndex088 = 2;
  public static final int attrIndex089 = 3;
  public static final int attrIndex090 = 4;
  public static final int attrIndex091 = 5;
  public static final int attrIndex092 = 6;
  public static final int attrIndex093 = 7;
  public static final int attrIndex094 = 8;
  public static final int attrIndex095 = 0;
  public static final int attrIndex096 = 3;
  public static final int attrIndex097 = 0;
  public static final int attrIndex098 = 1;
  public static final int attrIndex099 = 0;
  public static final int attrIndex100 = 1;
  public static final int attrIndex101 = 2;
  public static final int attrIndex102 = 3;
  public static final int attrIndex103 = 4;
  public static final int attrIndex104 = 5;
  /**
   * attrIndex105 through attrIndex127 cover 0 to 22 without gaps, 23 positions, which equals the
   * length of attrs30. Index 22 is in bounds only for attrs01, attrs15, attrs30 and attrs41.
   */
  public static final int attrIndex105 = 0;
  public static final int attrIndex106 = 1;
  public static final int attrIndex107 = 2;
  public static final int attrIndex108 = 3;
  public static final int attrIndex109 = 4;
  public static final int attrIndex110 = 5;
  public static final int attrIndex111 = 6;
  public static final int attrIndex112 = 7;
  public static final int attrIndex113 = 8;
  public static final int attrIndex114 = 9;
  public static final int attrIndex115 = 10;
  public static final int attrIndex116 = 11;
  public static final int attrIndex117 = 12;
  public static final int attrIndex118 = 13;
  public static final int attrIndex119 = 14;
  public static final int attrIndex120 = 15;
  public static final int attrIndex121 = 16;
  public static final int attrIndex122 = 17;
  public static final int attrIndex123 = 18;
  public static final int attrIndex124 = 19;
  public static final int attrIndex125 = 20;
  public static final int attrIndex126 = 21;
  public static final int attrIndex127 = 22;
  public static final int attrIndex128 = 1;
  public static final int attrIndex129 = 5;
  public static final int attrIndex130 = 7;
  public static final int attrIndex131 = 8;
  public static final int attrIndex132 = 0;
  public static final int attrIndex133 = 2;
  public static final int attrIndex134 = 0;
  public static final int attrIndex135 = 1;
  /**
   * attrIndex136 through attrIndex152 cover 0 to 16 without gaps, 17 positions, the same count as
   * the entries of attrs35.
   */
  public static final int attrIndex136 = 0;
  public static final int attrIndex137 = 1;
  public static final int attrIndex138 = 2;
  public static final int attrIndex139 = 3;
  public static final int attrIndex140 = 4;
  public static final int attrIndex141 = 5;
  public static final int attrIndex142 = 6;
  public static final int attrIndex143 = 7;
  public static final int attrIndex144 = 8;
  public static final int attrIndex145 = 9;
  public static final int attrIndex146 = 10;
  public static final int attrIndex147 = 11;
  public static final int attrIndex148 = 12;
  public static final int attrIndex149 = 13;
  public static final int attrIndex150 = 14;
  public static final int attrIndex151 = 15;
  public static final int attrIndex152 = 16;
  public static final int attrIndex153 = 0;
  public static final int attrIndex154 = 1;
  public static final int attrIndex155 = 2;
  public static final int attrIndex156 = 3;
  public static final int attrIndex157 = 4;
  public static final int attrIndex158 = 0;
  public static final int attrIndex159 = 1;
  public static final int attrIndex160 = 2;
  public static final int attrIndex161 = 3;
  public static final int attrIndex162 = 4;
  public static final int attrIndex163 = 5;
  /**
   * The run jumps from 5 to 10, 11, 12, skipping positions 6 through 9.
   */
  public static final int attrIndex164 = 10;
  public static final int attrIndex165 = 11;
  public static final int attrIndex166 = 12;
  public static final int attrIndex167 = 0;
  /**
   * After 0 this run skips 1 and then climbs by one up to 28 at attrIndex194, so it needs an array
   * of at least 29 entries.
   */
  public static final int attrIndex168 = 2;
  public static final int attrIndex169 = 3;
  public static final int attrIndex170 = 4;
  public static final int attrIndex171 = 5;
  public static final int attrIndex172 = 6;
  public static final int attrIndex173 = 7;
  public static final int attrIndex174 = 8;
  public static final int attrIndex175 = 9;
  public static final int attrIndex176 = 10;
  public static final int attrIndex177 = 11;
  public static final int attrIndex178 = 12;
  public static final int attrIndex179 = 13;
  public static final int attrIndex180 = 14;
  public static final int attrIndex181 = 15;
  public static final int attrIndex182 = 16;
  public static final int attrIndex183 = 17;
  public static final int attrIndex184 = 18;
  public static final int attrIndex185 = 19;
  public static final int attrIndex186 = 20;
  public static final int attrIndex187 = 21;
  public static final int attrIndex188 = 22;
  public static final int attrIndex189 = 23;
  public static final int attrIndex190 = 24;
  public static final int attrIndex191 = 25;
  public static final int attrIndex192 = 26;
  public static final int attrIndex193 = 27;
  public static final int attrIndex194 = 28;
  public static final int attrIndex195 = 0;
  public static final int attrIndex196 = 4;
  public static final int attrIndex197 = 0;
  public static final int attrIndex198 = 1;
  public static final int attrIndex199 = 2;
  /**
   * The last run, 0 to 2, fits any array with three or more entries.
   */
  public static final int attrIndex200 = 0;
  public static final int attrIndex201 = 1;
  public static final int attrIndex202 = 2;
  // Attribute resource id arrays.
  public static final int[] attrs01 = { 2130903089, 2130903090, 2130903091, 2130903191, 2130903192, 2130903193, 2130903194, 2130903195, 2130903196, 2130903210, 2130903215, 2130903216, 2130903227, 2130903270, 2130903275, 2130903280, 2130903281, 2130903283, 2130903293, 2130903303, 2130903388, 2130903400, 2130903417, 2130903421, 2130903422, 2130903469, 2130903472, 2130903541, 2130903551 };
  /**
   * The arrays are final only as references, so their elements can still be written. Each array is
   * a single shared static instance, so a write through one reader changes what every other reader
   * sees; callers must treat the arrays as read-only.
   */
  public static final int[] attrs02 = { 16842931 };
  public static final int[] attrs03 = { 16843071 };
  /**
   * attrs04 has no entries, so its length is 0 and any index, even 0, throws
   * ArrayIndexOutOfBoundsException, while a loop over it runs zero times.
   */
  public static final int[] attrs04 = { };
  public static final int[] attrs05 = { 2130903089, 2130903090, 2130903169, 2130903270, 2130903472, 2130903551 };
  public static final int[] attrs06 = { 2130903233, 2130903294 };
  public static final int[] attrs07 = { 16842994, 2130903124, 2130903125, 2130903379, 2130903380, 2130903397, 2130903445, 2130903446 };
  public static final int[] attrs08 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  public static final int[] attrs09 = { 16842960, 16843161 };
  /**
   * The same id can sit at different positions in different arrays. 16843161 is index 1 in attrs09
   * but index 0 here and in attrs38, so a position constant must be used with its own array.
   */
  public static final int[] attrs10 = { 16843161, 16843849, 16843850, 16843851 };
  public static final int[] attrs11 = { 16843033, 2130903456, 2130903539, 2130903540 };
  public static final int[] attrs12 = { 16843074, 2130903536, 2130903537, 2130903538 };
  public static final int[] attrs13 = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
  public static final int[] attrs14 = { 16842804, 2130903084, 2130903085, 2130903086, 2130903087, 2130903088, 2130903253, 2130903256, 2130903311, 2130903375, 2130903504 };
  /**
   * attrs15 is by far the longest array, with 121 entries. It is the only array that positions
   * above 28, such as attrIndex070 (80) and attrIndex081 (120), can index.
   */
  public static final int[] attrs15 = { 16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903073, 2130903074, 2130903075, 2130903076, 2130903077, 2130903083, 2130903104, 2130903118, 2130903119, 2130903120, 2130903121, 2130903122, 2130903126, 2130903127, 2130903138, 2130903143, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182, 2130903183, 2130903185, 2130903203, 2130903212, 2130903213, 2130903214, 2130903217, 2130903219, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903280, 2130903292, 2130903377, 2130903378, 2130903381, 2130903382, 2130903383, 2130903384, 2130903385, 2130903386, 2130903387, 2130903408, 2130903409, 2130903410, 2130903416, 2130903418, 2130903425, 2130903426, 2130903427, 2130903428, 2130903437, 2130903438, 2130903439, 2130903440, 2130903453, 2130903454, 2130903476, 2130903515, 2130903516, 2130903517, 2130903518, 2130903520, 2130903521, 2130903522, 2130903523, 2130903526, 2130903527, 2130903553, 2130903554, 2130903555, 2130903556, 2130903563, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903572, 2130903573, 2130903574 };
  public static final int[] attrs16 = { 2130903078 };
  public static final int[] attrs17 = { 16843173, 16843551, 2130903079 };
  public static final int[] attrs18 = { 16843015, 2130903128, 2130903129 };
  public static final int[] attrs19 = { 2130903309, 2130903463 };
  public static final int[] attrs20 = { 16842931, 2130903314, 2130903315, 2130903316, 2130903360, 2130903369, 2130903370 };
  public static final int[] attrs21 = { 2130903081, 2130903082, 2130903094, 2130903174, 2130903220, 2130903267, 2130903452, 2130903532 };
  public static final int[] attrs22 = { 2130903257, 2130903258, 2130903259, 2130903260, 2130903261, 2130903262 };
  public static final int[] attrs23 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903255, 2130903263, 2130903264, 2130903265, 2130903561 };
  public static final int[] attrs24 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
  public static final int[] attrs25 = { 16843173, 16844052 };
  public static final int[] attrs26 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130903216, 2130903218, 2130903395, 2130903442 };
  public static final int[] attrs27 = { 16842931, 16842996, 16842997, 16843137 };
  public static final int[] attrs28 = { 16843436, 16843437 };
  public static final int[] attrs29 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
  /**
   * attrs30 has 23 entries, indexes 0 to 22, which matches the gapless run from attrIndex105 to
   * attrIndex127.
   */
  public static final int[] attrs30 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903080, 2130903190, 2130903289, 2130903290, 2130903402, 2130903441, 2130903557 };
  public static final int[] attrs31 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903419, 2130903467 };
  public static final int[] attrs32 = { 16843126, 16843465, 2130903403 };
  public static final int[] attrs33 = { 2130903458 };
  public static final int[] attrs34 = { 2130903404, 2130903407 };
  public static final int[] attrs35 = { 16842970, 16843039, 16843296, 16843364, 2130903162, 2130903186, 2130903211, 2130903268, 2130903291, 2130903312, 2130903423, 2130903424, 2130903435, 2130903436, 2130903468, 2130903473, 2130903564 };
  public static final int[] attrs36 = { 16842930, 16843126, 16843131, 16843362, 2130903417 };
  /**
   * attrs37 holds the same six ids in the same order as attrs08, yet it is a separate array
   * object. attrs08 == attrs37 is false while java.util.Arrays.equals reports them equal, and
   * writing an element of one leaves the other as it was.
   */
  public static final int[] attrs37 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  public static final int[] attrs38 = { 16843161 };
  public static final int[] attrs39 = { 16843044, 16843045, 16843074, 2130903444, 2130903455, 2130903474, 2130903475, 2130903477, 2130903533, 2130903534, 2130903535, 2130903558, 2130903559, 2130903560 };
  public static final int[] attrs40 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 2130903256, 2130903504 };
  /**
   * attrs41 has 29 entries like attrs01 and shares several of its ids, but at different indexes:
   * 2130903191 is index 3 in attrs01 but index 5 here. A position valid for one of these two
   * arrays therefore does not pick the same id in the other.
   */
  public static final int[] attrs41 = { 16842927, 16843072, 2130903123, 2130903170, 2130903171, 2130903191, 2130903192, 2130903193, 2130903194, 2130903195, 2130903196, 2130903388, 2130903389, 2130903393, 2130903398, 2130903399, 2130903417, 2130903469, 2130903470, 2130903471, 2130903541, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550 };
  public static final int[] attrs42 = { 16842752, 16842970, 2130903405, 2130903406, 2130903531 };
  public static final int[] attrs43 = { 16842964, 2130903092, 2130903093 };
  /**
   * attrs44 closes the arrays; its three entries take indexes 0 to 2. Before reading an index
   * computed at run time, check it against the array's length field rather than against a position
   * constant.
   */
  public static final int[] attrs44 = { 16842960, 16842994, 16842995 };
}
