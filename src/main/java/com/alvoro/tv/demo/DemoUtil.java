/*
 * Provides process-wide player plumbing: a renderers factory, data-source factories that combine
 * local schemes with HTTP, and one shared download stack. getDownloadTracker builds that stack on
 * its first call in a fixed order: database provider, then a download cache that reuses the same
 * provider, then a download manager over both, and finally the tracker. All four live in static
 * fields, so later callers in the process get the same instances. The getters synchronize on the
 * class, so two racing first calls cannot open two caches over one folder, which SimpleCache does
 * not allow.
 */
package com.alvoro.tv.demo;

import android.content.Context;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.io.File;
import java.util.concurrent.Executors;

/** App-wide player helpers: renderers, data sources and the single download tracker. */
public final class DemoUtil {

  /**
   * Subfolder created under the base storage directory that holds the downloaded media.
   */
  private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

  /**
   * Shared by the download cache and the download manager's index; set only by
   * getDatabaseProvider.
   */
  private static DatabaseProvider databaseProvider;
  private static Cache downloadCache;
  /**
   * Set only inside getDownloadTracker, together with the tracker that wraps it.
   */
  private static DownloadManager downloadManager;
  private static DownloadTracker downloadTracker;

  private DemoUtil() {}

  /** Returns whether extension decoders are bundled (none are). */
  public static boolean useExtensionRenderers() {
    return false;
  }

  /** Builds a renderers factory, preferring extension renderers when asked and available. */
  public static RenderersFactory buildRenderersFactory(
      Context context, boolean preferExtensionRenderer) {
    // useExtensionRenderers returns false, so the mode is always OFF here. If it returned true,
    // preferExtensionRenderer=true would give PREFER and false would give ON.
    @DefaultRenderersFactory.ExtensionRendererMode
    int extensionRendererMode =
        useExtensionRenderers()
            ? (preferExtensionRenderer
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
    // The application context is used so the factory does not keep a reference to the calling
    // activity.
    return new DefaultRenderersFactory(context.getApplicationContext())
        .setExtensionRendererMode(extensionRendererMode);
  }

  /** Returns a factory for data sources that read http(s), asset, file and content URIs. */
  public static DataSource.Factory getDataSourceFactory(Context context, String uri) {
    // DefaultDataSource handles asset, file and content URIs itself and hands http(s) URIs to the
    // given HTTP factory. A new factory is built on every call.
    return new DefaultDataSource.Factory(
        context.getApplicationContext(), new DefaultHttpDataSource.Factory());
  }

  /** Returns the app's download tracker, creating it on first use. */
  public static synchronized DownloadTracker getDownloadTracker(Context context) {
    // The context is only used on the first call; later calls return the cached tracker whatever
    // context they pass.
    if (downloadTracker == null) {
      Context appContext = context.getApplicationContext();
      // The same HTTP factory serves the manager's downloads and the tracker's data-source
      // factory.
      DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
      downloadManager =
          new DownloadManager(
              appContext,
              getDatabaseProvider(appContext),
              getDownloadCache(appContext),
              httpDataSourceFactory,
              Executors.newFixedThreadPool(/* nThreads= */ 6));
      // Clears any manual pause, so downloads stored in the index continue once their requirements
      // are met.
      downloadManager.resumeDownloads();
      // Built after the manager because its constructor registers a listener on it and reads its
      // index.
      downloadTracker =
          new DownloadTracker(
              appContext, new DefaultDataSource.Factory(appContext, httpDataSourceFactory),
              downloadManager);
    }
    return downloadTracker;
  }

  private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
    if (databaseProvider == null) {
      databaseProvider = new StandaloneDatabaseProvider(context);
    }
    return databaseProvider;
  }

  private static synchronized Cache getDownloadCache(Context context) {
    if (downloadCache == null) {
      // The app-specific external directory can be null when shared storage is unavailable;
      // internal storage is used instead.
      File baseDirectory = context.getExternalFilesDir(/* type= */ null);
      if (baseDirectory == null) {
        baseDirectory = context.getFilesDir();
      }
      File downloadContentDirectory = new File(baseDirectory, DOWNLOAD_CONTENT_DIRECTORY);
      // NoOpCacheEvictor never evicts, so downloaded content stays until its download is removed.
      downloadCache =
          new SimpleCache(
              downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
    }
    return downloadCache;
  }
}
