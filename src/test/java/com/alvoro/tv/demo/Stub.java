package com.alvoro.tv.demo;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stub backends once per test JVM and waits on the app's background work. */
final class Stub {
  private static StubServer server;

  static synchronized StubServer server() throws Exception {
    if (server == null) {
      server = StubServer.start();
    }
    return server;
  }

  /** Runs the main looper until the condition holds (the app's threads answer on it). */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("condition not reached in time");
  }
}
