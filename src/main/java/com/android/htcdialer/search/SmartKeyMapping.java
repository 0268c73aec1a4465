/*
 * Matches characters typed on a phone keypad against the characters of contact names and numbers,
 * and classifies characters for that search. Static tables hold one row per key index, and a
 * character matches a key when it appears in that key's row. setKeyMapping chooses the name table
 * for a script and sets the number table, and both go into static fields that every caller shares.
 * isNameMatch and isNumberMatch read those fields, so setKeyMapping must run first. The other
 * methods test character ranges or table rows, and transformLowerCase folds capitals and Greek
 * accented vowels to the small plain letters.
 */
package com.android.htcdialer.search;

public class SmartKeyMapping {
    /**
     * Each separator constant is the char code of the punctuation in its name, and isSeperatorChar
     * tests a char against all nine of them.
     */
    public static final int CHAR_SEPARATE_COLON = 58;
    public static final int CHAR_SEPARATE_COMMA = 44;
    public static final int CHAR_SEPARATE_HYPHEN = 45;
    public static final int CHAR_SEPARATE_LEFT_PARENTHESIS = 40;
    public static final int CHAR_SEPARATE_POINT = 46;
    public static final int CHAR_SEPARATE_RIGHT_PARENTHESIS = 41;
    public static final int CHAR_SEPARATE_SEMICOLON = 59;
    public static final int CHAR_SEPARATE_SPACE = 32;
    public static final int CHAR_SEPARATE_UNDERLINE = 95;
    public static final int CLUSTER_END = 12591;
    public static final int CLUSTER_START = 12544;
    /**
     * These values are passed to setKeyMapping; PINYIN and ASCII share 0, so both choose the Latin
     * name table.
     */
    public static final int KEY_MAPPING_TYPE_ASCII = 0;
    public static final int KEY_MAPPING_TYPE_BOPOMOFO = 3;
    public static final int KEY_MAPPING_TYPE_GREEK = 1;
    public static final int KEY_MAPPING_TYPE_KOREAN = 4;
    public static final int KEY_MAPPING_TYPE_PINYIN = 0;
    public static final int KEY_MAPPING_TYPE_RUSSIAN = 2;
    /**
     * Each UBOUND/LBOUND pair brackets one range test, with the UBOUND value as the low end and
     * the LBOUND value as the high end; for example, isLowercaseCharEnUs accepts 97 to 122.
     */
    public static final int LBOUND_LOWERCASE_EN_GR = 969;
    public static final int LBOUND_LOWERCASE_EN_US = 122;
    public static final int LBOUND_LOWERCASE_RU_RU = 1103;
    public static final int LBOUND_UPPERCASE_EN_GR = 937;
    public static final int LBOUND_UPPERCASE_EN_US = 90;
    public static final int LBOUND_UPPERCASE_RU_RU = 1071;
    /**
     * isNumberChar accepts 48 to 57, from UPBOUND_NUMBER up to LOWBOUND_NUMBER.
     */
    public static final int LOWBOUND_NUMBER = 57;
    /**
     * Name table rows are indexed by key. Rows 2 to 9 start with their digit and that key's Latin
     * letters in both cases, row 1 holds '1' and punctuation, rows 0 and 12 hold '+' and '0', and
     * rows 10 and 11 hold '*' and '#'. After a run of null rows, each tail row holds a small Latin
     * letter, its capital and, except for x and z, one more symbol or digit. Here rows 2 to 9 add
     * accented Latin letters.
     */
    private static final char[][] KEY_MAPPING_NAME_ASCII = {{'+', '0'},
            {'1', '-', '`', '=', '{', '}', '!', '@', '$', '%', '^', '&', '*', '(', ')', '?', '<', '>', '~', '|', '_',
            ':', ';', '.', ',', '\\', '/', '"', '\''},
            {'2', 'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c4', '\u00c5', '\u00c6',
            '\u0104', '\u00e0', '\u00e1', '\u00e2', '\u00e3', '\u00e4', '\u00e5', '\u00e6', '\u0105', '\u00c7',
            '\u0106', '\u010c', '\u00e7', '\u0107', '\u010d'},
            {'3', 'D', 'E', 'F', 'd', 'e', 'f', '\u010e', '\u010f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u0118',
            '\u011a', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '\u0119', '\u011b'},
            {'4', 'G', 'H', 'I', 'g', 'h', 'i', '\u011e', '\u011f', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u0130',
            '\u00ec', '\u00ed', '\u00ee', '\u00ef', '\u0131'},
            {'5', 'J', 'K', 'L', 'j', 'k', 'l', '\u0141', '\u013b', '\u013f', '\u0142', '\u013a', '\u013e'},
            {'6', 'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u0143', '\u0147', '\u00f1', '\u0144', '\u0148', '\u00d2',
            '\u00d3', '\u00d4', '\u00d5', '\u00d6', '\u0152', '\u00d8', '\u0150', '\u00f2', '\u00f3', '\u00f4',
            '\u00f5', '\u00f6', '\u0153', '\u00f8', '\u0151'},
            {'7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u0158', '\u0156', '\u0159', '\u0155', '\u015a', '\u015e',
            '\u0160', '\u00df', '\u015b', '\u015f', '\u0161'},
            {'8', 'T', 'U', 'V', 't', 'u', 'v', '\u0162', '\u0164', '\u0163', '\u0165', '\u00d9', '\u00da', '\u00db',
            '\u00dc', '\u016e', '\u0170', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '\u016f', '\u0171'},
            {'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '\u00dd', '\u0178', '\u00fd', '\u00ff', '\u0179', '\u017b',
            '\u017d', '\u017a', '\u017c', '\u017e'}, {'*'}, {'#'}, {'+', '0'}, {'p'}, {'w'}, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, {'a', 'A', '!'},
            {'b', 'B', '+'}, {'c', 'C', '_'}, {'d', 'D', '$'}, {'e', 'E', '3'}, {'f', 'F', '%'}, {'g', 'G', '&'},
            {'h', 'H', '*'}, {'i', 'I', '8'}, {'j', 'J', '('}, {'k', 'K', ')'}, {'l', 'L', '/'}, {'m', 'M', '\''},
            {'n', 'N', '='}, {'o', 'O', '9'}, {'p', 'P', '0'}, {'q', 'Q', '1'}, {'r', 'R', '4'}, {'s', 'S', '#'},
            {'t', 'T', '5'}, {'u', 'U', '7'}, {'v', 'V', '-'}, {'w', 'W', '2'}, {'x', 'X'}, {'y', 'Y', '6'}, {'z', 'Z'}};
    /**
     * Uses the same layout as the Latin table, with Bopomofo letters added to rows 1 to 11, so '*'
     * and '#' also match three letters each.
     */
    private static final char[][] KEY_MAPPING_NAME_BOPOMOFO = {{'+', '0'},
            {'1', '-', '`', '=', '{', '}', '!', '@', '$', '%', '^', '&', '*', '(', ')', '?', '<', '>', '~', '|', '_',
            ':', ';', '.', ',', '\\', '/', '"', '\'', '\u3105', '\u3109', '\u311a'},
            {'2', 'A', 'B', 'C', 'a', 'b', 'c', '\u310d', '\u3110', '\u311e'},
            {'3', 'D', 'E', 'F', 'd', 'e', 'f', '\u3113', '\u3117', '\u3122', '\u3126'},
            {'4', 'G', 'H', 'I', 'g', 'h', 'i', '\u3106', '\u310a', '\u311b'},
            {'5', 'J', 'K', 'L', 'j', 'k', 'l', '\u310e', '\u3111', '\u311f'},
            {'6', 'M', 'N', 'O', 'm', 'n', 'o', '\u3114', '\u3118', '\u3123', '\u3127'},
            {'7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u3107', '\u310b', '\u311c'},
            {'8', 'T', 'U', 'V', 't', 'u', 'v', '\u310f', '\u3112', '\u3120', '\u3121'},
            {'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '\u3115', '\u3119', '\u3124', '\u3128'},
            {'*', '\u3108', '\u310c', '\u311d'}, {'#', '\u3116', '\u3125', '\u3129'}, {'+', '0'}, {'p'}, {'w'}, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            {'a', 'A', '!'}, {'b', 'B', '+'}, {'c', 'C', '_'}, {'d', 'D', '$'}, {'e', 'E', '3'}, {'f', 'F', '%'},
            {'g', 'G', '&'}, {'h', 'H', '*'}, {'i', 'I', '8'}, {'j', 'J', '('}, {'k', 'K', ')'}, {'l', 'L', '/'},
            {'m', 'M', '\''}, {'n', 'N', '='}, {'o', 'O', '9'}, {'p', 'P', '0'}, {'q', 'Q', '1'}, {'r', 'R', '4'},
            {'s', 'S', '#'}, {'t', 'T', '5'}, {'u', 'U', '7'}, {'v', 'V', '-'}, {'w', 'W', '2'}, {'x', 'X'},
            {'y', 'Y', '6'}, {'z', 'Z'}};
    /**
     * Uses the same layout as the Latin table, with Greek capitals and small letters, tonos forms
     * included, added to rows 2 to 9.
     */
    private static final char[][] KEY_MAPPING_NAME_GREEK = {{'+', '0'},
            {'1', '-', '`', '=', '{', '}', '!', '@', '$', '%', '^', '&', '*', '(', ')', '?', '<', '>', '~', '|', '_',
            ':', ';', '.', ',', '\\', '/', '"', '\''},
            {'2', 'A', 'B', 'C', 'a', 'b', 'c', '\u0391', '\u03b1', '\u0386', '\u03ac', '\u0392', '\u03b2'},
            {'3', 'D', 'E', 'F', 'd', 'e', 'f', '\u0394', '\u03b4', '\u0395', '\u03b5', '\u03ad', '\u0388', '\u03a6',
            '\u03c6'},
            {'4', 'G', 'H', 'I', 'g', 'h', 'i', '\u0393', '\u03b3', '\u0397', '\u03b7', '\u03ae', '\u0389', '\u0399',
            '\u03b9', '\u03af', '\u038a', '\u0390', '\u03aa', '\u03ca'},
            {'5', 'J', 'K', 'L', 'j', 'k', 'l', '\u039a', '\u03ba', '\u039b', '\u03bb'},
            {'6', 'M', 'N', 'O', 'm', 'n', 'o', '\u039c', '\u03bc', '\u039d', '\u03bd', '\u039f', '\u03bf', '\u03cc',
            '\u038c', '\u03a9', '\u03c9', '\u03ce', '\u038f'},
            {'7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u03a0', '\u03c0', '\u03a1', '\u03c1', '\u03a3', '\u03c3',
            '\u03a8', '\u03c8', '\u03c2'}, {'8', 'T', 'U', 'V', 't', 'u', 'v', '\u0398', '\u03b8', '\u03a4', '\u03c4'},
            {'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '\u0396', '\u03b6', '\u039e', '\u03be', '\u03a5', '\u03c5',
            '\u03ab', '\u03cb', '\u038e', '\u03cd', '\u03b0', '\u03a7', '\u03c7'}, {'*'}, {'#'}, {'+', '0'}, {'p'},
            {'w'}, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, {'a', 'A', '!'}, {'b', 'B', '+'}, {'c', 'C', '_'}, {'d', 'D', '$'}, {'e', 'E', '3'},
            {'f', 'F', '%'}, {'g', 'G', '&'}, {'h', 'H', '*'}, {'i', 'I', '8'}, {'j', 'J', '('}, {'k', 'K', ')'},
            {'l', 'L', '/'}, {'m', 'M', '\''}, {'n', 'N', '='}, {'o', 'O', '9'}, {'p', 'P', '0'}, {'q', 'Q', '1'},
            {'r', 'R', '4'}, {'s', 'S', '#'}, {'t', 'T', '5'}, {'u', 'U', '7'}, {'v', 'V', '-'}, {'w', 'W', '2'},
            {'x', 'X'}, {'y', 'Y', '6'}, {'z', 'Z'}};
    /**
     * Uses the same layout, with Hangul jamo added to rows 0, 1, 2 to 9, 10 and 11; row 0 matches
     * two jamo while row 12 keeps only '+' and '0'.
     */
    private static final char[][] KEY_MAPPING_NAME_KOREAN = {{'+', '0', '\u3147', '\u314e'},
            {'1', '-', '`', '=', '{', '}', '!', '@', '$', '%', '^', '&', '*', '(', ')', '?', '<', '>', '~', '|', '_',
            ':', ';', '.', ',', '\\', '/', '"', '\'', '\u3131', '\u3132', '\u314b'},
            {'2', 'A', 'B', 'C', 'a', 'b', 'c', '\u3161', '\u3163'},
            {'3', 'D', 'E', 'F', 'd', 'e', 'f', '\u314f', '\u3151'},
            {'4', 'G', 'H', 'I', 'g', 'h', 'i', '\u3137', '\u3138', '\u314c'},
            {'5', 'J', 'K', 'L', 'j', 'k', 'l', '\u3134', '\u3139'},
            {'6', 'M', 'N', 'O', 'm', 'n', 'o', '\u3153', '\u3155'},
            {'7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u3141', '\u3145', '\u3146'},
            {'8', 'T', 'U', 'V', 't', 'u', 'v', '\u3142', '\u3143', '\u314d'},
            {'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '\u3157', '\u315b'}, {'*', '\u3148', '\u3149', '\u314a'},
            {'#', '\u315c', '\u3160'}, {'+', '0'}, {'p'}, {'w'}, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, {'a', 'A', '!'}, {'b', 'B', '+'},
            {'c', 'C', '_'}, {'d', 'D', '$'}, {'e', 'E', '3'}, {'f', 'F', '%'}, {'g', 'G', '&'}, {'h', 'H', '*'},
            {'i', 'I', '8'}, {'j', 'J', '('}, {'k', 'K', ')'}, {'l', 'L', '/'}, {'m', 'M', '\''}, {'n', 'N', '='},
            {'o', 'O', '9'}, {'p', 'P', '0'}, {'q', 'Q', '1'}, {'r', 'R', '4'}, {'s', 'S', '#'}, {'t', 'T', '5'},
            {'u', 'U', '7'}, {'v', 'V', '-'}, {'w', 'W', '2'}, {'x', 'X'}, {'y', 'Y', '6'}, {'z', 'Z'}};
    /**
     * Uses the same layout, with Cyrillic letters added to rows 2 to 9; each row gets four
     * capitals followed by their four small letters, for example rows 2 and 9 end with the last
     * four of each case.
     */
    private static final char[][] KEY_MAPPING_NAME_RUSSIAN = {{'+', '0'},
            {'1', '-', '`', '=', '{', '}', '!', '@', '$', '%', '^', '&', '*', '(', ')', '?', '<', '>', '~', '|', '_',
            ':', ';', '.', ',', '\\', '/', '"', '\''},
            {'2', 'A', 'B', 'C', 'a', 'b', 'c', '\u0410', '\u0411', '\u0412', '\u0413', '\u0430', '\u0431', '\u0432',
            '\u0433'},
            {'3', 'D', 'E', 'F', 'd', 'e', 'f', '\u0414', '\u0415', '\u0416', '\u0417', '\u0434', '\u0435', '\u0436',
            '\u0437'},
            {'4', 'G', 'H', 'I', 'g', 'h', 'i', '\u0418', '\u0419', '\u041a', '\u041b', '\u0438', '\u0439', '\u043a',
            '\u043b'},
            {'5', 'J', 'K', 'L', 'j', 'k', 'l', '\u041c', '\u041d', '\u041e', '\u041f', '\u043c', '\u043d', '\u043e',
            '\u043f'},
            {'6', 'M', 'N', 'O', 'm', 'n', 'o', '\u0420', '\u0421', '\u0422', '\u0423', '\u0440', '\u0441', '\u0442',
            '\u0443'},
            {'7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u0424', '\u0425', '\u0426', '\u0427', '\u0444', '\u0445',
            '\u0446', '\u0447'},
            {'8', 'T', 'U', 'V', 't', 'u', 'v', '\u0428', '\u0429', '\u042a', '\u042b', '\u0448', '\u0449', '\u044a',
            '\u044b'},
            {'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '\u042c', '\u042d', '\u042e', '\u042f', '\u044c', '\u044d',
            '\u044e', '\u044f'}, {'*'}, {'#'}, {'+', '0'}, {'p'}, {'w'}, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, {'a', 'A', '!'}, {'b', 'B', '+'},
            {'c', 'C', '_'}, {'d', 'D', '$'}, {'e', 'E', '3'}, {'f', 'F', '%'}, {'g', 'G', '&'}, {'h', 'H', '*'},
            {'i', 'I', '8'}, {'j', 'J', '('}, {'k', 'K', ')'}, {'l', 'L', '/'}, {'m', 'M', '\''}, {'n', 'N', '='},
            {'o', 'O', '9'}, {'p', 'P', '0'}, {'q', 'Q', '1'}, {'r', 'R', '4'}, {'s', 'S', '#'}, {'t', 'T', '5'},
            {'u', 'U', '7'}, {'v', 'V', '-'}, {'w', 'W', '2'}, {'x', 'X'}, {'y', 'Y', '6'}, {'z', 'Z'}};
    /**
     * Shares its indexes with the name tables but holds only dialable characters. Rows 7 and 9
     * also accept P/p and W/w, rows 13 and 14 hold only those letters, and row 12 holds '+' alone.
     * A tail row holds the extra character of the name row at the same index when that character
     * is a digit, '*', '#' or '+', so the row beside {'e','E','3'} is {'3'}.
     */
    private static final char[][] KEY_MAPPING_NUMBER = {{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'},
            {'7', 'P', 'p'}, {'8'}, {'9', 'W', 'w'}, {'*'}, {'#'}, {'+'}, {'P', 'p'}, {'W', 'w'}, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, {'+'},
            null, null, {'3'}, null, null, {'*'}, {'8'}, null, null, null, null, null, {'9'}, {'0', 'P', 'p'}, {'1'},
            {'4'}, {'#'}, {'5'}, {'7'}, null, {'2', 'W', 'w'}, null, {'6'}, null};
    public static final int UBOUND_LOWERCASE_EN_GR = 945;
    public static final int UBOUND_LOWERCASE_EN_US = 97;
    public static final int UBOUND_LOWERCASE_RU_RU = 1072;
    public static final int UBOUND_UPPERCASE_EN_GR = 913;
    public static final int UBOUND_UPPERCASE_EN_US = 65;
    public static final int UBOUND_UPPERCASE_RU_RU = 1040;
    public static final int UPBOUND_NUMBER = 48;
    /**
     * Both fields stay null until setKeyMapping runs, and since they are static a call changes
     * matching for every caller.
     */
    private static char[][] compareName = null;
    private static char[][] compareNumber = null;

    /**
     * Accepts U+03B1 to U+03C9, the small Greek letters without tonos; the accented forms fall
     * outside this range.
     */
    public static boolean isLowercaseCharEnGr(char c)
    {
        return (945 <= c) && (c <= 969);
    }

    /**
     * Accepts only the plain ASCII small letters a to z.
     */
    public static boolean isLowercaseCharEnUs(char c)
    {
        return (97 <= c) && (c <= 122);
    }

    /**
     * Accepts U+0430 to U+044F, the basic small Cyrillic letters.
     */
    public static boolean isLowercaseCharRuRu(char c)
    {
        return (1072 <= c) && (c <= 1103);
    }

    /**
     * Requires setKeyMapping to have run, otherwise compare dereferences a null table. With the
     * Latin table, isNameMatch(2, 'b') is true and isNameMatch(2, 'd') is false.
     */
    public static boolean isNameMatch(int index, char compareChar)
    {
        return compare(index, compareChar, compareName);
    }

    public static boolean isNumberChar(char c)
    {
        return (48 <= c) && (c <= 57);
    }

    /**
     * isNumberMatch(7, 'p') is true, but isNumberMatch(0, '+') is false, because number row 0
     * holds only '0' while name row 0 also holds '+'.
     */
    public static boolean isNumberMatch(int index, char compareChar)
    {
        return compare(index, compareChar, compareNumber);
    }

    /**
     * Besides the ASCII punctuation constants, the code CLUSTER_END also counts as a separator.
     */
    public static boolean isSeperatorChar(char c)
    {
        return c == CHAR_SEPARATE_SPACE
                || c == CHAR_SEPARATE_LEFT_PARENTHESIS
                || c == CHAR_SEPARATE_RIGHT_PARENTHESIS
                || c == CHAR_SEPARATE_COMMA
                || c == CHAR_SEPARATE_HYPHEN
                || c == CHAR_SEPARATE_POINT
                || c == CHAR_SEPARATE_COLON
                || c == CHAR_SEPARATE_SEMICOLON
                || c == CHAR_SEPARATE_UNDERLINE
                || c == CLUSTER_END
                ;
    }

    /**
     * Starts at index 1 so that the digit '1' heading the punctuation row is not counted; '-' and
     * '?' return true, while '1' and '#' return false.
     */
    public static boolean isSymbolicChar(char c) {
        for (int i = 1; i < KEY_MAPPING_NAME_ASCII[1].length; i++) {
            if (c == KEY_MAPPING_NAME_ASCII[1][i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * An accented capital of the Latin name table (rows 2 to 9 of KEY_MAPPING_NAME_ASCII).
     */
    public static boolean isUppercaseCharAccent(char c)
    {
        // Character.isUpperCase decides the case and the table decides the accent, so 'É' is true,
        // 'é' is false, and plain 'E' is false because it is below 128.
        return Character.isUpperCase(c) && isLatinAccent(c);
    }

    /**
     * An accented small letter of the Latin name table (rows 2 to 9 of KEY_MAPPING_NAME_ASCII).
     */
    public static boolean isLowercaseCharAccent(char c)
    {
        // 'ç' and 'ß' both pass, because Character.isLowerCase treats them as small letters and
        // both sit in rows 2 to 9.
        return Character.isLowerCase(c) && isLatinAccent(c);
    }

    /**
     * Scans rows 2 to 9 of the Latin table for the char; a match means it is one of the non-ASCII
     * letters listed for keys 2 to 9.
     */
    private static boolean isLatinAccent(char c)
    {
        // Rows 2 to 9 also hold the digits and the plain ASCII letters, and this cut keeps them
        // from counting as accented.
        if (c < 128)
            return false;
        for (int i = 2; i <= 9; i++)
            for (char letter : KEY_MAPPING_NAME_ASCII[i])
                if (c == letter)
                    return true;
        return false;
    }

    public static boolean isUppercaseCharEnGr(char c)
    {
        return (913 <= c) && (c <= 937);
    }

    public static boolean isUppercaseCharEnUs(char c)
    {
        return (65 <= c) && (c <= 90);
    }

    public static boolean isUppercaseCharRuRu(char c)
    {
        return (1040 <= c) && (c <= 1071);
    }

    /**
     * Tests whether compareChar appears in the row at index, with a linear scan of that row. An
     * index at or past the end, or a null row such as those between row 14 and the letter rows,
     * gives false; a null table throws.
     */
    private static boolean compare(int index, char compareChar, char[][] compareTarget)
    {
        if (index < compareTarget.length)
            if (compareTarget[index] != null)
            {
                int len = compareTarget[index].length;
                for (int i = 0; i < len; i += 1)
                    if (compareChar == compareTarget[index][i])
                        return true;
            }
        return false;
    }

    /**
     * Any unknown type falls through to the Latin table.
     */
    public static void setKeyMapping(int type)
    {
        switch (type) {
            case KEY_MAPPING_TYPE_ASCII:
            default:
                compareName = KEY_MAPPING_NAME_ASCII;
                break;
            case KEY_MAPPING_TYPE_GREEK:
                compareName = KEY_MAPPING_NAME_GREEK;
                break;
            case KEY_MAPPING_TYPE_RUSSIAN:
                compareName = KEY_MAPPING_NAME_RUSSIAN;
                break;
            case KEY_MAPPING_TYPE_BOPOMOFO:
                compareName = KEY_MAPPING_NAME_BOPOMOFO;
                break;
            case KEY_MAPPING_TYPE_KOREAN:
                compareName = KEY_MAPPING_NAME_KOREAN;
                break;
        }

        // The number table is set on every call, whatever type was passed.
        compareNumber = KEY_MAPPING_NUMBER;
    }

    /**
     * Maps capitals to small letters and accented Greek vowels to their plain small forms. The
     * output keeps the input's length, since each step swaps one char for another.
     */
    public static String transformLowerCase(String string) {
        String result = string;
        if ((result != null) && (result.length() > 0)) {
            int length = result.length();
            // The loop reads from result rather than the input; String.replace changes every
            // occurrence at once, so later positions may already be lowered, and a lowered char
            // matches no branch.
            for (int i = 0; i < length; i++) {
                char c = result.charAt(i);
                // The three ranges cover the Latin, Greek and Cyrillic capitals, and in all of
                // them the small letter lies 0x20 above the capital.
                if ((('A' <= c) && (c <= 'Z'))
                        || (('\u0391' <= c) && (c <= '\u03a9'))
                        || (('\u0410' <= c) && (c <= '\u042f'))) {
                    // Adds '\040' (32); for example, 'B' (66) becomes 'b' (98), Greek U+0392
                    // becomes U+03B2, and Cyrillic U+0410 becomes U+0430.
                    result = result.replace(c, (char) (c + '\040'));
                } else {
                    // Capital and small accented Greek vowels fold to the same plain small vowel,
                    // so "ΆΒ" becomes "αβ": Ά maps here and Β is handled by the shift above.
                    switch (c) {
                        case '\u0386':
                        case '\u03ac':
                            result = result.replace(c, '\u03b1');
                            break;
                        case '\u0388':
                        case '\u03ad':
                            result = result.replace(c, '\u03b5');
                            break;
                        case '\u0389':
                        case '\u03ae':
                            result = result.replace(c, '\u03b7');
                            break;
                        case '\u038a':
                        case '\u0390':
                        case '\u03aa':
                        case '\u03af':
                        case '\u03ca':
                            // U+038A, U+0390, U+03AA, U+03AF and U+03CA all become plain small
                            // iota, U+03B9.
                            result = result.replace(c, 'ι');
                            break;
                        case '\u038c':
                        case '\u03cc':
                            result = result.replace(c, 'ο');
                            break;
                        case '\u038e':
                        case '\u03ab':
                        case '\u03b0':
                        case '\u03cb':
                        case '\u03cd':
                            result = result.replace(c, 'υ');
                            break;
                        case '\u038f':
                        case '\u03ce':
                            result = result.replace(c, '\u03c9');
                    }
                }
            }
        }
        // Returns a null or empty input as it was given.
        return result;
    }
}
