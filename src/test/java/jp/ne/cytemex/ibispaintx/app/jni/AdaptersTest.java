/*
 * Exercises the alert box, clipboard, edit text, timer and permission adapters of the main
 * activity under Robolectric, calling them as the engine calls them. Each test gets a fresh
 * activity from startActivity and pulls the adapter it needs out of the GlapeView by reflection
 * through adapter. The timer test instead builds its own TimerAdapter and initializes it with that
 * view. PAIR is one code point made of two UTF-16 units, and it checks that text and selections
 * survive the step between code-point counting and unit indexing.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.cytemex.ibispaintx.app.glwtk.GlapeView;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;

/** The adapters called as the engine calls them, once the main activity's GlapeView has registered them. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * Two chars but one code point, so any place that counts one way and indexes the other would
     * be off by one.
     */
    private static final String PAIR = "\uD83D\uDE00";

    private IbisPaintActivity activity;
    private GlapeView view;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(IbisPaintActivity.class).setup().get();
        view = activity.findViewById(jp.ne.cytemex.ibispaint.app.R.id.ibis_paint_gl_view);
    }

    /** The adapter that GlapeView created and registered, from its field of that name. */
    @SuppressWarnings("unchecked")
    private <T> T adapter(String name) throws Exception {
        // getDeclaredField finds only fields declared on GlapeView itself, so the name must match
        // such a field exactly.
        Field field = GlapeView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(view);
    }

    /**
     * Collects every visible Button under view into found, depth first in child order, and returns
     * found; hidden buttons are left out.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            found.add((Button) view);
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            buttons(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void alertBoxShowsButtonsAndReportsThePress() throws Exception {
        AlertBoxAdapter alerts = adapter("alertBoxAdapter");
        // No buttons: the box is made but not shown, and the engine can still close it.
        int silent = alerts.showAlertBox("T", "M", new String[0], -1, -1, -1, null, false);
        // No dialog was shown at all, so the latest dialog is still null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With null given for the field texts, closing returns an empty array, not null.
        assertArrayEquals(new String[0], alerts.closeAlertBox(silent));

        // Traced against the asserts, the third int is the index of the positive label (0, OK) and
        // the first int is the index of the negative label (1, Cancel); the second int is -1 here.
        int id = alerts.showAlertBox("T", "M", new String[] { "OK", "Cancel" }, 1, -1, 0, null, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The looper is idled before the check, so any work the press posts has run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Once pressed the box is done: nothing is left for the engine to close.
        assertNull(alerts.closeAlertBox(id));

        // One OK button and one field that starts as "old"; the field is then reached by the same
        // id through getAlertBoxGlapeEditText.
        int field = alerts.showAlertBox("T", "M", new String[] { "OK" }, -1, -1, 0, new String[] { "old" }, false);
        alerts.getAlertBoxGlapeEditText(field).setText("new " + PAIR);
        // Closing from the engine side returns the current field texts, pair intact, and the
        // dialog is no longer showing.
        assertArrayEquals(new String[] { "new " + PAIR }, alerts.closeAlertBox(field));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // More than three buttons take the custom layout: positive first, the others, negative last.
        int custom = alerts.showAlertBox("T", "M", new String[] { "A", "B", "C", "D" }, 0, 3, 2, null, false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The custom layout's buttons are found by walking the window's view tree, not by
        // getButton.
        List<Button> shown = buttons(dialog.getWindow().getDecorView(), new ArrayList<>());
        // The positive index is 2 and the negative index is 0, so C comes first and A last, with B
        // and D between them in label order.
        assertEquals("CBDA", "" + shown.get(0).getText() + shown.get(1).getText() + shown.get(2).getText() + shown.get(3).getText());
        // shown.get(1) is B, a middle button, and pressing it ends the box just as in the
        // two-button case.
        shown.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(alerts.closeAlertBox(custom));
    }

    @Test
    public void clipboardGivesBackSavedPlainText() throws Exception {
        ClipboardManagerAdapter clipboard = adapter("clipboardManagerAdapter");
        // The test clipboard starts empty, so hasText is false.
        assertFalse(clipboard.hasText());
        // saveText returns null here, and afterwards the same text, pair included, reads back.
        assertNull(clipboard.saveText("a" + PAIR));
        assertTrue(clipboard.hasText());
        assertEquals("a" + PAIR, clipboard.loadText());
        // A clip that is not plain text is no text to the engine.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newIntent("i", new Intent("x")));
        assertFalse(clipboard.hasText());
        assertNull(clipboard.loadText());
    }

    @Test
    public void editTextKeepsTextSelectionAndEditState() throws Exception {
        EditTextAdapter edits = adapter("editTextAdapter");
        // The four ints place the field, and the returned id is also the view's tag, which is how
        // the field is found below.
        int id = edits.createEditText(10, 20, 200, 50, false);
        edits.setIsVisible(id, true);
        edits.setText(id, "a" + PAIR + "b");
        assertEquals("a" + PAIR + "b", edits.getText(id));
        EditText field = activity.getWindow().getDecorView().findViewWithTag(id);
        // The engine counts code points, the view UTF-16 units.
        edits.setSelectionRange(id, 1, 2);
        assertEquals(3, field.getSelectionEnd());
        assertArrayEquals(new int[] { 1, 2 }, edits.getSelectionRange(id));
        // A change made in the view itself shows up in the adapter's next getText.
        field.getText().append("c");
        assertEquals("a" + PAIR + "bc", edits.getText(id));

        // startEdit gives the field focus and makes isEditing true, and endEdit undoes both.
        edits.startEdit(id);
        assertTrue(field.hasFocus());
        assertTrue(edits.isEditing());
        edits.endEdit(id);
        assertFalse(field.hasFocus());
        assertFalse(edits.isEditing());
    }

    @Test
    public void timersFireRepeatedlyOrOnceUntilStopped() throws Exception {
        List<Integer> fired = Collections.synchronizedList(new ArrayList<>());
        // The override catches each elapsed timer id instead of passing it on; the list is
        // synchronized because the timer callbacks write it while this thread sleeps and reads it.
        TimerAdapter timers = new TimerAdapter() { // records what the engine would be told
            @Override
            protected void onTimerElapsedNative(int timerId) {
                fired.add(timerId);
            }
        };
        timers.initialize(view);
        // Both timers use 10 ms, and the boolean makes the first repeat and the second fire once.
        int repeating = timers.startTimer(10, true);
        int once = timers.startTimer(10, false);
        // Waits in 10 ms steps, at most 500 of them (about 5 s), until the repeating timer has
        // fired three times.
        for (int i = 0; i < 500 && Collections.frequency(fired, repeating) < 3; i++) {
            Thread.sleep(10);
        }
        timers.stopTimer(repeating);
        // The 30 ms pause lets a tick already under way land before counting, and the 100 ms after
        // it show that no further tick arrives.
        Thread.sleep(30);
        int count = Collections.frequency(fired, repeating);
        Thread.sleep(100);
        assertTrue(count >= 3);
        assertEquals(count, Collections.frequency(fired, repeating));
        // The one-shot timer fired exactly once over the whole run, and stopping it afterwards is
        // still allowed.
        assertEquals(1, Collections.frequency(fired, once));
        timers.stopTimer(once);
        timers.terminate();
    }

    @Test
    public void permissionStateAndRequestGoThroughTheActivity() throws Exception {
        PermissionManager permissions = adapter("permissionManager");
        // Traced: permission 0 first gives 1; after RECORD_AUDIO is granted it gives 0, until the
        // microphone feature is added and it gives 3. Permission 7 gives 0.
        assertEquals(1, permissions.getPermissionState(0));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, permissions.getPermissionState(0)); // granted, but no microphone
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        assertEquals(3, permissions.getPermissionState(0));
        assertEquals(0, permissions.getPermissionState(7));

        // requestPermission(4, 1) makes the activity ask Android for READ_EXTERNAL_STORAGE, which
        // the shadow records as the last request.
        permissions.requestPermission(4, 1);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, request.requestedPermissions);
        int[] granted = { PackageManager.PERMISSION_GRANTED };
        // The open request survives the activity being recreated.
        Bundle saved = new Bundle();
        permissions.onSaveInstanceState(saved);
        PermissionManager recreated = new PermissionManager();
        recreated.onCreate(saved);
        // The recreated manager was never registered with the activity, yet it claims the result
        // for the saved request code and returns true.
        assertTrue(recreated.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted));
        // The answer reaches the manager through the activity; a second one is not the manager's.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertFalse(permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted));
    }
}
