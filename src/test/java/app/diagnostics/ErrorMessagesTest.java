package app.diagnostics;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;

/** Error texts for the engine's exceptions, with the error callback the application sets. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    @Test
    public void nativeErrorAndExceptionMessages() {
        NativeException e = new NativeException("CODE:0x1001000100000000(x)");
        assertEquals(NativeException.CODE_FILE_OPEN, e.getErrorCode());
        // The text of the error's kind (the stand-in answers a text's key), then the engine's own.
        assertEquals("Glape_Error_File_Open\nx", ErrorMessages.getErrorMessage(e));
        assertEquals("Save failed (disk)", ErrorMessages.buildMessage("Save failed", new IOException("disk")));
        assertEquals("IOException", ErrorMessages.buildMessage(null, new IOException()));
    }

    @Test
    public void codesReadBackAndUnknownKindsShowAsHex() {
        // The low 32 bits carry extra detail and do not change the kind.
        assertEquals("Glape_Error_File_Not_Found\ngone",
                ErrorMessages.getErrorMessage(new NativeException("CODE:0x1001002800000005(gone)")));
        assertEquals("Glape_Error_General_Invalid_Memory\noom",
                ErrorMessages.getErrorMessage(new NativeException(NativeException.CODE_OUT_OF_MEMORY, 0, "oom", null)));
        assertEquals("0x0000000000000000\nplain", ErrorMessages.getErrorMessage(new NativeException("plain")));
        // Codes with the top bit set are read whole.
        assertEquals("0xc002000200000000\nencoder",
                ErrorMessages.getErrorMessage(new NativeException("CODE:0xc002000200000000(encoder)")));
        NativeException formatted = new NativeException(NativeException.CODE_FILE_COPY, 0, "copy", null);
        assertEquals(NativeException.CODE_FILE_COPY, new NativeException(formatted.getMessage()).getErrorCode());
    }
}
