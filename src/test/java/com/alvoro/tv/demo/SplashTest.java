package com.alvoro.tv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

  /** The README's start run: the launcher activity against the stub, printing the screen. */
  @Test
  public void splashLeadsToLogin() throws Exception {
    Stub.server();
    ActivityController<activitysplash> controller = Robolectric.buildActivity(activitysplash.class).setup();
    activitysplash splash = controller.get();
    assertEquals("1.0", ((TextView) splash.findViewById(R.id.appVersion)).getText().toString());
    Stub.await(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return shadowOf(splash).peekNextStartedActivity() != null;
    });
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(Login.class.getName(), next.getComponent().getClassName());
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertEquals(null, shadowOf(splash).getNextStartedActivity());
    Login login = Robolectric.buildActivity(Login.class, next).setup().get();
    System.out.println("Screen: " + login.getClass().getSimpleName() + " " + Screens.texts(login.getWindow().getDecorView()));
  }

  @Test
  public void loggedUserGoesToTvList() throws Exception {
    Stub.server();
    Context context = org.robolectric.RuntimeEnvironment.getApplication();
    context.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit().putString("isLogged", "1").commit();
    activitysplash splash = Robolectric.buildActivity(activitysplash.class).setup().get();
    Stub.await(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return shadowOf(splash).peekNextStartedActivity() != null;
    });
    assertEquals(SampleChooserActivity.class.getName(),
        shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void stalledVersionServerStillLeadsOn() throws Exception {
    Stub.server().setVersionDelay(30000);
    try {
      activitysplash splash = Robolectric.buildActivity(activitysplash.class).setup().get();
      Stub.await(() -> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).peekNextStartedActivity() != null;
      });
      assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    } finally {
      Stub.server().setVersionDelay(0);
    }
  }

  @Test
  public void newerServerVersionShowsUpdateDialogOnly() throws Exception {
    Stub.server().setVersion("2.0");
    try {
      activitysplash splash = Robolectric.buildActivity(activitysplash.class).setup().get();
      Stub.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
      assertEquals(null, shadowOf(splash).getNextStartedActivity());
      android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
      dialog.findViewById(R.id.textViewOk).performClick();
      Intent store = shadowOf(splash).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, store.getAction());
      assertTrue(store.getDataString().endsWith("id=com.alvoro.tv.demo"));
    } finally {
      Stub.server().setVersion("1.0");
    }
  }

  @Test
  public void isUpdateRequiredComparesThreeNumbers() {
    activitysplash splash = new activitysplash();
    assertTrue(splash.isUpdateRequired("1.2.10", "1.3"));
    assertTrue(splash.isUpdateRequired("1.2", "1.2.1"));
    assertFalse(splash.isUpdateRequired("1.3", "1.3"));
    assertFalse(splash.isUpdateRequired("2.0", "1.9.9"));
    assertFalse(splash.isUpdateRequired("1.0", "x"));
    assertFalse(splash.isUpdateRequired(null, "1.0"));
  }
}
