/*
 * Provides stateless string helpers for URL and HTML escaping, byte-length truncation in a given
 * charset, Unicode normalization, locale-aware case mapping, line splitting, and readable size and
 * date formatting. getByteLengthShortenString builds on getByteLengthRestrictedString, and
 * encodeContentUri reuses encodeUrl for its two escapes. The one-argument URL helpers fix the
 * charset to UTF-8, and a charset failure in the URL helpers returns the input unchanged rather
 * than throwing.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import app.diagnostics.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;

/**
 * String関連のユーティリティクラス
 */
public final class StringUtil
{
    /**
     * 単位つき文字列のフォーマットを作って返す
     */
    private static String formatSizeWithUnit(String unit, double size)
    {
        // Precision shrinks as the value grows, keeping about three significant digits: 1.5 gives
        // "1.50", 14.6 gives "14.6" and 146.48 gives "146". The default locale decides the decimal
        // separator.
        if (size < 10.0) {
            return String.format("%.2f%s", size, unit);
        } else if (size < 100.0) {
            return String.format("%.1f%s", size, unit);
        } else {
            return String.format("%.0f%s", size, unit);
        }
    }

    /**
     * UTF-8でURLデコードする。
     *
     * @param str URLデコードする文字列。
     * @return URLデコードした文字列。
     */
    public static String decodeUrl(String str)
    {
        return decodeUrl(str, "UTF-8");
    }

    /**
     * ContentProviderのURIをエンコードする
     *
     * @param uri ContentProviderのURI文字列
     * @return ContentProviderが使える形式にエンコードされた文字列
     */
    public static String encodeContentUri(String uri)
    {
        if (uri == null || uri.length() == 0) {
            return uri;
        }

        // Only # and % are escaped, becoming %23 and %25, and every other character passes
        // through, so "a#b%c" becomes "a%23b%25c".
        final char[] specialChars = new char[]{'#', '%'};
        final String[] escapedSpecialChars = new String[specialChars.length];
        for (int i = 0; i < escapedSpecialChars.length; i++) {
            escapedSpecialChars[i] = encodeUrl(String.valueOf(specialChars[i]));
        }

        StringBuffer buf = new StringBuffer(uri.length());
        char[] chars = uri.toCharArray();
        for (char ch : chars) {
            // # % の特殊文字だけ置換する
            int index = -1;
            for (int i = 0; i < specialChars.length; i++) {
                if (specialChars[i] == ch) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                buf.append(ch);
            } else {
                buf.append(escapedSpecialChars[index]);
            }
        }
        return buf.toString();
    }

    /**
     * HTMLをエンコードする
     */
    public static String encodeHtml(String html)
    {
        // Spaces also become "&nbsp;", so runs of spaces survive in HTML.
        final char[] specialChars = {'"', '\'', '&', '<', '>', ' '};
        // Entries pair by index with specialChars, and each matching character is replaced by the
        // entity at the same position.
        final String[] escapedSpecialChars = {"&quot;", "&#39;", "&amp;", "&lt;", "&gt;", "&nbsp;"};

        if (html == null || html.length() == 0) {
            return html;
        }

        StringBuffer buf = new StringBuffer();
        char[] chars = html.toCharArray();
        for (char ch : chars) {
            int index = -1;
            for (int i = 0; i < specialChars.length; i++) {
                if (specialChars[i] == ch) {
                    index = i;
                }
            }

            if (index == -1) {
                buf.append(ch);
            } else {
                buf.append(escapedSpecialChars[index]);
            }
        }
        return buf.toString();
    }

    /**
     * UTF-8でURLをエンコードする
     *
     * @param url URLをエンコードする。
     * @return エンコードしたURL。
     */
    public static String encodeUrl(String url)
    {
        return encodeUrl(url, "UTF-8");
    }

