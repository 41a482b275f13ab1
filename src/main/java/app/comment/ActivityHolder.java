/*
 * Keeps a process-wide weak reference to the current ContainerActivity, so other code can reach it
 * without keeping it alive. getActivity returns null before attach is called or after the activity
 * has been collected.
 */
package app.comment;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    public static final ActivityHolder instance = new ActivityHolder();
    public static ActivityHolder getInstance() {
        return instance;
    }

    public WeakReference<ContainerActivity> activityRef;

    public ContainerActivity getActivity() {
        if (activityRef == null || activityRef.get() == null)
            return null;
        return activityRef.get();
    }

    public void attach(ContainerActivity activity, int containerId) {
        activity.setContainerId(containerId);
        this.activityRef = new WeakReference<>(activity);
    }
}
