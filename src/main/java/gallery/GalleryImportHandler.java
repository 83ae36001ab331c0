package gallery;

import android.app.Activity;
import android.os.Bundle;

/**
 * Follows the lifecycle of the activity that imports gallery images. The import itself and its
 * pending state are kept by the activity, so there is nothing of its own to create, save or restore.
 */
public class GalleryImportHandler {
    public GalleryImportHandler(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    public void saveState(Bundle outState) {
    }
}
