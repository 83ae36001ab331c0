package sharing;

import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What the engine sends with a request to share an artwork file: the share type (0 PNG, 1 JPEG,
 * 2 MP4, 3 IPV, 4 PSD), the artwork name, and the action the IPV share target answers with. It
 * travels to and from the engine as bytes and across activity recreation as a Bundle.
 */
public class ArtFileShareParameter {
    /**
     * The share id of a settings (.ipcfg) file; every other share id carries this parameter.
     */
    private static final int SETTINGS_FILE_SHARE_ID = 261;

    private static final String KEY_SHARE_TYPE = "SHARE_TYPE";
    private static final String KEY_NAME = "NAME";
    private static final String KEY_ACTION = "ACTION";

    private int shareType;
    private String name;
    private String action;

    public ArtFileShareParameter() {
        shareType = -1;
        name = null;
        action = null;
    }

    public ArtFileShareParameter(Bundle bundle) {
        shareType = bundle.getInt(KEY_SHARE_TYPE, -1);
        name = bundle.getString(KEY_NAME);
        action = bundle.getString(KEY_ACTION);
    }

    public static boolean isArtFileShareRequest(int shareId) {
        return shareId != SETTINGS_FILE_SHARE_ID;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SHARE_TYPE, shareType);
        bundle.putString(KEY_NAME, name);
        bundle.putString(KEY_ACTION, action);
        return bundle;
    }

    public int getShareType() {
        return shareType;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    /**
     * Reads the type as an int, then the name and the action as modified UTF-8 strings; an empty
     * action means none.
     */
    public void deserialize(DataInputStream stream) throws IOException {
        shareType = stream.readInt();
        name = stream.readUTF();
        action = stream.readUTF();
        if (action.length() <= 0) {
            action = null;
        }
    }

    public void serialize(DataOutputStream stream) throws IOException {
        stream.writeInt(shareType);
        stream.writeUTF(name != null ? name : "");
        stream.writeUTF(action != null ? action : "");
    }
}
