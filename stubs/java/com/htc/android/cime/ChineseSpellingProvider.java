// Stand-in for the Chinese IME's spelling provider (content://htc_cime/get_chinese_spelling): it
// spells the Chinese characters of names in pinyin or zhuyin with the runtime's ICU transliterators.
package com.htc.android.cime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.icu.text.Transliterator;
import android.net.Uri;

/**
 * Answers query(content://htc_cime/get_chinese_spelling, null, null, names, parameter) with one
 * row per name, in order, whose column 0 is the name's spelling: every Chinese character becomes
 * U+3100, its reading without tone, U+312F; every other character stays as it is. The parameter
 * picks the reading: "3" pinyin in lowercase letters ("张三" gives U+3100 "zhang" U+312F U+3100
 * "san" U+312F), "1" zhuyin in Bopomofo letters U+3105..U+3129 (U+3100 "ㄓㄤ" U+312F U+3100 "ㄙㄢ"
 * U+312F). A character ICU has no reading for stays as it is.
 */
public class ChineseSpellingProvider extends ContentProvider {
    private static final String AUTHORITY = "htc_cime";
    private static final int GET_CHINESE_SPELLING = 1;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, "get_chinese_spelling", GET_CHINESE_SPELLING);
    }

    private static final String COLUMN_SPELLING = "spelling";
    private static final String PARAMETER_ZHUYIN = "1";
    private static final String PARAMETER_PINYIN = "3";

    private static final char CLUSTER_START = '\u3100';
    private static final char CLUSTER_END = '\u312F';

    // Han-Latin/Names reads the first character of a run as a surname (单 shàn, 曾 zēng) and gives
    // one toned pinyin syllable per character, separated by spaces. Latin-ASCII then drops the
    // tone marks (and the diaeresis: lǚ gives lu); Latin-Bopomofo turns toned pinyin into zhuyin,
    // whose tone marks are removed after it.
    private static final String PINYIN_ID = "Han-Latin/Names; Latin-ASCII";
    private static final String ZHUYIN_ID =
            "Han-Latin/Names; Latin-Bopomofo; [\\u02C7\\u02CA\\u02CB\\u02D9] Remove";

    // Made at first use: loading the Han rules takes a while.
    private Transliterator mPinyin;
    private Transliterator mZhuyin;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * selectionArgs are the names and sortOrder is the parameter; projection and selection are
     * not used. No names give an empty cursor; a null name gives a null spelling.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (URI_MATCHER.match(uri) != GET_CHINESE_SPELLING) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final Transliterator transliterator;
        final char first;
        final char last;
        if (PARAMETER_PINYIN.equals(sortOrder)) {
            if (mPinyin == null) {
                mPinyin = Transliterator.getInstance(PINYIN_ID);
            }
            transliterator = mPinyin;
            first = 'a';
            last = 'z';
        } else if (PARAMETER_ZHUYIN.equals(sortOrder)) {
            if (mZhuyin == null) {
                mZhuyin = Transliterator.getInstance(ZHUYIN_ID);
            }
            transliterator = mZhuyin;
            first = '\u3105';
            last = '\u3129';
        } else {
            throw new IllegalArgumentException("Unknown spelling parameter " + sortOrder);
        }

        final MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_SPELLING});
        if (selectionArgs != null) {
            for (String name : selectionArgs) {
                cursor.addRow(new Object[] {spell(name, transliterator, first, last)});
            }
        }
        return cursor;
    }

    /** Spells each run of Chinese characters in name and copies everything else. */
    private static String spell(String name, Transliterator transliterator, char first,
            char last) {
        if (name == null) {
            return null;
        }
        final int len = name.length();
        final StringBuilder sb = new StringBuilder(len * 6);
        int i = 0;
        while (i < len) {
            int end = i;
            while (end < len && isChinese(name.codePointAt(end))) {
                end += Character.charCount(name.codePointAt(end));
            }
            if (end > i) {
                appendRun(sb, name.substring(i, end), transliterator, first, last);
                i = end;
            } else {
                final int cp = name.codePointAt(i);
                sb.appendCodePoint(cp);
                i += Character.charCount(cp);
            }
        }
        return sb.toString();
    }

    /**
     * The run is transliterated whole, so the surname and phrase rules see their neighbours, and
     * its syllables go to its characters in order. Should the syllables not pair up with the
     * characters, each character is transliterated alone. A syllable that is not made only of
     * the reading's letters (ICU has no reading for the character) leaves the character as it is.
     */
    private static void appendRun(StringBuilder sb, String run, Transliterator transliterator,
            char first, char last) {
        final int count = run.codePointCount(0, run.length());
        final String[] syllables = transliterator.transliterate(run).trim().split(" +");
        int offset = 0;
        for (int k = 0; k < count; k++) {
            final int cp = run.codePointAt(offset);
            final int next = offset + Character.charCount(cp);
            final String syllable = syllables.length == count ? syllables[k]
                    : transliterator.transliterate(run.substring(offset, next));
            if (isSpelling(syllable, first, last)) {
                sb.append(CLUSTER_START).append(syllable).append(CLUSTER_END);
            } else {
                sb.appendCodePoint(cp);
            }
            offset = next;
        }
    }

    private static boolean isChinese(int cp) {
        return Character.isIdeographic(cp)
                && Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
    }

    private static boolean isSpelling(String syllable, char first, char last) {
        final int len = syllable.length();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            final char c = syllable.charAt(i);
            if (c < first || c > last) {
                return false;
            }
        }
        return true;
    }

    // The app only queries; the other operations are not offered.

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
