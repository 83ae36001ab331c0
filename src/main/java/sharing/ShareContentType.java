package sharing;

import java.util.Locale;

/**
 * Kinds of file the share provider serves. The name is the first path segment of a content URI
 * and the extension ends its last segment.
 */
public enum ShareContentType {
    Unknown("", "application/octet-stream"),
    Ipv(".ipv", "application/octet-stream"),
    Png(".png", "image/png"),
    Jpeg(".jpg", "image/jpeg"),
    Mp4(".mp4", "video/mp4"),
    Psd(".psd", "image/vnd.adobe.photoshop"),
    Ipcfg(".ipcfg", "application/octet-stream");

    private final String extension;
    private final String mimeType;

    ShareContentType(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    /**
     * Lower case, with the dot, e.g. ".png". Unknown has none.
     */
    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * The type whose extension equals the given one, ignoring case; Unknown when none does.
     */
    public static ShareContentType fromExtension(String extension) {
        if (extension != null && extension.length() > 0) {
            String lower = extension.toLowerCase(Locale.ENGLISH);
            for (ShareContentType type : values()) {
                if (type.extension.equals(lower)) {
                    return type;
                }
            }
        }
        return Unknown;
    }
}
