package jp.ne.cytemex.ibispaintx.app.configuration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Information on one art: its name and its rotation in quarter turns. The serialized form is the
 * name (modified UTF-8) followed by the rotation (int).
 */
public class ArtInformation {
    private String artName = "";
    private int rotation = 0;

    public String getArtName() {
        return artName;
    }

    public int getRotation() {
        return rotation;
    }

    public void deserialize(DataInputStream input) throws IOException {
        artName = input.readUTF();
        rotation = input.readInt();
    }

    public void serialize(DataOutputStream output) throws IOException {
        output.writeUTF(artName);
        output.writeInt(rotation);
    }
}
