/*
 * Turns activity pause and resume callbacks into app-level foreground and background events for
 * registered listeners. onActivityResumed reports foreground only when the app was not already
 * resumed. onActivityPaused schedules a background check 600 ms later, and any resume cancels it,
 * so moving between activities produces no events. The resumed, paused and pendingBackground
 * fields are shared by both callbacks and the delayed runnable.
 */
package app.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onBackground();
        void onForeground();
    }

    public static ForegroundDetector instance;

    /**
     * Only the first call creates and registers the detector; later calls return that instance and
     * ignore their app argument.
     */
    public static ForegroundDetector install(Application app) {
        if (instance == null) {
            instance = new ForegroundDetector();
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Starting with resumed false and paused true makes the first resumed activity fire
     * onForeground.
     */
    public boolean resumed = false;
    public boolean paused = true;
    /**
     * Created without a Looper argument, so it uses the Looper of the thread that constructs the
     * detector in install.
     */
    public Handler handler = new Handler();
    public Runnable pendingBackground;

    public List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();

    public void addListener(ForegroundListener l) {
        listeners.add(l);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        // Cancels the earlier check so that only the latest pause can report background.
        if (pendingBackground != null)
            handler.removeCallbacks(pendingBackground);
        // 延迟后仍处于暂停状态才通知进入后台
        handler.postDelayed(pendingBackground = new Runnable() {
                                @Override
                                public void run() {
                                    // Example: activity A pauses and B resumes 200 ms later, which
                                    // removes this runnable. If nothing resumes within 600 ms,
                                    // resumed and paused are both still true and listeners get
                                    // onBackground once.
                                    if (!resumed || !paused)
                                        return;
                                    // Cleared before notifying so the next resume counts as a
                                    // return to the foreground.
                                    resumed = false;
                                    for (ForegroundListener l : listeners) {
                                        // A listener that throws is logged and skipped, so the
                                        // remaining listeners are still notified.
                                        try {
                                            l.onBackground();
                                        } catch (Exception e) {
                                            Log.i("ForegroundCallbacks", String.valueOf(e.getMessage()));
                                        }
                                    }
                                }
                            },
                600);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Captured before resumed is set, so onForeground fires only on the transition from
        // background.
        boolean wasResumed = resumed;
        resumed = true;
        if (pendingBackground != null)
            handler.removeCallbacks(pendingBackground);
        if (!wasResumed) {
            for (ForegroundListener l : listeners) {
                try {
                    l.onForeground();
                } catch (Exception e) {
                    Log.i("ForegroundCallbacks", String.valueOf(e.getMessage()));
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
