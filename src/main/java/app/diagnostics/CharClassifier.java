package app.diagnostics;

import android.icu.lang.UCharacter;
import android.icu.lang.UProperty;
import android.icu.lang.UScript;

/**
 * Code point classes that the text layouts use to split text into runs and clusters, from the
 * Unicode properties of android.icu.
 */
public final class CharClassifier {

    /** Nonspacing, spacing and enclosing marks (Mn, Mc, Me). */
    public static boolean isCombiningMark(int codePoint) {
        int type = UCharacter.getType(codePoint);
        return type == UCharacter.NON_SPACING_MARK || type == UCharacter.COMBINING_SPACING_MARK
            || type == UCharacter.ENCLOSING_MARK;
    }

    /** FE00-FE0F, E0100-E01EF and the Mongolian free variation selectors. */
    public static boolean isVariationSelector(int codePoint) {
        return UCharacter.hasBinaryProperty(codePoint, UProperty.VARIATION_SELECTOR);
    }

    /** The skin tone modifiers 1F3FB-1F3FF. */
    public static boolean isEmojiModifier(int codePoint) {
        return UCharacter.hasBinaryProperty(codePoint, UProperty.EMOJI_MODIFIER);
    }

    /**
     * Han, kana, hangul and bopomofo, and the wide or fullwidth punctuation and forms that go with
     * them (3000-303F, FF01-FF60, squared words...). Wide emoji are not counted.
     */
    public static boolean isCjkCharacter(int codePoint) {
        switch (UScript.getScript(codePoint)) {
            case UScript.HAN:
            case UScript.HIRAGANA:
            case UScript.KATAKANA:
            case UScript.HANGUL:
            case UScript.BOPOMOFO:
                return true;
        }
        int width = UCharacter.getIntPropertyValue(codePoint, UProperty.EAST_ASIAN_WIDTH);
        return (width == UCharacter.EastAsianWidth.WIDE || width == UCharacter.EastAsianWidth.FULLWIDTH)
            && !UCharacter.hasBinaryProperty(codePoint, UProperty.EMOJI);
    }

    /** The pictograph, emoticon and transport blocks 1F300-1F6FF, 1F900-1F9FF, 1FA70-1FAFF. */
    public static boolean isPictograph(int codePoint) {
        UCharacter.UnicodeBlock block = UCharacter.UnicodeBlock.of(codePoint);
        return block == UCharacter.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS
            || block == UCharacter.UnicodeBlock.EMOTICONS
            || block == UCharacter.UnicodeBlock.TRANSPORT_AND_MAP_SYMBOLS
            || block == UCharacter.UnicodeBlock.SUPPLEMENTAL_SYMBOLS_AND_PICTOGRAPHS
            || block == UCharacter.UnicodeBlock.SYMBOLS_AND_PICTOGRAPHS_EXTENDED_A;
    }

    /** The Dingbats block 2700-27BF. */
    public static boolean isDingbat(int codePoint) {
        return UCharacter.UnicodeBlock.of(codePoint) == UCharacter.UnicodeBlock.DINGBATS;
    }

    /** Other symbols (So) that stand upright in vertical text, such as 2600-26FF, 25A0-25FF. */
    public static boolean isSymbol(int codePoint) {
        int orientation = UCharacter.getIntPropertyValue(codePoint, UProperty.VERTICAL_ORIENTATION);
        return UCharacter.getType(codePoint) == UCharacter.OTHER_SYMBOL
            && (orientation == UCharacter.VerticalOrientation.UPRIGHT
                || orientation == UCharacter.VerticalOrientation.TRANSFORMED_UPRIGHT);
    }

    /** Circled, parenthesized and squared characters: 2460-24FF, 3200-32FF, 1F100-1F2FF. */
    public static boolean isEnclosedCharacter(int codePoint) {
        UCharacter.UnicodeBlock block = UCharacter.UnicodeBlock.of(codePoint);
        return block == UCharacter.UnicodeBlock.ENCLOSED_ALPHANUMERICS
            || block == UCharacter.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS
            || block == UCharacter.UnicodeBlock.ENCLOSED_ALPHANUMERIC_SUPPLEMENT
            || block == UCharacter.UnicodeBlock.ENCLOSED_IDEOGRAPHIC_SUPPLEMENT;
    }

    /**
     * Code points that start an emoji: 2 when the next code point belongs to it (a regional
     * indicator pair, a keycap base with FE0F or 20E3, a text symbol with FE0F), 1 for a single
     * emoji and 0 for none.
     */
    public static int getEmojiLength(int codePoint, int nextCodePoint) {
        if (UCharacter.hasBinaryProperty(codePoint, UProperty.REGIONAL_INDICATOR)
                && UCharacter.hasBinaryProperty(nextCodePoint, UProperty.REGIONAL_INDICATOR)) {
            return 2;
        }
        if (codePoint == '#' || codePoint == '*' || (codePoint >= '0' && codePoint <= '9')) {
            return (nextCodePoint == 0xFE0F || nextCodePoint == 0x20E3) ? 2 : 0;
        }
        if (UCharacter.hasBinaryProperty(codePoint, UProperty.EMOJI_PRESENTATION)) {
            return 1;
        }
        return UCharacter.hasBinaryProperty(codePoint, UProperty.EMOJI) && nextCodePoint == 0xFE0F ? 2 : 0;
    }

    /** Invisible code points (zero width spaces, joiners, tags...) and skin tone modifiers. */
    public static boolean isNoSpacingCodePoint(int codePoint) {
        return UCharacter.hasBinaryProperty(codePoint, UProperty.DEFAULT_IGNORABLE_CODE_POINT)
            || isEmojiModifier(codePoint);
    }

    /** Letters that join their neighbours in cursive scripts such as Arabic and Syriac. */
    public static boolean isJoiningCodePoint(int codePoint) {
        int joiningType = UCharacter.getIntPropertyValue(codePoint, UProperty.JOINING_TYPE);
        return joiningType != UCharacter.JoiningType.NON_JOINING
            && joiningType != UCharacter.JoiningType.TRANSPARENT;
    }

    private CharClassifier() {
    }
}
