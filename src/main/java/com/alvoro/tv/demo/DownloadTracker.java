/*
 * Keeps an in-memory map from media URI to the latest Download state. The map is seeded from the
 * manager's download index at construction and then kept current by a DownloadManager listener,
 * which puts or removes entries and then notifies the registered Listeners. toggleDownload checks
 * that map, falling back to the index, and either removes the existing download or queues a new
 * one. In both cases the download id is the URI string.
 */
package com.alvoro.tv.demo;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** Tracks the app's downloads and starts or removes them through the DownloadManager. */
public class DownloadTracker {

  /** Listens for changes in the tracked downloads. */
  public interface Listener {

    /** Called when the tracked downloads changed. */
    void onDownloadsChanged();
  }

  private static final String TAG = "DownloadTracker";

  private final DownloadManager downloadManager;
  /**
   * A copy-on-write set lets listeners be added or removed while notifyListeners is iterating, and
   * it ignores duplicate registrations.
   */
  private final CopyOnWriteArraySet<Listener> listeners;
  /**
   * Keyed by request URI; written only by loadDownloads and by the manager callbacks.
   */
  private final HashMap<Uri, Download> downloads;
  private final DownloadIndex downloadIndex;

  public DownloadTracker(
      Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
    this.downloadManager = downloadManager;
    listeners = new CopyOnWriteArraySet<>();
    downloads = new HashMap<>();
    // Read directly for the startup load and for toggles whose URI is not in the map.
    downloadIndex = downloadManager.getDownloadIndex();
    // Registered before the initial load, so changes reported from here on also update the map.
    downloadManager.addListener(new DownloadManagerListener());
    loadDownloads();
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /** Removes the item's download when there is one, else starts downloading it. */
  public void toggleDownload(
      FragmentManager fragmentManager, MediaItem mediaItem, RenderersFactory renderersFactory) {
    MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
    // Items without a local configuration have no URI to download, so the toggle does nothing.
    if (localConfiguration == null) {
      return;
    }
    Uri uri = localConfiguration.uri;
    // The id must equal the one given to the request builder below; that is what lets
    // removeDownload(id) find a download this method added.
    String id = uri.toString();
    Download download = downloads.get(uri);
    if (download == null) {
      try {
        download = downloadIndex.getDownload(id);
      } catch (IOException e) {
        Log.e(TAG, "Failed to query download", e);
      }
    }
    // A failed download counts as absent, so toggling it re-queues it under the same id. For
    // example, a COMPLETED download is removed, while a FAILED one is added again.
    if (download != null && download.state != Download.STATE_FAILED) {
      downloadManager.removeDownload(id);
    } else {
      DownloadRequest request =
          new DownloadRequest.Builder(id, uri).setMimeType(localConfiguration.mimeType).build();
      downloadManager.addDownload(request);
    }
  }

  private void loadDownloads() {
    // Try-with-resources closes the cursor even when reading fails; rows read before an
    // IOException stay in the map.
    try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
      while (loadedDownloads.moveToNext()) {
        Download download = loadedDownloads.getDownload();
        // If two rows share a URI, the later row replaces the earlier one.
        downloads.put(download.request.uri, download);
      }
    } catch (IOException e) {
      Log.w(TAG, "Failed to query downloads", e);
    }
  }

  private void notifyListeners() {
    for (Listener listener : listeners) {
      listener.onDownloadsChanged();
    }
  }

  /**
   * An inner (non-static) class, so the callbacks can update the enclosing tracker's map and
   * listeners.
   */
  private class DownloadManagerListener implements DownloadManager.Listener {

    @Override
    public void onDownloadChanged(
        DownloadManager downloadManager, Download download, Exception finalException) {
      // Replaces any older state for the same URI before listeners are told.
      downloads.put(download.request.uri, download);
      notifyListeners();
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
      downloads.remove(download.request.uri);
      notifyListeners();
    }
  }
}
