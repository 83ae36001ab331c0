/*
 * Resolves this package's launcher activity and starts it with the launcher intent. It then
 * starts, in turn, each activity the previous one asked for, until one asks for none. Finally it
 * prints the last activity's title and its whole view tree with ids, texts, sizes and visibility.
 */
package jp.ne.cytemex.ibispaintx.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device's launcher would, and prints what it shows:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(IbisPaintApplication.getApplication().getPackageName());
        // The first match is used; an empty result list makes get(0) throw
        // IndexOutOfBoundsException.
        ResolveInfo launcher = IbisPaintApplication.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(first, launch).setup().get();
        // The launcher activity may finish at once after starting the next screen, and the suffix
        // shows when it did.
        System.out.println("launched " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));

        Intent next;
        // Each newly built activity's own shadow is asked next, so a chain in which A starts B and
        // B starts C is followed to its end.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            System.out.println("started " + activity.getClass().getName());
        }
        System.out.println("resumed: " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views without an id print no #name, since NO_ID has no resource entry.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Visible views get no suffix; the others print gone or invisible.
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each recursion adds two spaces, so the indentation shows the nesting depth.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
