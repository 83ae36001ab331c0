/*
 * Adds two app-specific queueing calls to the native-backed downloader, one for brush data and one
 * for IPV files. Each shows an OK alert on the given activity when no download id comes back. The
 * native calls can write an error text into a one-element array, and the IPV path appends that
 * text, or the Unknown string, to its alert. showOkAlert builds a plain dialog whose one button
 * only closes it; its two-argument form uses the application's top activity.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

public class IbisPaintDownloader extends Downloader {
    public static final int DOWNLOAD_TYPE_IPV = 1;
    public static final int DOWNLOAD_TYPE_BRUSH = 2;

    public IbisPaintDownloader(long instanceAddress) {
        super("IbisPaintDownloader", instanceAddress);
    }

    /**
     * Null inputs and an unset address return DOWNLOAD_ID_NONE with a log line and no alert. Past
     * those checks, any failure to get an id shows a fixed brush-import error alert.
     */
    public int addBrushDataDownload(final String url, String destlocation, final Activity activity) {
        if(url == null || destlocation == null || activity == null) {
            DebugLog.logWarning(logTag, "addBrushDataDownload: Parameter(s) is/are invalid.");
            return DOWNLOAD_ID_NONE;
        }
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "addBrushDataDownload: C++ instance address is not set.");
            return DOWNLOAD_ID_NONE;
        }

        int downloadId = DOWNLOAD_ID_NONE;
        // One-element array used as an out parameter that the native call may fill with an error
        // text; the exception path fills it from the exception.
        String[] errorMessageHolder = new String[1];
        try {
            downloadId = addBrushDataDownloadNative(
                instanceAddress,
                url,
                destlocation,
                errorMessageHolder
            );
        }
        catch(NativeException exception) {
            catchNativeException(exception);
            errorMessageHolder[0] = ErrorMessages.getErrorMessage(exception);
        }

        // Covers both a native return of 0 and a thrown exception, because downloadId keeps its
        // initial DOWNLOAD_ID_NONE when the call throws.
        if(downloadId == DOWNLOAD_ID_NONE) {
            StringResource stringResource = StringResource.getInstance();
            showOkAlert(activity, stringResource.getText("Error"), stringResource.getText("Import_Brush_Error_Failed_To_Import"));
        }

        return downloadId;
    }

    /**
     * Same checks and flow as addBrushDataDownload, but the failure alert includes the error text
     * collected in the holder.
     */
    public int addIpvFileDownload(final String url, String destlocation, final Activity activity) {
        if(url == null || destlocation == null || activity == null) {
            DebugLog.logWarning(logTag, "addIpvFileDownload: Parameter(s) is/are invalid.");
            return DOWNLOAD_ID_NONE;
        }
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "addIpvFileDownload: C++ instance address is not set.");
            return DOWNLOAD_ID_NONE;
        }

        int downloadId = DOWNLOAD_ID_NONE;
        String[] errorMessageHolder = new String[1];
        try {
            downloadId = addIpvFileDownloadNative(
                    instanceAddress,
                    url,
                    destlocation,
                    errorMessageHolder
            );
        }
        catch(NativeException exception) {
            catchNativeException(exception);
            errorMessageHolder[0] = ErrorMessages.getErrorMessage(exception);
        }

        if(downloadId == DOWNLOAD_ID_NONE) {
            StringResource stringResource = StringResource.getInstance();
            // The message is the base text followed directly by the error text. A null or empty
            // holder uses the Unknown text instead, so a holder of ["timeout"] yields the base
            // text immediately followed by timeout.
            showOkAlert(activity, stringResource.getText("Browser_ErrorTitle"), stringResource.getText("Browser_ErrorMessage") + (errorMessageHolder[0] == null || errorMessageHolder[0].length() == 0 ? stringResource.getText("Unknown") : errorMessageHolder[0]));
        }

        return downloadId;
    }

    /**
     * Without a top activity the alert is skipped silently, with no log line.
     */
    public void showOkAlert(String titleText, String messageText) {
        if(titleText == null || messageText == null) {
            DebugLog.logWarning(logTag, "showOkAlert: Parameter(s) is/are invalid.");
            return;
        }

        Activity activity = IbisPaintApplication.getApplication().getTopActivity();
        if(activity == null) {
            return;
        }

        showOkAlert(activity, titleText, messageText);
    }

    /**
     * Null arguments are logged and skipped. The click listener is empty because a neutral button
     * already closes the dialog when pressed.
     */
    public void showOkAlert(Activity activity, String titleText, String messageText) {
        if(activity == null || titleText == null || messageText == null) {
            DebugLog.logWarning(logTag, "showOkAlert: Parameter(s) is/are invalid.");
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(titleText);
        alertBuilder.setMessage(messageText);
        alertBuilder.setNeutralButton(StringResource.getInstance().getText("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });
        alertBuilder.show();
    }

    private native int addBrushDataDownloadNative(long nativeInstanceAddress, String url, String destlocation, String[] errorMessageHolder) throws NativeException;
    private native int addIpvFileDownloadNative(long nativeInstanceAddress, String url, String destlocation, String[] errorMessageHolder) throws NativeException;
}
