/*
 * Runs a deferred action at the next activity resume by registering a one-shot activity lifecycle
 * callback on the application. The callback ignores every other lifecycle event and removes itself
 * before running the action.
 */
package io.didomi.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ApplicationLifecycleHelper {

    /**
     * Runs the action once, when an activity of the application is next resumed (the application
     * is then in the foreground).
     */
    public static void executeWhenInForeground(Application application, Runnable action) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Removing the callback first keeps it one-shot. Later resumes, even one the
                // action itself causes, no longer reach it, and it is gone even if the action
                // throws.
                application.unregisterActivityLifecycleCallbacks(this);
                action.run();
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
}
