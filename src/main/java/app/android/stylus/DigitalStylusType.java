/*
 * Stylus kinds with fixed integer codes. fromCode looks the code up in a map filled once when the
 * enum loads.
 */
package app.android.stylus;

import java.util.HashMap;
import java.util.Map;

public enum DigitalStylusType {
    None(0),
    AndroidStylus(13),
    GreenbulbSonarPenAndroid(14)
    ;

    private int code;

    private DigitalStylusType(int code) {
        this.code = code;
    }

    private static Map<Integer, DigitalStylusType> typeByCode = new HashMap<>();
    static {
        for(DigitalStylusType type : DigitalStylusType.values()) {
            typeByCode.put(type.code, type);
        }
    }

    public static DigitalStylusType fromCode(int code) {
        DigitalStylusType type = typeByCode.get(code);
        if (type != null)
            return type;
        // Unknown codes map to None; for example, 99 gives None.
        return None;
    }

    public int getCode() {
        return code;
    }
}
