package com.alvoro.tv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import com.google.common.collect.ImmutableList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

  @Test
  public void playerRequestsStreamWithListHeadersAndOffersTracks() throws Exception {
    StubServer server = Stub.server();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity2.class)
        .putExtra("titulo", "Canal Uno")
        .putExtra("referer", "https://ref.example/")
        .putExtra("user-agent", "TestAgent/2")
        .putExtra("origin", "https://origin.example");
    IntentUtil.addToIntent(Collections.singletonList(MediaItem.fromUri(StubServer.MEDIA_URI)), intent);
    PlayerActivity2 activity = Robolectric.buildActivity(PlayerActivity2.class, intent).setup().get();
    assertEquals("Canal Uno", ((TextView) activity.findViewById(R.id.titulo)).getText().toString());
    Stub.await(() -> server.lastMediaHeaders() != null && server.lastMediaHeaders().get("Referer") != null);
    Map<String, String> headers = server.lastMediaHeaders();
    assertEquals("https://ref.example/", headers.get("Referer"));
    assertEquals("TestAgent/2", headers.get("User-Agent"));
    assertEquals("https://origin.example", headers.get("Origin"));
    Stub.await(() -> TrackSelectionDialog.hasSelectableTracks(activity.player));
    activity.findViewById(R.id.select_tracks_button).performClick();
    Stub.await(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
  }

  private static Tracks audioAndText() {
    TrackGroup audio = new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setId("a").build());
    TrackGroup text = new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).setId("t").build());
    return new Tracks(ImmutableList.of(
        new Tracks.Group(text, false, new int[] {C.FORMAT_HANDLED}, new boolean[] {false}),
        new Tracks.Group(audio, false, new int[] {C.FORMAT_HANDLED}, new boolean[] {true})));
  }

  /** Opens the dialog, ticks "disabled" on its first tab and presses OK or cancel. */
  private static TrackSelectionParameters choose(boolean ok) throws Exception {
    FragmentActivity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
    AtomicReference<TrackSelectionParameters> result = new AtomicReference<>();
    TrackSelectionParameters start = new TrackSelectionParameters.Builder(host).build();
    TrackSelectionDialog dialog = TrackSelectionDialog.createForTracks(
        R.string.track_selection_title, audioAndText(), start, true, false, result::set, d -> {});
    dialog.show(host.getSupportFragmentManager(), null);
    Stub.await(() -> dialog.getView() != null && find(dialog.getView(), CheckedTextView.class) != null);
    find(dialog.getView(), CheckedTextView.class).performClick();
    dialog.getView().findViewById(ok ? R.id.exo_track_selection_dialog_ok_button : R.id.exo_track_selection_dialog_cancel_button).performClick();
    return result.get();
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view) && view.isShown()) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void trackDialogOkAppliesAndCancelAppliesNothing() throws Exception {
    TrackSelectionParameters applied = choose(true);
    assertTrue(applied.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
    assertFalse(applied.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    assertNull(choose(false));
  }

  @Test
  public void onlyTypesWithTabsCountAsSelectable() {
    assertTrue(TrackSelectionDialog.hasSupportedTrack(audioAndText()));
    assertFalse(TrackSelectionDialog.hasSupportedTrack(Tracks.EMPTY));
  }
}
