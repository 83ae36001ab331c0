package app.vectorfile;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.diagnostics.EventLogger;
import app.diagnostics.ErrorMessages;
import app.diagnostics.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.art.ArtTool;
import jp.ne.cytemex.ibispaintx.app.artlist.ArtListType;
import jp.ne.cytemex.ibispaintx.app.jni.FontManager;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.jni.ZipFileAdapter;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.FileUtil;

/**
 * A class to import a downloaded vector file.
 *
 */
public class VectorFileImporter {
	////////////////////////////////////////////////////////////
	// Nested class
	
	/**
	 * An interface to receive the result of import local vector files.
	 *
	 */
	public interface VectorFileListener {
		/**
		 * Is invoked when the import of the local vector file has finished.
		 * @param path The path to the local vector file.
		 * @return 'true' if the listener has completed. 'false' if not. If the listener returns 'true', the listener will be deleted from VectorFileImporter.
		 */
		boolean onAddLocalVectorFile(String path);
	}
	
	
	////////////////////////////////////////////////////////////
	// Fields
	
	/**
	 * The instance of this class.
	 */
	private static final VectorFileImporter INSTANCE = new VectorFileImporter();
	
	
	////////////////////////////////////////////////////////////
	// Private fields
	
	/**
	 * The listeners of the import of the vector file.
	 */
	private List<VectorFileListener> listeners;
	
	
	////////////////////////////////////////////////////////////
	// Private methods
	
	/**
	 * Checks whether the specified ipv file is valid.
	 * @param url The URL of the ipv.
	 * @param ipvFilePath The path to the ipv file.
	 * @param listMode The art list mode specified to the computed result directory.
	 * @param errorOut If this method returns 'false', the message why the check has failed is appended to this. If this method returns 'true', this is not modified.
	 * @return 'true' if the check is passed. 'false' if not.
	 */
	private boolean checkIpvFile(String url, String ipvFilePath, String listMode, StringBuffer errorOut) {
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		File f = new File(ipvFilePath);
		if (!f.exists()) {
			DebugLog.logError("VectorFileDownloader", "The ipv file does not exist:" + ipvFilePath);
			errorOut.append(context.getString(R.string.download_error_file_not_found));
			errorOut.append("\n");
			return false;
		}
		// An existing but empty file is rejected. The message depends on the list mode: MyGallery
		// gets the import-specific text, and any other or unknown mode gets the general one.
		if (f.length() <= 0) {
			DebugLog.logError("VectorFileDownloader", "The ipv file is empty:" + ipvFilePath);
			String error;
			ArtListType action = ArtTool.getArtListModeOrNull(listMode);
			if (action == ArtListType.MyGallery) {
				error = StringResource.getInstance().getText("Download_Error_File_Damaged_Import");
			}
			else {
				error = StringResource.getInstance().getText("Download_Error_File_Damaged");
			}
			errorOut.append(error);
			errorOut.append("\n");
			return false;
		}
		return true;
	}
	
