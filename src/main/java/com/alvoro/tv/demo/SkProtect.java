package com.alvoro.tv.demo;

import android.app.Activity;
import android.os.Debug;

import java.lang.ref.WeakReference;

/** Anti-debugging guard: closes the remembered activity and ends the process under a debugger. */
public final class SkProtect {

  private static WeakReference<Activity> activityRef = new WeakReference<>(null);

  private SkProtect() {}

  /** Remembers the activity to close when a debugger is found. */
  public static void attach(Activity activity) {
    activityRef = new WeakReference<>(activity);
  }

  /** Ends the app when a debugger is attached or awaited. */
  public static void runChecks() {
    if (!Debug.isDebuggerConnected() && !Debug.waitingForDebugger()) {
      return;
    }
    Activity activity = activityRef.get();
    if (activity != null && !activity.isFinishing()) {
      activity.finishAffinity();
    }
    System.exit(0);
  }
}
