// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process, served only as an AAR): the app is
// in the foreground (onStart) while one of its activities is started, and in the background (onStop) after.
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ProcessLifecycleOwner implements LifecycleOwner, Application.ActivityLifecycleCallbacks {
    private static ProcessLifecycleOwner instance;

    private final Application application;
    private final List<DefaultLifecycleObserver> observers = new ArrayList<>();
    private int startedCount;
    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            // Unlike androidx, an observer added while started gets no catch-up onStart here, and
            // an observer that is not a DefaultLifecycleObserver fails the cast.
            observers.add((DefaultLifecycleObserver) observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return startedCount > 0 ? State.STARTED : State.CREATED;
        }
    };

    private ProcessLifecycleOwner(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /** The owner for the running application (a new one when a new application has been made). */
    public static LifecycleOwner get() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new ProcessLifecycleOwner(application);
        }
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedCount == 1) {
            for (DefaultLifecycleObserver observer : observers) {
                observer.onStart(this);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // androidx delays its stop event by 700 ms after the last activity stops; here onStop
        // comes at once.
        if (--startedCount == 0) {
            for (DefaultLifecycleObserver observer : observers) {
                observer.onStop(this);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
