package jp.ne.cytemex.ibispaintx.app.artlist;

/**
 * The kind of art list a screen works on. Its int code is the ordinal (ClipStudioActivity passes
 * ordinal() back in the ART_LIST_MODE extra).
 */
public enum ArtListType {
    MyGallery;

    /**
     * @return the type with the given code, or null for an unknown code
     */
    public static ArtListType valueOf(int code) {
        ArtListType[] types = values();
        return (code >= 0 && code < types.length) ? types[code] : null;
    }
}
