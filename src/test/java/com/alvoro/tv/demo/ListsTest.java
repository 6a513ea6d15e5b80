/*
 * Robolectric tests that drive the TV, movie and series list screens against a stub server. Each
 * test starts from the logged-in session prepared in loggedIn and waits for the asynchronously
 * loaded lists. It clicks rows through the activity's own child-click listener and checks the
 * player intent that is started. Other tests cover the PIN-protected channel, the row download
 * button, expelled and unregistered devices, account expiry and logout. One test checks that a
 * destroyed movie screen makes no further server requests.
 */
package com.alvoro.tv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadIndex;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
  /**
   * The stub account used by every test, also stored as the logged-in email.
   */
  private static final String USER = "demo@tv.example";

  @Before
  public void loggedIn() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Gives this device the id "dev1", matching the device registered on the stub user below.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
    StubServer.User user = Stub.server().user(USER);
    // Clears expulsions and pushes the expiry a year ahead, so state left by earlier tests cannot
    // block the screens.
    user.expelled.clear();
    user.devices.put("dev1", "test");
    user.expiry = java.time.LocalDate.now().plusYears(1);
    // commit() writes synchronously, so the activities built right after see the session.
    context.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit().putString("isLogged", "1").commit();
    context.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit()
        .putString("Email", USER).putString("Plan", "basico").commit();
    context.getSharedPreferences("preferenciasApp", Context.MODE_PRIVATE).edit()
        .putString("JsonTmpMovies", "https://media.streamhost.example/movies.json")
        .putString("JsonTmpSeries", "https://media.streamhost.example/series.json").commit();
  }

  /**
   * Lists load asynchronously, so this waits until the adapter reports at least one group.
   */
  private static ExpandableListView loaded(Activity activity, int listId) throws Exception {
    ExpandableListView list = activity.findViewById(listId);
    Stub.await(() -> list.getExpandableListAdapter().getGroupCount() > 0);
    return list;
  }

  /** Clicks the child through the activity's own listener and returns the intent it starts. */
  private static Intent click(Activity activity, ExpandableListView list, int group, int child) {
    // Builds the child view straight from the adapter because the list is not laid out in the
    // test.
    View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    ((ExpandableListView.OnChildClickListener) activity).onChildClick(list, view, group, child, child);
    // Returns null when the click started nothing, as happens for the PIN-protected channel.
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Checks the target activity, the first item's URI and the title extra.
   */
  private static void assertPlaysStubMedia(Intent intent, String title) {
    assertEquals(PlayerActivity2.class.getName(), intent.getComponent().getClassName());
    List<MediaItem> items = IntentUtil.createMediaItemsFromIntent(intent);
    assertEquals(StubServer.MEDIA_URI, items.get(0).localConfiguration.uri.toString());
    assertEquals(title, intent.getStringExtra("titulo"));
  }

  @Test
  public void tvListLoadsGroupsAndPlaysWithHeaders() throws Exception {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), SampleChooserActivity.class)
        .putExtra("JsonTmp", "https://media.streamhost.example/basico.json");
    SampleChooserActivity activity = Robolectric.buildActivity(SampleChooserActivity.class, start).setup().get();
    ExpandableListView list = loaded(activity, R.id.play_list);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    // The stub TV list has two groups, and group 1 is titled "Noticias".
    assertEquals(2, adapter.getGroupCount());
    assertEquals("Noticias", ((TextView) adapter.getGroupView(1, false, null, list)).getText().toString());
    Intent intent = click(activity, list, 1, 0);
    assertPlaysStubMedia(intent, "Noticias 24");
    assertEquals("StubPlayer/1.0", intent.getStringExtra("user-agent"));
    assertEquals("https://play.service.example/", intent.getStringExtra("referer"));
    // The expiry label is filled asynchronously; once set, it must show the stub user's expiry
    // date.
    Stub.await(() -> !((TextView) activity.findViewById(R.id.vencimiento)).getText().toString().isEmpty());
    assertEquals(Stub.server().user(USER).expiry.toString(),
        ((TextView) activity.findViewById(R.id.vencimiento)).getText().toString());
  }

  @Test
  public void protectedChannelAsksPin() throws Exception {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), SampleChooserActivity.class)
        .putExtra("JsonTmp", "https://media.streamhost.example/basico.json");
    SampleChooserActivity activity = Robolectric.buildActivity(SampleChooserActivity.class, start).setup().get();
    ExpandableListView list = loaded(activity, R.id.play_list);
    // Clicking the protected channel starts nothing and opens a PIN dialog instead.
    assertEquals(null, click(activity, list, 0, 0));
    Dialog dialog = ShadowDialog.getLatestDialog();
    EditText pin = dialog.findViewById(R.id.pin_edit_text);
    pin.setText("1111");
    // The IME done action submits the PIN; a wrong PIN starts no activity.
    pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    pin.setText("2787");
    // The accepted PIN starts the player for the same channel.
    pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertPlaysStubMedia(shadowOf(activity).getNextStartedActivity(), "Canal Uno");
  }

  @Test
  public void moviesListLoadsAndPlays() throws Exception {
    ActivityPelis activity = Robolectric.buildActivity(ActivityPelis.class).setup().get();
    ExpandableListView list = loaded(activity, R.id.sample_list);
    assertEquals("Estrenos", ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)).getText().toString());
    assertPlaysStubMedia(click(activity, list, 0, 1), "Pelicula Dos");
  }

  @Test
  public void seriesListLoadsAndPlays() throws Exception {
    ActivitySeries activity = Robolectric.buildActivity(ActivitySeries.class).setup().get();
    ExpandableListView list = loaded(activity, R.id.sample_list);
    assertPlaysStubMedia(click(activity, list, 0, 0), "Episodio 1");
    activity.findViewById(R.id.btnPelis).performClick();
    assertEquals(ActivityPelis.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void rowDownloadButtonDownloadsThenRemoves() throws Exception {
    Application context = RuntimeEnvironment.getApplication();
    // The notification permission and a validated internet network are set up so the download can
    // run in the test.
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    // The app keeps one download manager per process; this test's application needs its own.
    for (String name : new String[] {"databaseProvider", "downloadCache", "downloadManager", "downloadTracker"}) {
      // All four fields are cleared; a leftover cache or database provider would otherwise be
      // reused by the new manager.
      java.lang.reflect.Field field = DemoUtil.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    ActivityPelis activity = Robolectric.buildActivity(ActivityPelis.class).setup().get();
    ExpandableListView list = loaded(activity, R.id.sample_list);
    View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
    // A separate index over the same database lets the test read download state independently of
    // the tracker.
    DownloadIndex index = new DefaultDownloadIndex(new StandaloneDatabaseProvider(context));
    // The first click finds no download, so it queues one.
    row.findViewById(R.id.download_button).performClick();
    Stub.await(() -> {
      Download download = download(index);
      return download != null && download.state == Download.STATE_COMPLETED;
    });
    Download done = download(index);
    // Completion means every byte of the known content length was stored.
    assertTrue(done.contentLength > 0);
    assertEquals(done.contentLength, done.getBytesDownloaded());
    // The download button must not also start the player.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    // The second click finds the completed download and removes it.
    row.findViewById(R.id.download_button).performClick();
    Stub.await(() -> download(index) == null);
  }

  /**
   * The stub media URI is also the download id, because DownloadTracker uses the URI string as the
   * id.
   */
  private static Download download(DownloadIndex index) {
    try {
      return index.getDownload(StubServer.MEDIA_URI);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void expelledDeviceGoesToLogin() throws Exception {
    // The device is expelled before the screen starts, so its first check should send the user to
    // Login.
    Stub.server().expel(USER, "dev1");
    ActivityPelis activity = Robolectric.buildActivity(ActivityPelis.class).setup().get();
    // peek leaves the intent queued for the getNextStartedActivity call below.
    Stub.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // An expelled device also has its session flag reset to "0".
    assertEquals("0", activity.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("isLogged", ""));
  }

  @Test
  public void leftMovieListStopsItsPeriodicChecks() throws Exception {
    org.robolectric.android.controller.ActivityController<ActivityPelis> controller =
        Robolectric.buildActivity(ActivityPelis.class).setup();
    ActivityPelis activity = controller.get();
    activity.findViewById(R.id.vod).performClick();
    assertEquals(SampleChooserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // After destroy, the sleep lets in-flight requests finish before the request log is cleared.
    controller.pause().stop().destroy();
    Thread.sleep(1000);
    Stub.server().clearRequests();
    Stub.server().expel(USER, "dev1");
    // Advances the main looper four minutes so any leftover scheduled check would fire and, with
    // the device expelled, redirect to Login.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(4));
    Thread.sleep(1500);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // An empty request log and no new activity show that the periodic checks stopped with the
    // screen.
    assertTrue(Stub.server().requests().isEmpty());
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void unregisteredDeviceGoesToLogin() throws Exception {
    // With no registered devices, the account no longer recognises "dev1".
    Stub.server().user(USER).devices.clear();
    ActivitySeries activity = Robolectric.buildActivity(ActivitySeries.class).setup().get();
    Stub.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void expiredAccountShowsBlockedDialog() throws Exception {
    // An expiry of yesterday makes the account expired.
    Stub.server().user(USER).expiry = java.time.LocalDate.now().minusDays(1);
    SampleChooserActivity activity = Robolectric.buildActivity(SampleChooserActivity.class).setup().get();
    // Waits for the blocked dialog, identified by its accept button.
    Stub.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_accept_button) != null);
    ShadowDialog.getLatestDialog().findViewById(R.id.alert_accept_button).performClick();
    assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void logoutConfirmClearsSessionAndCancelKeepsIt() throws Exception {
    SampleChooserActivity activity = Robolectric.buildActivity(SampleChooserActivity.class).setup().get();
    activity.findViewById(R.id.logout_button).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Cancel closes the dialog and keeps the session.
    dialog.findViewById(R.id.cancel_logout_button).performClick();
    assertTrue(!dialog.isShowing());
    assertEquals("1", activity.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("isLogged", ""));
    activity.findViewById(R.id.logout_button).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.confirm_logout_button).performClick();
    assertEquals("0", activity.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("isLogged", ""));
    assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    StubServer server = Stub.server();
    // Confirmed logout also sends a request to the stub server path checked here.
    Stub.await(() -> server.requests().stream().anyMatch(r -> r.startsWith("/offdispo.php")));
  }
}
