/*
 * Plays the media items carried in its launch intent in a PlayerView and shows the title extra
 * above them. The player is built in onStart and released in onStop, so it exists only while the
 * activity is started. onNewIntent swaps in the new intent and releases the current player.
 * Optional referer, user-agent and origin extras become default headers on every HTTP request the
 * player makes.
 */
package com.alvoro.tv.demo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.HashMap;
import java.util.Map;

/** Plays the items passed by the lists, with their request headers, and offers track selection. */
public class PlayerActivity2 extends AppCompatActivity {

  private PlayerView playerView;
  private TextView titleView;

  /** The current player; null while stopped. */
  ExoPlayer player;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player_activity2);
    playerView = findViewById(R.id.player_view);
    titleView = findViewById(R.id.titulo);
    Button selectTracksButton = findViewById(R.id.select_tracks_button);
    selectTracksButton.setOnClickListener(view -> showTrackSelection());
    // The title comes from the "titulo" extra.
    titleView.setText(getIntent().getStringExtra("titulo"));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // initializePlayer reads getIntent(), so the new intent must be stored before a player is
    // built from it.
    setIntent(intent);
    // Drops the player built from the old extras. A new one is built only when initializePlayer
    // next runs, which is in onStart.
    releasePlayer();
    titleView.setText(intent.getStringExtra("titulo"));
  }

  @Override
  protected void onStart() {
    super.onStart();
    initializePlayer();
  }

  @Override
  protected void onStop() {
    super.onStop();
    releasePlayer();
  }

  private void initializePlayer() {
    // Guards against building a second player while one already exists.
    if (player != null) {
      return;
    }
    Intent intent = getIntent();
    // A fresh HTTP factory per player, so headers from an earlier intent never carry over.
    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
    Map<String, String> headers = new HashMap<>();
    String referer = intent.getStringExtra("referer");
    String userAgent = intent.getStringExtra("user-agent");
    String origin = intent.getStringExtra("origin");
    if (referer != null) {
      headers.put("Referer", referer);
    }
    if (userAgent != null) {
      headers.put("User-Agent", userAgent);
      // The user agent is also set on the factory, in addition to the header map.
      httpDataSourceFactory.setUserAgent(userAgent);
    }
    if (origin != null) {
      headers.put("Origin", origin);
    }
    // When no header extras were given, the map is empty and no extra headers are sent.
    httpDataSourceFactory.setDefaultRequestProperties(headers);
    DataSource.Factory dataSourceFactory =
        new DefaultDataSource.Factory(this, httpDataSourceFactory);
    // This flag only changes the renderer mode if DemoUtil.useExtensionRenderers returns true.
    boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false);
    player =
        new ExoPlayer.Builder(this, DemoUtil.buildRenderersFactory(this, preferExtensionDecoders))
            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
            .build();
    // Gets an empty list when the intent has no item count extra.
    player.setMediaItems(IntentUtil.createMediaItemsFromIntent(intent));
    player.prepare();
    player.setPlayWhenReady(true);
    playerView.setPlayer(player);
  }

  private void releasePlayer() {
    if (player != null) {
      // The view is detached before release, so it never holds a released player.
      playerView.setPlayer(null);
      player.release();
      // Null marks the stopped state, letting initializePlayer build again.
      player = null;
    }
  }

  private void showTrackSelection() {
    // Shows nothing when there is no player or no track group offers a choice.
    if (player != null && TrackSelectionDialog.hasSelectableTracks(player)) {
      TrackSelectionDialog.newInstance(player, /* onDismissListener= */ dialog -> {})
          .show(getSupportFragmentManager(), /* tag= */ null);
    }
  }
}
