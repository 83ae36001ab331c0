/*
 * Checks that the painting activity stays registered as a listener on the application's IPV
 * downloader only while it is alive. A second registration of the same activity is ignored. It
 * also checks that downloaders built with an engine handle refuse IPV and brush downloads with
 * DOWNLOAD_ID_NONE, and which alert, if any, each refusal shows.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Test
    public void paintScreenListensToIpvDownloadsWhileItLives() {
        ActivityController<IbisPaintActivity> controller = Robolectric.buildActivity(IbisPaintActivity.class).setup();
        IbisPaintDownloader downloader = IbisPaintApplication.getApplication().getGlapeApplication().getIpvFileDownloader();
        // Starting the activity has already added exactly one listener entry.
        assertEquals(1, downloader.listeners.size());
        // Each entry wraps the registered object in its listener field.
        assertSame(controller.get(), downloader.listeners.get(0).listener);
        // Registering the same activity again must not add a second entry.
        downloader.registerListener(controller.get());
        assertEquals(1, downloader.listeners.size());

        controller.get().finish();
        // Finishing and then destroying the activity removes its entry, leaving the application's
        // downloader with none.
        controller.pause().stop().destroy();
        assertTrue(downloader.listeners.isEmpty());

        // With an engine that gave the listener no registration id, it is dropped at once.
        IbisPaintDownloader engineDownloader = new IbisPaintDownloader(1L);
        // Registering and then unregistering at once must leave this downloader's list empty.
        engineDownloader.registerListener(controller.get());
        engineDownloader.unregisterListener(controller.get());
        assertTrue(engineDownloader.listeners.isEmpty());
    }

    @Test
    public void downloadTheEngineRefusesShowsAnAlert() {
        IbisPaintActivity activity = Robolectric.buildActivity(IbisPaintActivity.class).setup().get();
        // Clears dialogs left from activity setup, so only alerts from the calls below are seen.
        ShadowAlertDialog.reset();
        // With a handle of 0, the refusal shows no alert.
        assertEquals(Downloader.DOWNLOAD_ID_NONE, new IbisPaintDownloader(0).addIpvFileDownload("http://127.0.0.1/a.ipv", "/tmp", activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        IbisPaintDownloader downloader = new IbisPaintDownloader(1L);
        // With a handle of 1, the same refusal shows an error alert; its title and message are
        // compared as the literal texts shown.
        assertEquals(Downloader.DOWNLOAD_ID_NONE, downloader.addIpvFileDownload("http://127.0.0.1/a.ipv", "/tmp", activity));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Browser_ErrorTitle", shadowOf(alert).getTitle().toString());
        assertEquals("Browser_ErrorMessageUnknown", shadowOf(alert).getMessage().toString());

        // A refused brush download shows a different message from an IPV download.
        assertEquals(Downloader.DOWNLOAD_ID_NONE, downloader.addBrushDataDownload("http://127.0.0.1/b", "/tmp", activity));
        assertEquals("Import_Brush_Error_Failed_To_Import", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
