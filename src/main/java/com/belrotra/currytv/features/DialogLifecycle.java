/*
 * Ties a dialog to its activity's lifetime through the application's lifecycle callbacks. The
 * constructor registers the callbacks, and either close() or the owner's destruction unregisters
 * them. The registered flag makes the unregistering happen exactly once, whichever path comes
 * first.
 */
package com.belrotra.currytv.features;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Dismisses a dialog when its activity is destroyed, until close() lets go. It sets no dismiss
 * listener, so the dialog's own listener still runs on that dismissal and does the cleanup.
 */
final class DialogLifecycle implements Application.ActivityLifecycleCallbacks {
    private final Activity owner; private final Application application;
    private final Dialog dialog; private boolean registered = true;
    DialogLifecycle(Activity owner, Dialog dialog) {
        // The Application is kept because the callbacks must be removed from the same object they
        // were added to, even after the owner is gone.
        this.owner = owner; this.application = owner.getApplication(); this.dialog = dialog;
        application.registerActivityLifecycleCallbacks(this);
    }
    /**
     * Unregisters once; later calls do nothing.
     */
    void close() { if (!registered) return; registered = false; application.unregisterActivityLifecycleCallbacks(this); }
    @Override public void onActivityDestroyed(Activity activity) {
        // Only the owner's destruction counts. close runs first, so the close call made by the
        // dialog's dismiss listener does nothing.
        if (!registered || activity != owner) return;
        // Unregistering before dismiss means no callback for this dialog remains once the owner is
        // destroyed.
        close(); dialog.dismiss();
    }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
