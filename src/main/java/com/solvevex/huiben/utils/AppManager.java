package com.solvevex.huiben.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the app's activities: addActivity pushes, finishActivity() finishes the newest.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    /** Pushes the activity; ones already finished elsewhere are dropped. */
    public synchronized void addActivity(Activity activity) {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            if (activityStack.get(i).isFinishing() || activityStack.get(i).isDestroyed()) {
                activityStack.remove(i);
            }
        }
        activityStack.add(activity);
    }

    /** Finishes and removes the activity added last. */
    public synchronized void finishActivity() {
        if (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