	/**
	 * Shows a message as a toast.
	 * @param message A message to show.
	 */
	private void showToast(final String message) {
		DebugLog.logError("VectorFileDownloader", "notifyMessage: message:" + message);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Context context = IbisPaintApplication.getApplication().getApplicationContext();
				if (context == null) {
					return;
				}
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		};
		// On the UI thread the toast is shown immediately. From any other thread it is posted to
		// the main looper.
		if (ApplicationUtil.isUIThread()) {
			r.run();
		}
		else {
			Handler h = new Handler(IbisPaintApplication.getApplication().getApplicationContext().getMainLooper());
			h.post(r);
		}
	}
	
	/**
	 * Imports the specified file.
	 * @param file A file to import. If the specified file is a directory, this method imports all child files under the directory.
	 * @param message The message occurred while importing the file. It's appended to tail of the specified StringBuffer.
	 * @return Number of installed font files.
	 */
	private int importFiles(File file, StringBuffer message) {
		int count = 0;
		// A missing file counts as zero. A directory whose listing fails (listFiles returns null)
		// is skipped. Only font files that install successfully add to the count.
		if (!file.exists()) {
			return 0;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					count += importFiles(child, message);
				}
			}
		}
		else {
			if (importFile(file, message)) {
				count += 1;
			}
		}
		return count;
	}
	
	/**
	 * Install the specified font file.
	 * @param f The file to install. This file is deleted afterwards.
	 * @return true if this method succeeds, otherwise false.
	 */
	private boolean installFontFile(File f) {
		// The font file is deleted whether or not installation succeeded. A failed delete is only
		// logged and does not change the result.
		if (FontManager.getInstance().installFontFileAsWebFont(f)) {
			if (!f.delete()) {
				DebugLog.logWarning("VectorFileDownloader", "Failed to delete the font file:" + f);
			}
			return true;
		}
		else {
			if (!f.delete()) {
				DebugLog.logWarning("VectorFileDownloader", "Failed to delete the font file:" + f);
			}
			return false;
		}
	}
	
	/**
	 * Imports an ipv file. The ipv file is deleted afterwards.
	 * @param url The URL of the ipv.
	 * @param ipvFilePath The path to the ipv file to add.
	 * @param listMode The art list mode specified to the computed result directory.
	 * @param errorOut If failed to register the file, this will be the message why the registration has failed. If succeeded to register the file, this will not be modified.
	 * @return 'true' if succeeded to register the file. 'false' if not.
	 */
	private boolean registerIpvFile(String url, String ipvFilePath, String listMode, StringBuffer errorOut) {
		DebugLog.logDebug("VectorFileDownloader", "registerIpvFile: url=" + url + ", ipvFilePath=" + ipvFilePath);
		// These early returns happen before the try block, so the finally delete does not run. The
		// file is kept when the path is empty or the check fails.
		if (ipvFilePath == null || ipvFilePath.length() <= 0) {
			errorOut.append("Parameter ipvFilePath is null or empty.");
			errorOut.append("\n");
			return false;
		}
		if (!checkIpvFile(url, ipvFilePath, listMode, errorOut)) {
			return false;
		}
		try {
			ArtTool.ImportResult importResult = IbisPaintApplication.getApplication().getGlapeApplication().getArtTool().importIpvFile(ipvFilePath, listMode);
			if (importResult == null) {
				DebugLog.logError("VectorFileDownloader", "registerIpvFile: Failed to get the result.");
				errorOut.append("Failed to get the result of importing the ipv file.");
				errorOut.append("\n");
				return false;
			}
			else if (importResult.info != null) {
				EventLogger.logEvent(!importResult.isAvailable, "result.isDamageError must be false.");
				if (importResult.errorMessage != null && importResult.errorMessage.length() > 0) {
					DebugLog.logWarning("VectorFileDownloader", "registerIpvFile: An ignorable errors occurred: " + importResult.errorMessage + ", isMemoryError=" + importResult.isVerified + ", isPreferencesError=" + importResult.isEnabled);
				}
				return true;
			}
			else {
				DebugLog.logError("VectorFileDownloader", "registerIpvFile: Failed to import an ipv file. path=" + ipvFilePath + ", error=" + importResult.errorMessage + ", isDamageError=" + importResult.isAvailable + ", isMemoryError=" + importResult.isVerified + ", isPreferencesError=" + importResult.isEnabled);
				if (importResult.errorMessage != null && importResult.errorMessage.length() > 0) {
					errorOut.append(importResult.errorMessage);
				}
				else {
					errorOut.append(StringResource.getInstance().getText("Unknown"));
				}
				errorOut.append("\n");
				return false;
			}
			
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("VectorFileDownloader", "registerIpvFile: A native exception occurred.", e);
			errorOut.append(ErrorMessages.getErrorMessage(e));
			errorOut.append("\n");
			return false;
		}
		finally {
			// Once the check has passed, the ipv file is deleted on every outcome, including a
			// null result and a NativeException.
			File f = new File(ipvFilePath);
			if (!f.delete()) {
				DebugLog.logWarning("VectorFileDownloader", "registerIpvFile: Failed to delete an ipv file: " + ipvFilePath);
			}
		}
	}
	
	/**
	 * Imports the specified file.
	 * @param file A file to import.
	 * @param message The message occurred while importing the file. It's appended to tail of the specified StringBuffer.
	 * @return true if the file was a font file and was successfully installed.
	 */
	private boolean importFile(File file, StringBuffer message) {
		File fileToRemove = file;
		// The extension is the text after the last dot. A name such as ".ttf" counts as having the
		// extension "ttf", and a name with no dot gets "", which falls through to the final
		// branch.
		int lastDotIndex = file.getName().lastIndexOf(".");
		String extension;
		if (lastDotIndex < 0) {
			extension = "";
		}
		else {
			extension = file.getName().substring(lastDotIndex + 1);
		}
		if (extension.equalsIgnoreCase("ttf") || extension.equalsIgnoreCase("otf") || extension.equalsIgnoreCase("ttc")) {
			return installFontFile(file);
		}
		else if(extension.equalsIgnoreCase("ipv")) {
			StringBuffer errorOut = new StringBuffer();
			// The ipv branch returns false even on success, because only installed fonts are
			// counted.
			if (!registerIpvFile("", file.getAbsolutePath(), ArtTool.getRootDirectoryRelativePathOrEmpty(), errorOut)) {
				message.append(StringResource.getInstance().getText("Download_ImportError_IpvFile"));
				message.append(errorOut);
			}
			return false;
		}
		else if(extension.equalsIgnoreCase("psd") || extension.equalsIgnoreCase("psb")) {
			String name = file.getName();
			int index = name.lastIndexOf('.');
			// index is never negative here, since reaching this branch needs a non-empty
			// extension. The converted file goes next to the source with the same base name and an
			// ".ipv" extension.
			String resultName = name.substring(0, index);
			String resultDirPath = file.getParent();
			File resultFile = new File(resultDirPath, resultName + ".ipv");
			try {
				String[] errorMessageOut = new String[1];
				int[] errorCodeOut = new int[1];
				if (ArtTool.convertPsdToIpv(file.getAbsolutePath(), resultFile.getAbsolutePath(), errorMessageOut, errorCodeOut)) {
					StringBuffer errorOut = new StringBuffer();
					if (!registerIpvFile("", resultFile.getAbsolutePath(), ArtTool.getRootDirectoryRelativePathOrEmpty(), errorOut)) {
						message.append(StringResource.getInstance().getText("Download_ImportError_IpvFile"));
						message.append(errorOut);
					}
				}
				else {
					String error = StringResource.getInstance().getText("Download_ImportError") + (errorMessageOut[0] != null ? errorMessageOut[0] : "");
					// The error code is appended only when it is nonzero, for example "[3]". trim
					// then strips surrounding whitespace from the combined text.
					if (errorCodeOut[0] != 0) {
						error += "[" + String.valueOf(errorCodeOut[0]) + "]";
					}
					error = error.trim();
					message.append(error);
				}
			} catch (NativeException e) {
				DebugLog.logErrorThrowable("VectorFileDownloader", "addLocalFileImport: A native exception occurred.", e);
				message.append(ErrorMessages.getErrorMessage(e));
				message.append("\n");
			}
			// The source psd or psb file is deleted whatever the conversion result. Files with
			// other unrecognized extensions are left in place.
			fileToRemove.delete();
			return false;
		}
		else {
			return false;
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////
	// Contructors

	/**
	 * Initializes a new instance of this class.
	 */
	private VectorFileImporter() {
		this.listeners = new ArrayList<VectorFileListener>();
	}
	
	
	////////////////////////////////////////////////////////////
	// Public methods
	
	/**
	 * Adds the specified listener.
	 * @param listener The listener to add.
	 */
	public void addListener(VectorFileListener listener) {
		synchronized (listeners) {
			// Duplicate listeners, as judged by equals, are ignored.
			if (listeners.indexOf(listener) == -1) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Imports the specified local file.
	 * Once the import has finished, VectorFileListener.onAddLocalVectorFile will be invoked.
	 * @param path The path to the local vector file.
	 */
	public void importLocalFile(String path) {
		File file = new File(path);
		String fileName = file.getName();
		int dotIndex = fileName.lastIndexOf('.');
		String extension = "";
		// Unlike importFile, a leading dot does not count here, so ".zip" is not treated as an
		// archive.
		if (dotIndex > 0) {
			extension = fileName.substring(dotIndex + 1);
		}
		
		int fontCount = 0;
		StringBuffer messageBuffer = new StringBuffer();
		ArtTool artTool = IbisPaintApplication.getApplication().getGlapeApplication().getArtTool();
		if (extension.equalsIgnoreCase("zip")) {
			File f = new File(path);
			long freeStorageSize = FontManager.getInstance().hasEnoughFreeStorageToInstall(f);
			// A non-negative result is treated as a storage shortfall, and its value is shown as
			// the size to free. Only a negative result proceeds to extraction.
			if (freeStorageSize >= 0) {
				String size = FileUtil.getFileSizeString(freeStorageSize);
				StringResource stringResource = StringResource.getInstance();
				// Both "%ls" and positional forms such as "%1$ls" are rewritten to "%s" and "%1$s"
				// so that String.format accepts the resource text.
				String message = stringResource.getText("Download_ImportError_Storage") + "\n" + String.format(stringResource.getText("Free_Up_Storage").replaceAll("%ls", "%s").replaceAll("%(\\d+)\\$ls", "%$1\\$s"), size);
				messageBuffer.append(message);
				messageBuffer.append("\n");
			}
			else {
				// The archive is extracted into a sibling directory named after the zip plus
				// ".extracted". That directory is removed after importing, even when a
				// NativeException occurs.
				File dir = new File(f.getParent(), f.getName() + ".extracted");
				if (ZipFileAdapter.unzipFile(f, dir)) {
					try {
						artTool.beginImport();
						fontCount += importFiles(dir, messageBuffer);
						artTool.endImport();
					} catch (NativeException e) {
						DebugLog.logErrorThrowable("VectorFileDownloader", "addLocalFileImport: A native exception occurred.", e);
						messageBuffer.append(ErrorMessages.getErrorMessage(e));
						messageBuffer.append("\n");
					}
					FileUtil.deleteFile(dir);
				}
			}
			// The zip itself is deleted on every path, including a storage shortfall and a failed
			// extraction.
			FileUtil.deleteFile(f);
		}
		else {
			try {
				artTool.beginImport();
				boolean imported = importFile(file, messageBuffer);
				if (imported) {
					fontCount += 1;
				}
				artTool.endImport();
			} catch (NativeException e) {
				DebugLog.logErrorThrowable("VectorFileDownloader", "addLocalFileImport: A native exception occurred.", e);
				messageBuffer.append(ErrorMessages.getErrorMessage(e));
				messageBuffer.append("\n");
			}
		}
		if (fontCount > 0) {
			messageBuffer.append(String.format(StringResource.getInstance().getText("Canvas_Shape_Text_Font_Installed_Font_Count"), Integer.valueOf(fontCount)));
			messageBuffer.append("\n");
		}
		if (messageBuffer.length() > 0) {
			showToast(messageBuffer.toString());
		}
		
		// Listeners are notified under the list lock whatever the import outcome. A listener that
		// returns true is removed through the iterator, which avoids a
		// ConcurrentModificationException.
		synchronized (listeners) {
			Iterator<VectorFileListener> item = listeners.iterator();
			while (item.hasNext()) {
				VectorFileListener l = item.next();
				if (l.onAddLocalVectorFile(path)) {
					item.remove();
				}
			}
		}
	}
	
	/**
	 * Removes the specified listener.
	 * @param listener The listener to remove.
	 */
	public void removeListener(VectorFileListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	
	////////////////////////////////////////////////////////////
	// Public static methods
	
	/**
	 * Gets the instance of this class.
	 * @return The instance of this class.
	 */
	public static VectorFileImporter getInstance() {
		return INSTANCE;
	}
	
	
}
