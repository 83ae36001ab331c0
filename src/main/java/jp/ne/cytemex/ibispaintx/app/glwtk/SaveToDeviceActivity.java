/*
 * Saves a file named in the launching Intent through the top activity's media manager, then
 * finishes. Before Android Q, if write-storage permission is missing, it first requests it. It
 * then saves only when the first result is granted, and finishes after the result either way.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.MediaManagerAdapter;

public class SaveToDeviceActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private void saveFile() {
		IbisPaintApplication application = IbisPaintApplication.getApplication();
		GlapeActivity glapeActivity = application.getTopIbisPaintActivity();
		// When no top activity exists, nothing is saved, but the activity still finishes.
		if (glapeActivity != null) {
			MediaManagerAdapter mediaManagerAdapter = glapeActivity.glapeView.mediaManagerAdapter;
			Intent intent = this.getIntent();
			// Reads the "filePath" extra and the Intent's MIME type.
			mediaManagerAdapter.saveFileToLibrary(1, intent.getStringExtra("filePath"), intent.getType());
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1);
		} else {
			saveFile();
			
			finish();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			saveFile();
		}
		
		finish();
	}
}