    /**
     * 日付時刻をフォーマットして返す
     */
    public static String formatDateTime(double time)
    {
        // time is in seconds, possibly fractional. It is converted to milliseconds and truncated
        // toward zero, then formatted in the default locale and time zone.
        Date date = new Date((long)(time * 1000));
        return java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.MEDIUM,
            java.text.DateFormat.MEDIUM).format(date);
    }

    /**
     * サイズを読みやすい単位に変換して返す
     *
     * 例: 1024 => 1.00KB
     *
     * @param size サイズ
     * @return 変換したサイズを表す文字列。
     */
    public static String formatFileSize(long size)
    {
        // Thresholds are powers of 1024. Below 1024 the exact byte count is printed, so 1023 gives
        // "1023B" and 1536 gives "1.50KB".
        if (size < 1024) {
            return new StringBuffer().append(size).append("B").toString();
        } else if (size < 1024 * 1024) {
            return formatSizeWithUnit("KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            // The TB threshold below uses a long literal because 1024 to the fourth power exceeds
            // the int range; the smaller products still fit in int.
            return formatSizeWithUnit("MB", size / (1024.0 * 1024.0));
        } else if (size < 1024L * 1024 * 1024 * 1024) {
            return formatSizeWithUnit("GB", size / (1024.0 * 1024.0 * 1024.0));
        } else {
            return formatSizeWithUnit("TB", size / (1024.0 * 1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * 指定したバイト長に収まる部分文字列を先頭から切り出して返す。
     *
     * @param str 元となる文字列
     * @param byteLength バイト長
     * @param charsetName 文字コード
     * @return 切り出した部分文字列
     */
    public static String getByteLengthRestrictedString(String str, int byteLength, String charsetName)
    {
        // A null string comes back as null and an empty one unchanged, whatever byteLength is.
        if (str == null) {
            return str;
        }

        if (str.length() > 0) {
            if (byteLength == 0) {
                return "";
            }

            Charset charset = Charset.forName(charsetName);
            CharsetEncoder encoder = charset.newEncoder();
            // If even the worst-case bytes per character fit, the whole string fits. With UTF-8's
            // maximum of 3, a 4-character string is returned whole for byteLength 12 or more.
            if (byteLength >= encoder.maxBytesPerChar() * str.length()) {
                return str;
            }

            // Every character takes at least one byte, so no more than byteLength characters can
            // fit. Only that prefix is copied and encoded.
            CharBuffer in = CharBuffer.wrap(new char[Math.min(byteLength, str.length())]);
            str.getChars(0, in.array().length, in.array(), 0);
            if (byteLength >= encoder.maxBytesPerChar() * in.limit()) {
                // エンコードすると規定バイト数に収まるのでそのまま返す
                return in.toString();
            }

            // The output buffer is exactly byteLength bytes, so encoding stops with overflow at
            // the first character that would not fit, leaving the input position just before it.
            ByteBuffer out = ByteBuffer.allocate(byteLength);
            encoder.reset();
            CoderResult result;
            if (in.hasRemaining()) {
                result = encoder.encode(in, out, true);
            } else {
                result = CoderResult.UNDERFLOW;
            }
            if (result.isUnderflow()) {
                result = encoder.flush(out);
            }

            // flip turns the consumed part of the input into the result by moving the limit to the
            // position reached and the position back to zero. For "abcdefgh" with byteLength 5 in
            // UTF-8, five characters are copied and all encode, giving "abcde".
            str = in.flip().toString();
        }

        return str;
    }

    /**
     * 指定したバイト長に収まる部分文字列を先頭から切り出し、切り出した文字列の末尾に"..."を追加して返す。
     *
     * @param str 元となる文字列
     * @param byteLength バイト長
     * @param charsetName 文字コード
     * @return 切り出した部分文字列
     */
    public static String getByteLengthShortenString(String str, int byteLength, String charsetName)
    {
        if (str == null) {
            return str;
        }

        if (str.length() > 0) {
            // Fewer than three bytes leaves no room for the "..." suffix, so a non-empty string
            // collapses to empty.
            if (byteLength < 3) {
                return "";
            }

            String ret = getByteLengthRestrictedString(str, byteLength, charsetName);
            // An untruncated string gets no ellipsis.
            if (str.equals(ret)) {
                return ret;
            } else {
                // Three characters are dropped to make room for the three-byte "...". If the
                // character before them is a high surrogate it is dropped too, so no pair is
                // split. In the 5-byte case, "abcde" becomes "ab...", again 5 bytes.
                if (ret.length() <= 3) {
                    // 末尾を削る余地がないのでそのまま返す
                    return ret;
                }else if (Character.isHighSurrogate(ret.charAt(ret.length() - 4))) {
                    ret = ret.substring(0, Math.max(0, ret.length() - 4));
                } else {
                    ret = ret.substring(0, ret.length() - 3);
                }
                ret += "...";
                return ret;
            }
        }

        return str;
    }

    /**
     * 文字列を正規化して返す
     * @param str 正規化する文字列
     * @param form 正規化形式
     *             0 = NFC
     *             1 = NFD
     *             2 = NFKC
     *             3 = NFKD
     * @return 正規化した文字列
     */
    public static String normalizeString(String str, int form)
    {
        // Null input and unknown form codes both return null after logging, instead of throwing.
        if (str == null) {
            DebugLog.logWarning("StringUtil", "Parameter str cannot be a null.");
            return null;
        }

        Normalizer.Form tmpForm;
        switch (form) {
        case 0:
            tmpForm = Normalizer.Form.NFC;
            break;
        case 1:
            tmpForm = Normalizer.Form.NFD;
            break;
        case 2:
            tmpForm = Normalizer.Form.NFKC;
            break;
        case 3:
            tmpForm = Normalizer.Form.NFKD;
            break;
        default:
            DebugLog.logError("StringUtil", "Unknown form value: " + form);
            return null;
        }

        return Normalizer.normalize(str, tmpForm);
    }

    /**
     * 改行で文字列を分割して返す
     */
    public static String[] splitLine(String text)
    {
        // \r\n is tried before \r so a CRLF pair counts as one break. Trailing empty strings are
        // dropped, so "a\n\n" yields ["a"], while "" yields one empty line.
        return text.split("\r\n|\r|\n");
    }

    /**
     * 指定したロケールで文字列を小文字に変換して返す
     *
     * @param str 変換元の文字列
     * @param tag 小文字に使用するロケールのLanguage Tag。nullの場合は、現在のロケールを使う。
     * @return 小文字に変換した文字列
     */
    public static String toLowerCase(String str, String tag)
    {
        Locale locale = null;
        // A null tag means the default locale; otherwise the tag is parsed, so "tr" applies
        // Turkish dotless-i rules.
        if (tag == null) {
            locale = Locale.getDefault();
        } else {
            locale = parseLocale(tag);
        }
        return str.toLowerCase(locale);
    }

    /**
     * 指定したロケールで文字列を大文字に変換して返す
     *
     * @param str 変換元の文字列
     * @param tag 大文字に使用するロケールのLanguage Tag。nullの場合は、現在のロケールを使う。
     * @return 大文字に変換した文字列
     */
    public static String toUpperCase(String str, String tag)
    {
        Locale locale = null;
        if (tag == null) {
            locale = Locale.getDefault();
        } else {
            locale = parseLocale(tag);
        }
        return str.toUpperCase(locale);
    }

    /**
     * URLデコードする。
     *
     * @param str URLデコードする文字列。
     * @param charset URLデコードの文字列で使用する文字コード。
     * @return URLデコードした文字列。
     */
    public static String decodeUrl(String str, String charset)
    {
        String tmp;
        try {
            // An unsupported charset name leaves the input undecoded.
            tmp = URLDecoder.decode(str, charset);
        } catch (UnsupportedEncodingException e) {
            tmp = str;
        }
        return tmp;
    }

    /**
     * URLをエンコードする
     *
     * @param url URLをエンコードする。
     * @param charset エンコードする文字列で使用する文字コード。
     * @return エンコードしたURL。
     */
    public static String encodeUrl(String url, String charset)
    {
        String tmp;
        try {
            // URLEncoder produces form encoding, so spaces become "+" and other unsafe bytes
            // become %XX. An unsupported charset returns the input as is.
            tmp = URLEncoder.encode(url, charset);
        } catch (UnsupportedEncodingException e) {
            tmp = url;
        }
        return tmp;
    }

    /**
     * コンストラクタ
     */
    private StringUtil()
    {
    }

    /**
     * Language TagからLocaleを作成して返す
     */
    private static Locale parseLocale(String tag)
    {
        // Malformed tags do not throw; the parser keeps the well-formed prefix, or yields the
        // empty locale.
        return Locale.forLanguageTag(tag);
    }
}
