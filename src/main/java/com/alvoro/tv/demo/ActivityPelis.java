/*
 * Shows a grouped, expandable list of movies read from a JSON playlist and opens the tapped entry
 * in PlayerActivity2. Each entry's stream URI and DRM licence URI are decrypted with AES/CBC. On
 * creation the activity exits if the VPN or sniffer checks report true. It then runs two repeating
 * main-thread handler loops, one asking the server whether this device is still registered and one
 * asking about the subscription. Either loop can log the user out by setting isLogged to "0" and
 * clearing "preferenciasUser". The playlist source comes from an Intent extra cached in
 * preferences, or else from asset files ending in ".exolist.json". SampleListLoader parses it off
 * the main thread and hands the groups to SampleAdapter through showPlaylistGroups.
 */
package com.alvoro.tv.demo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.JsonReader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableList;

import com.bumptech.glide.Glide;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.RenderersFactory;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;

import androidx.media3.common.util.Log;

public class ActivityPelis extends AppCompatActivity
        implements DownloadTracker.Listener, ExpandableListView.OnChildClickListener {

    /**
     * Request code for the POST_NOTIFICATIONS request; onRequestPermissionsResult sends any other
     * request code to the storage permission handler.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS_PERMISSION = 100;

    // IV and key for the encrypted playlist entries, read from resources.
    private static String aesIv;
    /**
     * Static, so every instance shares one value; onCreate assigns both before
     * startPlaylistLoading, and the loader's decrypt reads aesIv directly and receives aesKey as a
     * parameter, so loading before they are set would fail every decryption.
     */
    private static String aesKey;

    private SampleAdapter adapter;
    private ExpandableListView playlistView;

    /**
     * First MediaItem of a selection, held while the notification permission dialog is open;
     * handleNotificationPermissionResult plays it and then sets it back to null.
     */
    private MediaItem pendingPlaylist;
    /**
     * Either a single element holding the JsonTmpMovies value, used as one URI, or the sorted list
     * of asset playlist URIs; startPlaylistLoading requires it to be non-null.
     */
    private String[] sampleUris;

    /**
     * Value of the JsonTmpMovies extra, or the copy cached in "preferenciasApp" when the Intent
     * lacks it.
     */
    String jsonTmpMovies;

    /**
     * Null until onCreateOptionsMenu runs; isMenuItemChecked treats null as unchecked, so playback
     * before the menu exists prefers no extension decoders.
     */
    private MenuItem menuItem;
    /**
     * Taken from DemoUtil.useExtensionRenderers in onCreate and applied when the options menu is
     * built.
     */
    private boolean menuItemVisible;

    private DownloadTracker downloadTracker;

    /**
     * Set after the first denial, so later selections neither ask again nor repeat the toast.
     */
    private boolean notificationsDenied;

    private ImageButton logoutButton;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread; onDestroy empties it.
     */
    private final Handler handler = new Handler();

    /**
     * Device-registration loop: posted once in onCreate, it reruns itself every 180000 ms (3
     * minutes). handleDeviceStatus and handleUnregisteredDevice remove it by this reference when
     * they log the user out.
     */
    private final Runnable periodicCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkDevice();

            // Rescheduling right after checkDevice is cheap because checkDevice only starts a
            // thread and returns; the network result arrives later through runOnUiThread.
            handler.postDelayed(this, 180000);
        }
    };

    /**
     * Logout confirmation using a custom layout: button2 confirms and logs out, button1 only
     * dismisses.
     */
    private void showLogoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.f_linear_layout2, null);
        builder.setView(dialogView);


        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape and colours show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        Button button2 = dialogView.findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                SharedPreferences prefs = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
                // Email must be read here, before the clear below wipes "preferenciasUser"; both
                // server notifications depend on it.
                String email = prefs.getString("Email", "");



                String urlMenos = "http://service.example/menos1dispo.php?usuario=" + encodeParam(email);
                // Fire-and-forget call with the user's email; the reply is ignored.
                sendDeviceRequest(urlMenos);


                String id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Second notification identifies this device by ANDROID_ID along with the email;
                // both values are URL-encoded.
                String off_dispo = "http://service.example/offdispo.php?usuario=" + encodeParam(email) + "&android=" + encodeParam(id);
                sendDeviceRequest(off_dispo);


                android.content.SharedPreferences via1 = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
                android.content.SharedPreferences.Editor escribi = via1.edit();
                escribi.putString("isLogged", "0");
                // commit writes synchronously, so isLogged is already "0" on disk when Login
                // starts below.
                escribi.commit();

                // Clears every key in "preferenciasUser", Email, Plan and Vence included.
                getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove("preferenciasUser");

                Intent intent = new Intent(getApplicationContext(), Login.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_fwd, R.anim.leave_fwd);
                // Closes this screen so Back from Login does not return to the movie list.
                finish();
            }
        });

        dialog.show();


        Button button1 = dialogView.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Subscription loop: the first check runs 5000 ms after onCreate, then every 180000 ms. The
     * runnable is anonymous, so removeCallbacks(periodicCheckRunnable) leaves it running; only
     * removeCallbacksAndMessages(null) in onDestroy stops it.
     */
    private void schedulePeriodicCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSubscriptionDate();
                handler.postDelayed(this, 180000);
            }
        }, 5000);
    }



    /**
     * GET request whose body Volley parses as JSON. Both listeners are empty, so success, network
     * errors and non-JSON bodies are all discarded. Each call creates a new request queue.
     */
    private void sendDeviceRequest(String url) {
        final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        Volley.newRequestQueue(this).add(req);
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs out a device the server does not know. Unlike the logout dialog it uses apply, sends
     * only the menos1dispo notification, stops the registration loop and ends every activity in
     * the task with finishAffinity.
     */
    private void handleUnregisteredDevice() {
        android.content.SharedPreferences via1 = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
        android.content.SharedPreferences.Editor escribi = via1.edit();
        escribi.putString("isLogged", "0");
        escribi.apply();

        SharedPreferences prefs2 = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
        // Read before the clear below, which would otherwise leave the request with an empty
        // email.
        String email = prefs2.getString("Email", "");
        String urlMenos = "http://service.example/menos1dispo.php?usuario=" + encodeParam(email);
        sendDeviceRequest(urlMenos);

        getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();

        Intent intent = new Intent(getApplicationContext(), Login.class);
        Toast.makeText(ActivityPelis.this, "Dispositivo no registrado en la base de datos.", Toast.LENGTH_SHORT).show();
        handler.removeCallbacks(periodicCheckRunnable);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_fwd, R.anim.leave_fwd);
        finishAffinity();
    }

    /**
     * Calls fecha.php on a background thread and reacts on the UI thread. When the first response
     * line parses to 0 and isLogged is "1", it shows a non-cancellable dialog, notifies the server
     * and logs out locally. If the request fails, responseParts stays empty and get(0) throws; a
     * non-numeric line throws NumberFormatException. Both are caught and printed, so nothing else
     * happens.
     */
    private void checkSubscriptionDate() {
        SharedPreferences preferencias = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
        String email = preferencias.getString("Email", "");
        String Plan = preferencias.getString("Plan", "");
        String Vence = preferencias.getString("Vence", "");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> responseParts = new ArrayList<>();
                try {
                    URL url = new URL("http://service.example/fecha.php?us=" + encodeParam(email));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Only the connect phase is limited, to 3000 ms; failures land in the empty
                    // catch and leave responseParts empty.
                    connection.setConnectTimeout(3000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseParts.add(line);
                    }
                    reader.close();
                } catch (Exception e) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first line counts: a body of "0" starts the logout path,
                            // while "1" or any other number does nothing.
                            int e_num = Integer.parseInt(responseParts.get(0));
                            if (e_num == 0) {
                                android.content.SharedPreferences via = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
                                via.edit();
                                // isLogged is stored as the text "1" or "0"; the logout only runs
                                // for a session still marked as logged in, which avoids repeating
                                // it once isLogged is "0".
                                int isLog = Integer.parseInt(via.getString("isLogged", "0"));
                                if (isLog == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPelis.this);
                                    View dialogView = getLayoutInflater().inflate(R.layout.fragment_error_dialog, null);
                                    builder.setView(dialogView);

                                    final AlertDialog dialog = builder.create();
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    TextView errorLabel = dialogView.findViewById(R.id.error_label);
                                    errorLabel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();

                                            Intent intent = new Intent(getApplicationContext(), Login.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    dialog.show();
                                    // Set after show so Back and outside taps cannot close it; the
                                    // only way out is tapping error_label, which opens Login.
                                    dialog.setCancelable(false);

                                    // The logout work runs as soon as the dialog appears, not when
                                    // it is tapped, so the preferences are already cleared while
                                    // the dialog is still on screen.
                                    SharedPreferences prefs = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
                                    String email = prefs.getString("Email", "");
                                    String urlMenos = "http://service.example/menos1dispo.php?usuario=" + encodeParam(email);
                                    sendDeviceRequest(urlMenos);

                                    String id = Settings.Secure.getString(getContentResolver(),
                                            Settings.Secure.ANDROID_ID);
                                    String off_dispo = "http://service.example/offdispo.php?usuario=" + encodeParam(email) + "&android=" + encodeParam(id);
                                    sendDeviceRequest(off_dispo);

                                    android.content.SharedPreferences via1 = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
                                    android.content.SharedPreferences.Editor escribi = via1.edit();
                                    escribi.putString("isLogged", "0");
                                    // Synchronous write, as in the logout dialog, so Login reads
                                    // "0" when the label is tapped.
                                    escribi.commit();

                                    getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();
                                    getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove("preferenciasUser");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Reads email and ANDROID_ID on the calling thread and moves only the network request to a new
     * thread.
     */
    private void checkDevice() {
        SharedPreferences prefs = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
        String email = prefs.getString("Email", "");
        String id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        new Thread(() -> fetchDeviceStatus(email, id)).start();

    }

    /**
     * Runs on the UI thread with the trimmed server reply. "0" logs out without notifying the
     * server. Any other value except "1", an empty body included, goes to
     * handleUnregisteredDevice. Network failures never reach this method, because
     * fetchDeviceStatus posts nothing when it throws.
     */
    private void handleDeviceStatus(String status) {
        try {
            // "1": the device is still registered.
            if (!"1".equals(status)) {
                if ("0".equals(status)) {
                    // apply is asynchronous; finishAffinity below does not wait for the write.
                    SharedPreferences.Editor editor = getSharedPreferences("preferenciasLogin", MODE_PRIVATE).edit();
                    editor.putString("isLogged", "0");
                    editor.apply();
                    getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();
                    Intent intent = new Intent(getApplicationContext(), Login.class);
                    Toast.makeText(this, "Dispositivos expulsados...", Toast.LENGTH_SHORT).show();
                    handler.removeCallbacks(periodicCheckRunnable);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_fwd, R.anim.leave_fwd);
                    finishAffinity();
                } else {
                    // Any other answer, "No existe" included, means the device is unknown.
                    handleUnregisteredDevice();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins all response lines with no separator and trims, so a body of " 1\n" becomes "1". Any
     * exception is printed and nothing is posted. finally disconnects in every case.
     */
    private void fetchDeviceStatus(String email, String androidId) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://service.example/check_dispo.php?us=" + encodeParam(email) + "&android_id=" + encodeParam(androidId));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            final String status = response.toString().trim();
            runOnUiThread(() -> handleDeviceStatus(status));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }



    private int getPlaylistErrorResId(PlaylistHolder playlistHolder) {
        if (playlistHolder.items.size() > 1) {
            return R.string.unsupported_ads_in_concatenation;
        }
        MediaItem.LocalConfiguration localConfiguration =
                Assertions.checkNotNull(playlistHolder.items.get(0).localConfiguration);
        if (localConfiguration.adsConfiguration != null) {
            return R.string.unsupported_ads_with_playlists;
        }

        String scheme = localConfiguration.uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return R.string.unsupported_non_local_playlist;
        }
        return 0;
    }

    private void handleStoragePermissionResult(int[] grantResults) {
        // An empty result means the request was interrupted; loading is neither retried nor
        // abandoned.
        if (grantResults.length == 0) {

            return;
        } if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Granted: restart loading, which this time passes the permission check and runs the
            // loader.
            startPlaylistLoading();
        } else  {
            Toast.makeText(getApplicationContext(), R.string.sample_list_load_error, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    /**
     * Playback of the pending item goes ahead whether or not notifications are granted; a denial
     * only shows a toast once and sets notificationsDenied.
     */
    private void handleNotificationPermissionResult(int[] grantResults) {
        if (notificationsDenied || (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // Already denied once, or granted now.
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_post_notifications, Toast.LENGTH_LONG)
                    .show();
            notificationsDenied = true;
        }
      
        // Cleared after use so a later permission result cannot replay the same item.
        if (pendingPlaylist != null) {
            startPlayback(pendingPlaylist);
            pendingPlaylist = null;
        }
    }

    /**
     * Chooses the playlist source. An Intent extra wins and is cached in "preferenciasApp", so a
     * later launch without the extra reuses it. With no extra and no cache, it falls back to every
     * root asset whose name ends in ".exolist.json".
     */
    private void loadSampleList() {

        SharedPreferences prefs = getSharedPreferences("preferenciasApp", MODE_PRIVATE);


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null && extras.getString("JsonTmpMovies") != null) {
            jsonTmpMovies = extras.getString("JsonTmpMovies");
            prefs.edit().putString("JsonTmpMovies", jsonTmpMovies).apply();
        } else {

            jsonTmpMovies = prefs.getString("JsonTmpMovies", null);
        }


        if (jsonTmpMovies != null) {
            sampleUris = new String[]{jsonTmpMovies};
        } else {
            ArrayList<String> result = new ArrayList<>();
            AssetManager assetManager = getAssets();
            try {
                // Lists the root of the assets folder. An IOException shows a dialog and leaves
                // result empty, so the loader gets no URIs and the list stays empty.
                for (String asset : assetManager.list("")) {
                    if (asset.endsWith(".exolist.json")) {
                        result.add("asset:///" + asset);
                    }
                }
            } catch (IOException e) {

                new AlertDialog.Builder(this).setTitle( "STREAM BOX" ).setMessage( "Ninguna Lista de reproduccion presente" ).show();
            }
            sampleUris = new String[result.size()];
            result.toArray(sampleUris);

            Arrays.sort(sampleUris);
        }

        Toast.makeText(this, "Lista de peliculas iniciada.", Toast.LENGTH_SHORT).show();
    }



    // Internal methods.

    private static boolean isMenuItemChecked(
        MenuItem menuItem) {
      return menuItem != null && menuItem.isChecked();
    }

    /**
     * One selectable row: a title, an icon URL and at least one MediaItem. uri and drmLicenseUri
     * keep the decrypted values the entry was built from.
     */
    private static final class PlaylistHolder {

        public final String title;
        public final String iconUrl;
        public final List<MediaItem> items;
        public Uri uri;
        public String drmLicenseUri;

        private PlaylistHolder(
                String title,
                String iconUrl,
                List<MediaItem> items,
                Uri uri,
                String drmLicenseUri
        ) {
            // Rejects an empty list, which lets callers use items.get(0) without checking.
            Assertions.checkArgument(!items.isEmpty());
            this.title = title;
            this.iconUrl = iconUrl;
            // Copies before wrapping, so later changes to the caller's list do not reach this
            // holder.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.uri = uri;
            this.drmLicenseUri = drmLicenseUri;
        }
    }

    /**
     * A named section of the list; readGroup appends to holders, and groups with the same name
     * share one instance.
     */
    private static final class PlaylistGroup {

        public final String name;
        public final List<PlaylistHolder> holders;

        public PlaylistGroup(String name) {
            this.name = name;
            this.holders = new ArrayList<>();
        }
    }

    /**
     * Parses each URI on a worker thread into groups, then delivers them on the UI thread. A
     * failure in one URI sets hadError but does not stop the others, and groups with the same name
     * merge across all files.
     */
    private final class SampleListLoader extends AsyncTask<String, Void, List<PlaylistGroup>> {
        private boolean hadError;

        /**
         * AES/CBC with PKCS7 padding over Base64 text; the UTF-8 bytes of the key must be 16, 24
         * or 32 long and those of aesIv 16. Any failure is printed and gives an empty string, so a
         * bad entry still parses, with an empty URI, instead of aborting the file.
         */
        private String decrypt(String encrypted, String key) {
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(aesIv.getBytes("UTF-8"));
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                byte[] decryptedBytes = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
                return new String(decryptedBytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        @Override
        protected List<PlaylistGroup> doInBackground(String... uris) {
            List<PlaylistGroup> result = new ArrayList<>();


            Context context = getApplicationContext();
            for (String uri : uris) {
                // A new data source for each URI; finally closes it quietly whether the parse
                // succeeds or throws.
                DataSource dataSource = DemoUtil.getDataSourceFactory(context, uri).createDataSource();
                DataSpec dataSpec = new DataSpec(Uri.parse(uri));
                DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, dataSpec);
                try {
                    // A parse error stops the rest of this file; groups already added to result
                    // from it stay in the list.
                    readGroups(new JsonReader(new InputStreamReader(dataSourceInputStream, "UTF-8")), result, aesKey);
                } catch (Exception e) {
                    Log.e("ActivityPelis", "Error loading sample list: " + uri, e);
                    hadError = true;
                } finally {
                    DataSourceUtil.closeQuietly(dataSource);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<PlaylistGroup> result) {
            showPlaylistGroups(result, hadError);
        }

        /**
         * The document must be a JSON array of group objects.
         */
        private void readGroups(JsonReader reader, List<PlaylistGroup> groups, String key) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                readGroup(reader, groups, key);
            }
            reader.endArray();
        }

        /**
         * Accepts only the keys name, samples and _comment; any other key throws, which aborts the
         * file. A group with no name key gets the empty name.
         */
        private void readGroup(JsonReader reader, List<PlaylistGroup> groups, String key)
                throws IOException {
            String groupName = "";
            ArrayList<PlaylistHolder> holders = new ArrayList<>();

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "name":
                        groupName = reader.nextString();
                        break;
                    case "samples":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            holders.add(readSample(reader, false, key));
                        }
                        reader.endArray();
                        break;
                    case "_comment":
                        reader.nextString(); // Ignore.
                        break;
                    default:
                        throw new IOException("Unsupported name: " + name, null);
                }
            }
            reader.endObject();

            // Groups are merged only after the whole object is read, so the name can appear before
            // or after samples.
            PlaylistGroup group = findOrCreateGroup(groupName, groups);
            group.holders.addAll(holders);
        }

        /**
         * Linear search with a null-safe comparison; a new group goes at the end, so groups keep
         * the order in which each name first appears.
         */
        private PlaylistGroup findOrCreateGroup(String groupName, List<PlaylistGroup> groups) {
            for (int i = 0; i < groups.size(); i++) {
                if (Util.areEqual(groupName, groups.get(i).name)) {
                    return groups.get(i);
                }
            }
            PlaylistGroup group = new PlaylistGroup(groupName);
            groups.add(group);
            return group;
        }

        /**
         * Builds one holder from a sample object. Only uri and the DRM licence URI are decrypted;
         * every other value is used as written. Any unknown key throws. An entry with a playlist
         * array becomes one holder whose items are the items of its children, read with
         * insidePlaylist set to true.
         */
        public PlaylistHolder readSample(JsonReader reader, boolean insidePlaylist, String key)
                throws IOException {
            ImmutableMap<String, String> drmSessionProperties = ImmutableMap.of();
            MediaItem.ClippingConfiguration.Builder clippingConfiguration = new MediaItem.ClippingConfiguration.Builder();
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            ArrayList<PlaylistHolder> sampleHolders = null;

            reader.beginObject();
            UUID drmSchemeUuid = null;
            Uri subtitleUri = null;
            String subtitleMimeType = null;
            String drmLicenseUri = null;
            String subtitleLanguage = null;
            Uri uri = null;
            String title = null;
            String iconUrl = null;

            boolean drmMultiSession = false;
            boolean drmForceDefaultLicenseUrl = false;
            boolean drmSessionForClearContent = false;

            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "uri":
                        // The encrypted text is decrypted before parsing; a failed decryption
                        // yields an empty URI.
                        uri = Uri.parse(decrypt(reader.nextString(), key));
                        break;
                    case "drm_scheme":
                        drmSchemeUuid = Util.getDrmUuid(reader.nextString());
                        break;
                    case "drm_license_uri":
                    case "drm_license_url":
                        drmLicenseUri = decrypt(reader.nextString(), key);
                        break;
                    case "drm_key_request_properties":
                        Map<String, String> requestProperties = new HashMap<>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            requestProperties.put(reader.nextName(), reader.nextString());
                        }
                        reader.endObject();
                        // Later copies of this key replace earlier ones; headers are used only
                        // when drm_scheme is also present.
                        drmSessionProperties = ImmutableMap.copyOf(requestProperties);
                        break;
                    case "drm_multi_session":
                        drmMultiSession = reader.nextBoolean();
                        break;
                    case "drm_force_default_license_uri":
                        drmForceDefaultLicenseUrl = reader.nextBoolean();
                        break;
                    case "drm_session_for_clear_content":
                        drmSessionForClearContent = reader.nextBoolean();
                        break;
                    case "subtitle_language":
                        subtitleLanguage = reader.nextString();
                        break;
                    case "playlist":
                        if (!insidePlaylist) {
                            sampleHolders = new ArrayList<>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                sampleHolders.add(readSample(reader, true, key));
                            }
                            reader.endArray();
                        }
                        break;
                    case "name":
                        title = reader.nextString();
                        break;
                    case "subtitle_uri":
                        subtitleUri = Uri.parse(reader.nextString());
                        break;
                    case "subtitle_mime_type":
                        subtitleMimeType = reader.nextString();
                        break;
                    case "ico":
                        iconUrl = reader.nextString();
                        break;
                    default:
                        throw new IOException("Unsupported attribute name: " + name);
                }
            }
            reader.endObject();

            // Playlist entry: for example, two children with one item each give a holder with two
            // items, which getPlaylistErrorResId rejects when the download button is tapped.
            if (sampleHolders != null) {
                List<MediaItem> items = new ArrayList<>();
                for (PlaylistHolder holder : sampleHolders) {
                    items.addAll(holder.items);
                }
                return new PlaylistHolder(title, iconUrl, items, uri, drmLicenseUri);
            }

            // The MIME type is inferred from the URI, so a ".m3u8" path becomes HLS; a type with
            // no adaptive MIME gives null and leaves detection to the player.
            String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri));
            mediaItemBuilder
                    .setUri(uri)
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build())
                    .setMimeType(mimeType);

            // The DRM licence, header and session flags only apply when drm_scheme was given;
            // otherwise they are read but dropped.
            if (drmSchemeUuid != null) {
                mediaItemBuilder.setDrmConfiguration(
                        new MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                                .setLicenseUri(drmLicenseUri)
                                .setLicenseRequestHeaders(drmSessionProperties)
                                .setForceSessionsForAudioAndVideoTracks(drmSessionForClearContent)
                                .setMultiSession(drmMultiSession)
                                .setForceDefaultLicenseUri(drmForceDefaultLicenseUrl)
                                .build());
            }

            // Subtitle MIME type and language only apply when subtitle_uri is present.
            if (subtitleUri != null) {
                mediaItemBuilder.setSubtitleConfigurations(
                        ImmutableList.of(
                                new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                                        .setMimeType(subtitleMimeType)
                                        .setLanguage(subtitleLanguage)
                                        .build()));
            }
            // The clipping builder is never changed, so the item plays in full.
            MediaItem mediaItem = mediaItemBuilder
                    .setClippingConfiguration(clippingConfiguration.build())
                    .build();

            return new PlaylistHolder(title, iconUrl, Collections.singletonList(mediaItem), uri, drmLicenseUri);
        }
    }

    /**
     * Feeds the ExpandableListView from a list of groups. Ids are positions and hasStableIds is
     * false, because setGroups can replace the whole list. The adapter also listens for download
     * button taps.
     */
    private final class SampleAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

        private List<PlaylistGroup> groups;

        public SampleAdapter() {
            // Starts empty so the list can be drawn before the loader finishes.
            groups = Collections.emptyList();
        }
        @Override
        public int getGroupCount() {
            return groups.size();
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroup(groupPosition).holders.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public PlaylistGroup getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public PlaylistHolder getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).holders.get(childPosition);
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public View getGroupView(
                int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view; the cast below requires
            // playlist_group's root view to be a TextView.
            if (convertView == null) {
                convertView =
                        getLayoutInflater()
                                .inflate(
                                        R.layout.playlist_group,
                                        parent,
                                        false);
            }
            ((TextView) convertView).setText(getGroup(groupPosition).name);
            return convertView;
        }
        @Override
        public View getChildView(
                int groupPosition,
                int childPosition,
                boolean isLastChild,
                View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView =
                        getLayoutInflater()
                                .inflate(
                                        R.layout.listitem_movie_adapter,
                                        parent,
                                        false);

            }
            bindChild(convertView, getChild(groupPosition, childPosition));
            return convertView;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        /**
         * Taps on a row's download button arrive here; bindChild set the tag to that row's holder.
         */
        @Override
        public void onClick(View v) {
            onPlaylistSelected((PlaylistHolder) v.getTag());
        }

        /**
         * Keeps the given list reference without copying and redraws.
         */
        public void setGroups(List<PlaylistGroup> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }

        /**
         * Tags both the row and its download button with the holder: onChildClick reads the row
         * tag, onClick reads the button tag. Rebinding on each getChildView keeps recycled views
         * pointing at the right entry.
         */
        private void bindChild(View view, PlaylistHolder playlistHolder) {
            view.setTag(playlistHolder);
            View downloadButton = view.findViewById(R.id.download_button);
            downloadButton.setTag(playlistHolder);
            downloadButton.setOnClickListener(this);
            TextView title = view.findViewById(R.id.movie_name);
            title.setText(playlistHolder.title);


            ImageView imageView = view.findViewById(R.id.image_view);


            // Shows logo_movie while loading, and also when iconUrl is null or fails; ALL caches
            // both the original and the resized image on disk.
            Glide
                    .with(view.getContext())
                    .load(playlistHolder.iconUrl)
                    .placeholder(R.drawable.logo_movie)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
            // Clips the poster to its view's outline, e.g. a rounded background shape.
            imageView.setClipToOutline(true);
        }
    }


    /**
     * Fetches the expiry text on a worker thread and shows it in the given view. A failed request
     * returns "", which JSONObject rejects, so the view shows "Error sin internet.". A reply with
     * fecha_vencimiento shows that date; one with only mensaje, e.g. {"mensaje":"x"}, shows x.
     */
    private class FetchVencimientoTask extends AsyncTask<Void, Void, String> {

        private TextView vencimientoTextView;

        public FetchVencimientoTask(TextView textView) {
            this.vencimientoTextView = textView;
        }

        @Override
        protected String doInBackground(Void... voids) {
            SharedPreferences prefs = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
            String result = "";
            String email = prefs.getString("Email", "");

            try {
                URL url = new URL("http://service.example/muestravencimiento.php?us=" + encodeParam(email));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject json = new JSONObject(result);
                if (json.has("fecha_vencimiento")) {
                    String fechaVencimiento = json.getString("fecha_vencimiento");
                    vencimientoTextView.setText(fechaVencimiento);
                } else if (json.has("mensaje")) {
                    String mensaje = json.getString("mensaje");
                    vencimientoTextView.setText(mensaje);
                } else {
                    vencimientoTextView.setText("Error en la respuesta");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                vencimientoTextView.setText("Error sin internet.");
            }
        }
    }

    /**
     * The order of steps matters: the checks exit before any UI exists, the IV and key are set
     * before loading, and loadSampleList runs before startPlaylistLoading because the latter
     * requires sampleUris.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (IsVpnActiveKt.isVpnActive(this)) {
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_SHORT).show();
            finish();
            // System.exit ends the process, so nothing after this runs when a check reports true.
            System.exit(0);

        }


        if (IsVpnActiveKt.isSnifferDetected(this)) {
            Toast.makeText(this, "Sniffer detectado cerrando app.", Toast.LENGTH_LONG).show();
            finish();
            System.exit(0);

        }

        // Posted rather than called, so the first registration check runs after onCreate returns;
        // onStart also calls checkDevice directly.
        handler.post(periodicCheckRunnable);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.fondo_base));
        setContentView(R.layout.fragment_sample_chooser);
        adapter = new SampleAdapter();
        playlistView = findViewById(R.id.sample_list);
        playlistView.setAdapter(adapter);
        playlistView.setOnChildClickListener(this);

        schedulePeriodicCheck();


        // Read from string resources into the static fields that decrypt uses.
        aesIv = getString(R.string.password_recovery);
        aesKey = getString(R.string.app_categories);
        logoutButton = findViewById(R.id.f_linear_layout2);


        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });


        // Each navigation button opens its screen and finishes this one; the movies button starts
        // a new instance of this same activity.
        Button vod = findViewById(R.id.vod);
        vod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        SampleChooserActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_fwd, R.anim.leave_fwd);
                finish();
            }
        });


        Button movies = findViewById(R.id.movies);
        movies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), ActivityPelis.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_fwd, R.anim.leave_fwd);
                finish();
            }
        });


        Button series = findViewById(R.id.series);
        series.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), ActivitySeries.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_fwd, R.anim.leave_fwd);
                finish();
            }
        });

        // Must precede startPlaylistLoading, whose checkNotNull fails if sampleUris was never set.
        loadSampleList();

        menuItemVisible = DemoUtil.useExtensionRenderers();
        // Needed before onStart, which registers this activity as a listener on it.
        downloadTracker = DemoUtil.getDownloadTracker(this);
        startPlaylistLoading();


        TextView vencimientoTextView = findViewById(R.id.vencimientoTextView);
        FetchVencimientoTask task = new FetchVencimientoTask(vencimientoTextView);
        // Runs once per onCreate; the expiry text is not refreshed by the periodic loops.
        task.execute();
    }

    /**
     * If any URI needs the storage permission, this stops after the request is made;
     * handleStoragePermissionResult calls it again once the permission is granted.
     */
    private void startPlaylistLoading() {
        String[] uris = Assertions.checkNotNull(sampleUris);
        for (String uri : uris) {
            if (Util.maybeRequestReadExternalStoragePermission(this, Uri.parse(uri))) {
                return;
            }
        }

        new SampleListLoader().execute(uris);
    }

    /**
     * Restores the last tapped row saved by onChildClick, but only when both saved positions still
     * fit the new data. For example, a saved group 2 with only 2 groups loaded (positions 0 and 1)
     * is skipped.
     */
    private void showPlaylistGroups(List<PlaylistGroup> groups, boolean hadError) {
        if (hadError) {
            Toast.makeText(getApplicationContext(), R.string.sample_list_load_error, Toast.LENGTH_LONG)
                    .show();
        }
        adapter.setGroups(groups);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int groupPosition = preferences.getInt("sample_chooser_group_position2", -1);
        int childPosition = preferences.getInt("sample_chooser_child_position2", -1);
        if (groupPosition != -1 && childPosition != -1 && groupPosition < groups.size() && childPosition < groups.get(groupPosition).holders.size()) {
            playlistView.expandGroup(groupPosition);
            playlistView.setSelectedChild(groupPosition, childPosition, true);
        }
    }

    /**
     * Handles download button taps. Only the first item is used. On API 33 and above, a missing
     * notification permission defers it through pendingPlaylist until the permission result
     * arrives.
     */
    private void onPlaylistSelected(PlaylistHolder holder) {
        int errorStringId = getPlaylistErrorResId(holder);
        if (errorStringId != 0) {
            Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_LONG).show();
        } else {
            if (!notificationsDenied&& Util.SDK_INT >= 33 && checkSelfPermission(Api33.getPostNotificationsPermission()) != PackageManager.PERMISSION_GRANTED) {


                pendingPlaylist = holder.items.get(0);
                this.requestPermissions(new String[] {Api33.getPostNotificationsPermission()}, REQUEST_CODE_POST_NOTIFICATIONS_PERMISSION);
                return;
            }
            startPlayback(holder.items.get(0));
        }
    }

    /**
     * Hands the item to DownloadTracker.toggleDownload with a renderers factory that prefers
     * extension decoders when the menu item is checked.
     */
    private void startPlayback(MediaItem mediaItem) {
        RenderersFactory renderersFactory = DemoUtil.buildRenderersFactory(this, isMenuItemChecked(menuItem));
        downloadTracker.toggleDownload(getSupportFragmentManager(),
                mediaItem,
                renderersFactory);

    }

    // DownloadTracker.Listener implementation

    @Override
    public void onDownloadsChanged() {
        // Redraws the rows whenever DownloadTracker reports a change.
        adapter.notifyDataSetChanged();
    }

    // ExpandableListView.OnChildClickListener implementation

    @Override
    public boolean onChildClick(
            ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // Saves the tapped position under the keys that showPlaylistGroups reads to restore it.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("sample_chooser_group_position2", groupPosition);
        editor.putInt("sample_chooser_child_position2", childPosition);
        editor.apply();
        // The row tag set in bindChild; unlike the download button path, every item of the holder
        // goes to the player, with its title as "titulo".
        PlaylistHolder playlistHolder = (PlaylistHolder) view.getTag();
        Intent intent = new Intent(this, PlayerActivity2.class);
        intent.putExtra("prefer_extension_decoders", isMenuItemChecked(menuItem));
        IntentUtil.addToIntent(playlistHolder.items, intent);
        intent.putExtra("titulo", playlistHolder.title);
        startActivity(intent);
        return true;
    }


    // Activity lifecycle

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sample_chooser_menu, menu);
        menuItem = menu.findItem(R.id.prefer_extension_decoders);
        // Hidden unless extension renderers are available.
        menuItem.setVisible(menuItemVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the checked state of any selected item; the state is read through
        // isMenuItemChecked when playback starts.
        item.setChecked(!item.isChecked());
        return true;
    }

    // AppCompatActivity implementation.

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is treated as the storage permission that startPlaylistLoading
        // may have asked for.
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS_PERMISSION) {
            // If the grantResults is empty, we interpret it as notifications permission denied.
            handleNotificationPermissionResult(grantResults);
        } else {
            handleStoragePermissionResult(grantResults);
        }
    }

    /**
     * Each time the activity becomes visible it registers for download changes and runs one device
     * check and one subscription check at once, in addition to the timed loops. SkProtect is
     * attached before its checks run.
     */
    @Override
    public void onStart() {
        super.onStart();
        downloadTracker.addListener(this);
        adapter.notifyDataSetChanged();
        checkDevice();
        checkSubscriptionDate();
        SkProtect.attach(this);
        SkProtect.runChecks();
    }

    @Override
    public void onStop() {

        // Removed before super.onStop, matching the addListener in onStart, so the tracker holds
        // no reference while the activity is stopped.
        downloadTracker.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback, the anonymous subscription loop and
        // periodicCheckRunnable included, so no check runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Holds the POST_NOTIFICATIONS reference; onPlaylistSelected only calls it after checking that
     * SDK_INT is at least 33.
     */
    private static class Api33 {

        public static String getPostNotificationsPermission() {
            return Manifest.permission.POST_NOTIFICATIONS;
        }
    }
}
