/*
 * Turns errors into user-facing text. buildMessage joins a caller's message with details from a
 * Throwable. getErrorMessage splits a NativeException's 64-bit code into a category and an
 * additional code, then asks an optional static ErrorCallback for text. If the callback gives
 * nothing, it falls back to string-resource keys looked up through StringResource. The callback is
 * a single static field shared by all callers and set with setErrorCallback.
 */
package app.diagnostics;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

public final class ErrorMessages {
    /**
     * Receives the masked category, whose low 32 bits are zero, and the low 32 bits as arg.
     * Returning null or an empty string selects the built-in fallback.
     */
    public interface ErrorCallback {
        String getErrorMessageFromExceptionCode(long code, int arg);
    }
    protected static ErrorCallback errorCallback;
    /**
     * Produces "errorMessage (detail)" when both parts exist. It produces only the detail when
     * errorMessage is null or empty, and an empty string when both arguments are null.
     */
    public static String buildMessage(String errorMessage, Throwable e) {
        StringBuilder messageBuilder = new StringBuilder();
        if(errorMessage != null)
            messageBuilder.append(errorMessage);
        if(e != null) {
            if(errorMessage != null && errorMessage.length() > 0)
                messageBuilder.append(" (");
            String localized = e.getLocalizedMessage();
            String message = e.getMessage();
            // Uses the localized text only when it is non-empty and differs from a non-null
            // getMessage. Otherwise it uses getMessage if that is non-empty, and otherwise the
            // class name. Example: "Save failed" with an IOException that has no message gives
            // "Save failed (IOException)".
            if(localized != null && localized.length() > 0 && message != null && !localized.equals(message)) {
                messageBuilder.append(localized);
            }
            else if(message != null && message.length() > 0) {
                messageBuilder.append(message);
            }
            else {
                messageBuilder.append(e.getClass().getSimpleName());
            }
            if(errorMessage != null && errorMessage.length() > 0)
                messageBuilder.append(")");
        }
        return messageBuilder.toString();
    }
    public static String getErrorMessage(NativeException e) {
        long code = e.getErrorCode();
        // Keeps the upper 32 bits as the category; for example, 0x1001002800000005 gives category
        // 0x1001002800000000.
        long category = code & 0xffffffff00000000L;
        // The cast keeps only the low 32 bits, which is 5 in that example; a value with bit 31 set
        // becomes a negative int.
        int additionalCode = (int)code;
        String message = null;
        if(errorCallback != null) {
            message = errorCallback.getErrorMessageFromExceptionCode(category, additionalCode);
        }
        else {
            DebugLog.logWarning("ErrorUtil", "getErrorMessageFromNativeException: An errorCallback is not set.");
        }
        if(message == null || message.length() <= 0) {
            // Categories are checked in order, and isMemoryError is consulted only after the first
            // two categories fail to match. The two data categories insert additionalCode into
            // their format string. An unknown category is shown as 0x followed by 16 lowercase hex
            // digits of the category, for example 0x2001001300000000.
            if(category == 0x0001000100000000L)
                message = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            else if(category == 0x0001000200000000L)
                message = StringResource.getInstance().getText("Glape_Error_General_Invalid_State");
            else if(e.isMemoryError())
                message = StringResource.getInstance().getText("Glape_Error_General_Invalid_Memory");
            else if(category == 0x0001001000000000L)
                message = StringResource.getInstance().getText("Glape_Error_General_Failed_Initialize");
            else if(category == 0x1001000100000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Open");
            else if(category == 0x1001000200000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_No_Open");
            else if(category == 0x1001000300000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Flush");
            else if(category == 0x1001000400000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_EOF");
            else if(category == 0x1001002100000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Write");
            else if(category == 0x1001002200000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Read");
            else if(category == 0x1001002300000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Skip");
            else if(category == 0x1001002400000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Delete");
            else if(category == 0x1001002500000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Get_Info");
            else if(category == 0x1001002600000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Create_Directory");
            else if(category == 0x1001002700000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Move");
            else if(category == 0x1001002800000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Not_Found");
            else if(category == 0x1001002900000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Write_NoSpace");
            else if(category == 0x1001002a00000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Delete_Directory");
            else if(category == 0x1001002b00000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Truncate");
            else if(category == 0x1001002c00000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_Copy");
            else if(category == 0x2001001000000000L)
                message = String.format(StringResource.getInstance().getText("Glape_Error_Data_Unicode"), additionalCode);
            else if(category == 0x2001001100000000L)
                message = String.format(StringResource.getInstance().getText("Glape_Error_Data_Utf8"), additionalCode);
            else if(category == 0x2001001200000000L)
                message = StringResource.getInstance().getText("Glape_Error_Data_Image");
            else if(category == 0x4001001000000000L)
                message = StringResource.getInstance().getText("Glape_Error_File_System_Get_Attr");
            else
                message = String.format("0x%016x", category);
        }
        // The chosen text is passed to the exception's appendMessage, and callers receive whatever
        // that call returns.
        return e.appendMessage(message);
    }
    /**
     * Replaces the shared callback for all later calls. Passing null leaves only the resource
     * fallback, and each lookup then logs a debug warning.
     */
    public static void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }
}
