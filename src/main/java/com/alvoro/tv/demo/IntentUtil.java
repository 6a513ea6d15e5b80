/*
 * Converts media items to flat intent extras and back. Each item that has a local configuration is
 * written under keys ending in _0, _1, and so on in list order, and ITEM_COUNT_EXTRA records how
 * many items were written. createMediaItemsFromIntent walks indices 0 to count-1 with the same key
 * scheme, so both methods must agree on the key names and the numbering.
 */
package com.alvoro.tv.demo;

import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Puts media items into an intent as indexed extras and reads them back for the player. */
public final class IntentUtil {

  /**
   * Holds the number of items actually written, which can be smaller than the input list size.
   */
  public static final String ITEM_COUNT_EXTRA = "item_count";
  public static final String URI_EXTRA = "uri";
  public static final String MIME_TYPE_EXTRA = "mime_type";
  public static final String TITLE_EXTRA = "title";
  public static final String DRM_SCHEME_EXTRA = "drm_scheme";
  public static final String DRM_LICENSE_URI_EXTRA = "drm_license_uri";

  private IntentUtil() {}

  /** Adds each item's uri, mime type, title and DRM license uri to the intent. */
  public static void addToIntent(List<MediaItem> mediaItems, Intent intent) {
    // Only written items advance the counter, so the suffixes stay contiguous. For example, [A,
    // no-config item, B] gives uri_0 and uri_1 with a count of 2.
    int count = 0;
    for (MediaItem mediaItem : mediaItems) {
      MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
      if (localConfiguration == null) {
        continue;
      }
      String suffix = "_" + count;
      intent.putExtra(URI_EXTRA + suffix, localConfiguration.uri.toString());
      // Optional fields are left out when null, so the reader gets null back for them.
      if (localConfiguration.mimeType != null) {
        intent.putExtra(MIME_TYPE_EXTRA + suffix, localConfiguration.mimeType);
      }
      if (mediaItem.mediaMetadata.title != null) {
        intent.putExtra(TITLE_EXTRA + suffix, mediaItem.mediaMetadata.title.toString());
      }
      MediaItem.DrmConfiguration drmConfiguration = localConfiguration.drmConfiguration;
      if (drmConfiguration != null) {
        // The scheme UUID is stored as its string form and parsed back with UUID.fromString.
        intent.putExtra(DRM_SCHEME_EXTRA + suffix, drmConfiguration.scheme.toString());
        if (drmConfiguration.licenseUri != null) {
          intent.putExtra(DRM_LICENSE_URI_EXTRA + suffix, drmConfiguration.licenseUri.toString());
        }
      }
      count++;
    }
    // Set to 0 when the list is empty or no item has a local configuration.
    intent.putExtra(ITEM_COUNT_EXTRA, count);
  }

  /** Builds the media items that {@link #addToIntent(List, Intent)} put into the intent. */
  public static List<MediaItem> createMediaItemsFromIntent(Intent intent) {
    List<MediaItem> mediaItems = new ArrayList<>();
    // A missing count defaults to 0, which yields an empty list.
    int count = intent.getIntExtra(ITEM_COUNT_EXTRA, 0);
    for (int i = 0; i < count; i++) {
      String suffix = "_" + i;
      String uri = intent.getStringExtra(URI_EXTRA + suffix);
      // An index with no URI is skipped rather than producing an item without a URI.
      if (uri == null) {
        continue;
      }
      MediaItem.Builder builder =
          new MediaItem.Builder()
              .setUri(Uri.parse(uri))
              .setMimeType(intent.getStringExtra(MIME_TYPE_EXTRA + suffix));
      String title = intent.getStringExtra(TITLE_EXTRA + suffix);
      if (title != null) {
        builder.setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
      }
      String drmScheme = intent.getStringExtra(DRM_SCHEME_EXTRA + suffix);
      String drmLicenseUri = intent.getStringExtra(DRM_LICENSE_URI_EXTRA + suffix);
      // A DRM configuration is built when either extra is present. A license URI without a scheme
      // falls back to Widevine.
      if (drmScheme != null || drmLicenseUri != null) {
        // UUID.fromString throws IllegalArgumentException when the stored scheme string is
        // malformed.
        UUID scheme = drmScheme != null ? UUID.fromString(drmScheme) : C.WIDEVINE_UUID;
        builder.setDrmConfiguration(
            new MediaItem.DrmConfiguration.Builder(scheme).setLicenseUri(drmLicenseUri).build());
      }
      mediaItems.add(builder.build());
    }
    return mediaItems;
  }
}
