/*
 * Shows a series catalogue as an expandable list and keeps the signed-in device's session checked
 * against a backend. onCreate takes the playlist source from an intent extra, from saved
 * preferences or from bundled assets. SampleListLoader then reads each source off the main thread,
 * decrypting stream and licence URLs with the static AES key and IV, and showPlaylists hands the
 * resulting groups to SampleAdapter. Tapping a row opens the player with that row's media items,
 * while the row's download button goes through the notification-permission path to
 * DownloadTracker. Two repeating handler tasks and onStart query the backend, and a revoked or
 * unknown device clears the login preferences and returns to the Login screen.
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
import android.util.JsonReader;
import android.view.LayoutInflater;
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

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;

import com.bumptech.glide.Glide;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableList;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.RenderersFactory;

public class ActivitySeries extends AppCompatActivity implements DownloadTracker.Listener, ExpandableListView.OnChildClickListener {
    /**
     * Source URI for the series list. It comes from the "JsonTmpSeries" extra or, failing that,
     * from the copy saved in the "preferenciasApp" preferences; when it is null the bundled assets
     * are used instead.
     */
    String jsonTmpSeries;
    /**
     * Static so the background SampleListLoader can read them. onCreate fills both from string
     * resources before loadPlaylists starts the loader, and decrypt depends on that order.
     */
    private static String aesIv;
    private static String aesKey;
    /**
     * Preference keys in the activity-private preferences that remember the last tapped group and
     * child. onChildClick writes the same literal strings, and showPlaylists reads them back to
     * restore the selection.
     */
    private static final String KEY_GROUP_POSITION = "sample_chooser_group_position2";
    private static final String KEY_CHILD_POSITION = "sample_chooser_child_position2";
    /**
     * Marks the notification-permission request so onRequestPermissionsResult can tell it apart
     * from the storage request made through Util, which is routed to onOtherPermissionsResult.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * every posted runnable runs on the UI thread. onDestroy clears all of its callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Runs the device-registration check and re-posts itself every 180000 ms (3 minutes). onCreate
     * posts it once immediately, and the logout paths remove it with removeCallbacks.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            verifyDeviceAsync();
            handler.postDelayed(this, 180000);
        }
    };

    private String[] playlistUris;
    private SampleAdapter adapter;
    private ExpandableListView expandableList;
    /**
     * Whether extension renderers are available. It decides if the menu item is shown, while the
     * checked state of preferExtensionItem decides what is actually used.
     */
    private boolean preferExtensionDecoders;
    private MenuItem preferExtensionItem;
    private DownloadTracker downloadTracker;
    /**
     * Set once the notification-denied toast has appeared, so later clicks neither repeat the
     * toast nor ask for the permission again.
     */
    private boolean permissionWarningShown;
    /**
     * First media item of the row whose download waited on the notification permission;
     * onNotificationPermissionResult plays it and clears it.
     */
    private MediaItem pendingPlaylist;
    private ImageButton logoutButton;

    /**
     * Builds a custom confirmation dialog with a transparent window background. Only the accept
     * button performs the logout; cancel just dismisses the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View vistaDialogo = inflater.inflate(R.layout.logout_dialog, null);
        builder.setView(vistaDialogo);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button btnAceptar = vistaDialogo.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Obtener el usuario desde preferencias guardadas
                SharedPreferences pref = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
                String usuario = pref.getString("Email", "");

                // Reducir contador de dispositivos
                String url = "http://api.service.example/menos1dispo.php?usuario=" + Uri.encode(usuario);
                requestUrl(url);

                // Marcar como desconectado
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                url = "http://api.service.example/offdispo.php?usuario=" + Uri.encode(usuario) + "&android=" + android_id;
                requestUrl(url);

                // Marcar la sesión como cerrada
                SharedPreferences preferences = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Writes "0" synchronously with commit, so the Login screen started below sees the
                // logged-out flag.
                editor.putString("isLogged", "0");
                editor.commit();

                // Limpiar todas las preferencias del usuario
                getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().remove("preferenciasUser");

                // Ir a la pantalla de login
                Intent intent = new Intent(getApplicationContext(), Login.class);
                startActivity(intent);
                overridePendingTransition(R.anim.entrada_izquierda, R.anim.salida_derecha);
                finish();
            }
        });

        dialog.show();

        Button btnCancelar = vistaDialogo.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss(); // Cerrar el diálogo
            }
        });

        dialog.show();
    }

    /**
     * Second repeating check: the first subscription-status query runs after 5000 ms and then
     * every 180000 ms. This anonymous runnable is not removed by the logout paths, which only
     * remove periodicCheck, but onDestroy clears it along with everything else.
     */
    private void scheduleSessionChecks() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkDeviceStatus();
                handler.postDelayed(this, 180000);
            }
        }, 5000);
    }

    /**
     * Sends a GET whose JSON response and error are both ignored. A new Volley request queue is
     * created on every call.
     */
    private void requestUrl(String url) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Logout used when the backend reports any status other than "1" or "0". Unlike the "0"
     * branch, it also asks the backend to lower the device count before clearing local state.
     */
    private void onDeviceNotRegistered() {
        // 1. Cerrar sesión igual que "0"
        SharedPreferences.Editor preferences = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit();
        preferences.putString("isLogged", "0");
        preferences.apply();

        // 2. Actualiza el contador de dispositivos en el backend
        SharedPreferences pref = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        String usuario = pref.getString("Email", "");
        String url = "http://api.service.example/menos1dispo.php?usuario=" + Uri.encode(usuario);
        requestUrl(url);

        // 3. Limpia preferencias
        getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().clear().apply();

        // 4. Redirige al login
        Intent intent = new Intent(getApplicationContext(), Login.class);

        // 5. Mensaje de error
        Toast.makeText(this, "Dispositivo no registrado en la base de datos.", Toast.LENGTH_SHORT).show();
        // Stops the repeating registration check before leaving, so no further check runs against
        // the cleared preferences.
        handler.removeCallbacks(periodicCheck);

        startActivity(intent);
        overridePendingTransition(R.anim.entrada_izquierda, R.anim.salida_derecha);
        // finishAffinity closes every activity in this task, so Back cannot return to content
        // screens after logout.
        finishAffinity();
    }

    /**
     * Subscription check: the first line returned by the backend is parsed as an integer on the UI
     * thread. Only the value 0, while the login flag is "1", triggers the blocking expiry dialog
     * and the logout. A failed request leaves the list empty, so get(0) throws, and a non-numeric
     * line makes parseInt throw; the catch block absorbs both, so no logout happens.
     */
    private void checkDeviceStatus() {
        SharedPreferences pref = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        String email = pref.getString("Email", "");
        String plan = pref.getString("Plan", "");
        String vencimiento = pref.getString("Vence", "");
        final ArrayList<String> arrayList = new ArrayList<String>();
        // Network I/O runs on a plain thread because it must stay off the main thread. Results
        // reach the UI only through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A 3000 ms connect timeout limits how long the thread waits for a connection.
                    // Any I/O exception is swallowed here and leaves arrayList empty.
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://api.service.example/fecha.php?us=" + Uri.encode(email)).openConnection();
                    connection.setConnectTimeout(3000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        arrayList.add(line);
                    }
                    reader.close();
                } catch (Exception e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Integer.parseInt(arrayList.get(0)) == 0) {
                                SharedPreferences preferences = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                // isLogged is stored as a string. Requiring "1" keeps the dialog
                                // from showing again once an earlier check has already written
                                // "0".
                                int isLogged = Integer.parseInt(preferences.getString("isLogged", "0"));
                                if (isLogged == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySeries.this);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View vistaDialogo = inflater.inflate(R.layout.dialog_suscripcion, null);
                                    builder.setView(vistaDialogo);
                                    final AlertDialog dialog = builder.create();
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    TextView btnAceptar = vistaDialogo.findViewById(R.id.btn_verificacion);
                                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(getApplicationContext(), Login.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    // setCancelable(false) means only the dialog's button can
                                    // close it, and that button leads to the Login screen.
                                    dialog.show();
                                    dialog.setCancelable(false);
                                    SharedPreferences pref = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
                                    String usuario = pref.getString("Email", "");
                                    String url = "http://api.service.example/menos1dispo.php?usuario=" + Uri.encode(usuario);
                                    requestUrl(url);
                                    String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    url = "http://api.service.example/offdispo.php?usuario=" + Uri.encode(usuario) + "&android=" + android_id;
                                    requestUrl(url);
                                    SharedPreferences preferencias = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor2 = preferencias.edit();
                                    editor2.putString("isLogged", "0");
                                    editor2.commit();
                                    getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().clear().apply();
                                    getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().remove("preferenciasUser");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the email and ANDROID_ID on the calling thread, then does the network request on a new
     * thread so the UI thread never blocks on it.
     */
    private void verifyDeviceAsync() {
        String email = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).getString("Email", "");
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(() -> checkDeviceRegistration(email, deviceId)).start();
    }

    /**
     * Returns a string resource id describing why a row can't be handled, or 0 when it can. A row
     * holding several media items is rejected before anything else is checked; otherwise the
     * single item's local configuration must exist, must not carry ads, and must use an http or
     * https scheme.
     */
    private int getPlaybackErrorMessage(PlaylistHolder playlistHolder) {
        if (playlistHolder.mediaItems.size() > 1) {
            return R.string.unsupported_ads_in_concatenation;
        }
        // checkNotNull throws if the first item has no local configuration, which happens when it
        // was built without a URI.
        MediaItem.LocalConfiguration localConfiguration = Assertions.checkNotNull(playlistHolder.mediaItems.get(0).localConfiguration);
        if (localConfiguration.adsConfiguration != null) {
            return R.string.unsupported_ad_in_playlist;
        }
        String scheme = localConfiguration.uri.getScheme();
        if (!("http".equals(scheme) || "https".equals(scheme))) {
            return R.string.error_cleartext_not_permitted;
        }

        return 0; // not an error
    }

    /**
     * Handles results for requests other than REQUEST_CODE, meaning the storage permission asked
     * for by loadPlaylists. When granted, loading is retried; when denied, the activity finishes
     * because the list can't be read.
     */
    private void onOtherPermissionsResult(int[] grantResults) {
        if (grantResults.length == 0) {
            // Empty results are ignored.
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPlaylists();
        } else {
            Toast.makeText(getApplicationContext(), R.string.sample_list_load_error, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    /**
     * Whatever the outcome, a pending playlist is still played; a denial only adds a one-time
     * toast. An empty grantResults array, as from a cancelled request, counts as a denial.
     */
    private void onNotificationPermissionResult(int[] grantResults) {
        if (!permissionWarningShown
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(
                            getApplicationContext(), R.string.content_not_detected_notification, Toast.LENGTH_LONG)
                    .show();
            permissionWarningShown = true;
        }
        if (pendingPlaylist != null) {
            playMediaItem(pendingPlaylist);
            pendingPlaylist = null;
        }
    }

    private void loadSampleList() {
        SharedPreferences preferencias = getSharedPreferences("preferenciasApp", Context.MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        if ((extras != null) && (extras.getString("JsonTmpSeries") != null)) {
            jsonTmpSeries = extras.getString("JsonTmpSeries");
            preferencias.edit().putString("JsonTmpSeries", jsonTmpSeries).apply();
        } else {
            jsonTmpSeries = preferencias.getString("JsonTmpSeries", null);
        }
        if (jsonTmpSeries != null) {
            // A single source URI is enough; the loader accepts any URI its data source factory
            // can open.
            playlistUris = new String[]{jsonTmpSeries};
        } else {
            ArrayList<String> uris = new ArrayList<>();
            AssetManager assetManager = getAssets();
            try {
                for (String asset : assetManager.list("")) {
                    if (asset.endsWith(".exolist.json")) {
                        uris.add("asset:///" + asset);
                    }
                }
            } catch (IOException e) {
                // If listing the assets fails, the dialog is shown and playlistUris holds only the
                // names collected so far, possibly none.
                new AlertDialog.Builder(ActivitySeries.this).setTitle("Media Player").setMessage("Ninguna Lista de reproduccion presente").show();
            }
            playlistUris = new String[uris.size()];
            uris.toArray(playlistUris);
            Arrays.sort(playlistUris);
        }
        Toast.makeText(this, "Lista de Series iniciada.", Toast.LENGTH_SHORT).show();
    }

    /**
     * preferExtensionItem stays null until the options menu is created, so the null check keeps
     * early clicks from throwing.
     */
    private static boolean isNonNullAndChecked(MenuItem menuItem) {
        return menuItem != null && menuItem.isChecked();
    }

    /**
     * Maps the trimmed backend reply to an action: "1" keeps the session, "0" logs out with the
     * expelled message, and any other text, the empty string included, goes to
     * onDeviceNotRegistered.
     */
    private void handleDeviceStatus(String status) {
        try {
            if ("1".equals(status)) {
                // ✅ Registrado correctamente, continuar normal
            } else if ("0".equals(status)) {
                // ❌ Expulsado intencionalmente
                SharedPreferences preferences = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("isLogged", "0");
                editor.apply();

                getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().clear().apply();

                Intent intent = new Intent(getApplicationContext(), Login.class);
                Toast.makeText(this, "Dispositivos expulsados...", Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(periodicCheck);

                startActivity(intent);
                overridePendingTransition(R.anim.entrada_izquierda, R.anim.salida_derecha);
                finishAffinity();
            } else {
                // ❌ Cualquier otra respuesta ("No existe" incluido): dispositivo no registrado
                onDeviceNotRegistered();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on a worker thread. All response lines are joined without separators and trimmed before
     * the status is handed to the UI thread. If the request throws, nothing is posted, so a
     * network failure never logs the user out; an empty successful body, however, becomes "" and
     * is treated as not registered.
     */
    private void checkDeviceRegistration(String email, String deviceId) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://api.service.example/check_dispo.php?us=" + Uri.encode(email) + "&android_id=" + deviceId);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            final String finalResponse = response.toString().trim();
            // handleDeviceStatus shows toasts and starts activities, so it must run on the UI
            // thread.
            runOnUiThread(() -> handleDeviceStatus(finalResponse));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // disconnect runs in finally so the connection is released on both the success and the
            // failure path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * playlistUris must already be set by loadSampleList. If any URI needs the external-storage
     * permission, Util requests it and this returns early; loading resumes from
     * onOtherPermissionsResult once the permission is granted.
     */
    private void loadPlaylists() {
        Assertions.checkNotNull(playlistUris);
        for (int i = 0; i < playlistUris.length; i++) {
            if (Util.maybeRequestReadExternalStoragePermission(this, Uri.parse(playlistUris[i]))) {
                return;
            }
        }
        new SampleListLoader().execute(playlistUris);
    }

    private void showPlaylists(List<PlaylistGroup> playlistGroups, boolean hadError) {
        if (hadError) {
            Toast.makeText(getApplicationContext(), R.string.sample_list_load_error, Toast.LENGTH_LONG)
                    .show();
        }
        // The groups are displayed even when some sources failed, so a partial list still appears
        // next to the error toast.
        adapter.setGroups(playlistGroups);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int groupPosition = preferences.getInt(KEY_GROUP_POSITION, -1);
        int childPosition = preferences.getInt(KEY_CHILD_POSITION, -1);
        // Restores the last tapped row only if it still exists. Example: with a saved group 2 and
        // child 5 but only two groups now loaded, 2 < 2 fails and nothing is expanded.
        if (groupPosition != -1 && childPosition != -1) {
            if (groupPosition < adapter.getGroupCount()
                    && childPosition < adapter.getChildrenCount(groupPosition)) {
                expandableList.expandGroup(groupPosition);
                expandableList.setSelectedChild(groupPosition, childPosition, true);
            }
        }
    }

    /**
     * Reached from a row's download button. On API 33 and above, without notification permission
     * and before the warning has been shown, the first media item is parked and the permission
     * requested; onNotificationPermissionResult later finishes the job.
     */
    private void onPlaylistClicked(PlaylistHolder holder) {
        int errorStringId = getPlaybackErrorMessage(holder);
        if (errorStringId != 0) {
            Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_LONG).show();
        } else if (!permissionWarningShown
                && Util.SDK_INT >= 33
                && checkSelfPermission(Api33.getNotificationPermission())
                != PackageManager.PERMISSION_GRANTED) {
            // Only the first media item is kept, because getPlaybackErrorMessage has already
            // rejected rows with more than one item.
            pendingPlaylist = holder.mediaItems.get(0);
            requestPermissions(new String[]{Api33.getNotificationPermission()}, REQUEST_CODE);
        } else {
            playMediaItem(holder.mediaItems.get(0));
        }
    }

    /**
     * The renderers factory follows the menu's checked state at click time. DownloadTracker
     * decides whether the call starts or removes a download.
     */
    private void playMediaItem(MediaItem mediaItem) {
        boolean preferExtensionDecoders = isNonNullAndChecked(preferExtensionItem);
        RenderersFactory renderersFactory =
                DemoUtil.buildRenderersFactory(ActivitySeries.this, preferExtensionDecoders);
        downloadTracker.toggleDownload(getSupportFragmentManager(), mediaItem, renderersFactory);
    }

    // DownloadTracker.Listener implementation

    @Override
    public void onDownloadsChanged() {
        // Download state changes only require a redraw, since each row rebinds from its holder.
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the tapped position for showPlaylists to restore, then opens PlayerActivity2 with
     * every media item of the row. The holder comes from the row tag that bindHolder set.
     */
    @Override
    public boolean onChildClick(
            ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        SharedPreferences preferencias = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("sample_chooser_group_position2", groupPosition);
        editor.putInt("sample_chooser_child_position2", childPosition);
        editor.apply();

        PlaylistHolder holder = (PlaylistHolder) view.getTag();

        Intent intent = new Intent(ActivitySeries.this, PlayerActivity2.class);
        intent.putExtra("prefer_extension_decoders",
                isNonNullAndChecked(preferExtensionItem));
        IntentUtil.addToIntent(holder.mediaItems, intent);
        intent.putExtra("titulo", holder.title);
        startActivity(intent);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When either check reports true, the toast is queued, the activity is finished and
        // System.exit(0) ends the process, so nothing below runs.
        if (IsVpnActiveKt.isVpnActive(this)) {
            // Acceso bloqueado si hay VPN
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_SHORT).show();
            finish();
            System.exit(0);
        }

        if (IsVpnActiveKt.isSnifferDetected(this)) {
            // Acceso bloqueado si se detecta un sniffer
            Toast.makeText(this, "Sniffer detectado cerrando app.", Toast.LENGTH_LONG).show();
            finish();
            System.exit(0);
        }
        // The first registration check is posted before the layout is set and runs on a later pass
        // of the main loop.
        handler.post(periodicCheck);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.backgr));
        setContentView(R.layout.activity_sample_chooser);
        adapter = new SampleAdapter();
        expandableList = findViewById(R.id.sample_list);
        expandableList.setAdapter(adapter);
        expandableList.setOnChildClickListener(this);
        scheduleSessionChecks();

        // Definir las variables estáticas desde los recursos
        aesIv = getString(R.string.aesIv);
        aesKey = getString(R.string.aesKey);

        logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        // Each navigation button starts its target and finishes this activity, so the content
        // screens replace one another instead of stacking up; the series button restarts this
        // screen.
        Button btnMain = findViewById(R.id.btnMain);
        btnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SampleChooserActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.entrada_izquierda, R.anim.salida_derecha);
                finish();
            }
        });

        Button btnPelis = findViewById(R.id.btnPelis);
        btnPelis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityPelis.class);
                startActivity(intent);
                overridePendingTransition(R.anim.entrada_izquierda, R.anim.salida_derecha);
                finish();
            }
        });

        Button btnSeries = findViewById(R.id.btnSeries);
        btnSeries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivitySeries.class);
                startActivity(intent);
                overridePendingTransition(R.anim.entrada_izquierda, R.anim.salida_derecha);
                finish();
            }
        });

        // Order matters: loadSampleList fills playlistUris, which loadPlaylists asserts is
        // non-null, and downloadTracker must exist before onStart registers the listener.
        loadSampleList();
        preferExtensionDecoders = DemoUtil.useExtensionRenderers();
        downloadTracker = DemoUtil.getDownloadTracker(/* context= */ this);

        loadPlaylists();

        // Obtener el TextView desde el layout
        TextView textView = findViewById(R.id.vencimientoTextView);

        // Crear la instancia del AsyncTask y ejecutar la tarea
        new FetchVencimientoTask(textView).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sample_chooser_menu, menu);
        preferExtensionItem = menu.findItem(R.id.prefer_extension_decoders);
        // The decoder option stays hidden unless extension renderers are present.
        preferExtensionItem.setVisible(preferExtensionDecoders);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item acts as a checkbox; its checked state is read later through
        // isNonNullAndChecked.
        item.setChecked(!item.isChecked());
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            onNotificationPermissionResult(grantResults);
        } else {
            onOtherPermissionsResult(grantResults);
        }
    }

    /**
     * Registers for download updates while visible, paired with the removal in onStop. Both
     * backend checks also run on every start, in addition to their repeating schedules.
     */
    @Override
    public void onStart() {
        super.onStart();
        downloadTracker.addListener(this);
        adapter.notifyDataSetChanged();
        verifyDeviceAsync();
        checkDeviceStatus();

        // 🔒 Activar SkProtect
        SkProtect.attach(this);
        SkProtect.runChecks();
    }

    @Override
    public void onStop() {
        downloadTracker.removeListener(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending runnable on this handler, including both repeating
        // checks, so none outlives the activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Adapter over the loaded groups. It also acts as the click listener for each row's download
     * button, which it routes to onPlaylistClicked.
     */
    private final class SampleAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

        private List<PlaylistGroup> groups;

        public SampleAdapter() {
            // Starting with an empty list makes the group and child counts zero before the loader
            // finishes.
            groups = Collections.emptyList();
        }

        public void setGroups(List<PlaylistGroup> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }

        @Override
        public PlaylistHolder getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).playlists.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions and hasStableIds returns false, so the list does not keep
            // rows apart by id across updates.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.sample_chooser_inline_item, parent,
                        false);
            }
            bindHolder(view, getChild(groupPosition, childPosition));
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroup(groupPosition).playlists.size();
        }

        @Override
        public PlaylistGroup getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.sample_chooser_inline_header, parent, false);
            }
            ((TextView) view).setText(getGroup(groupPosition).name);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onClick(View view) {
            onPlaylistClicked((PlaylistHolder) view.getTag());
        }

        /**
         * The holder is tagged on both the row and its download button, so onChildClick and
         * onClick can each recover it from the view they receive. Glide shows default_art while
         * the icon loads and caches it on disk; clipping uses the view's outline shape.
         */
        private void bindHolder(View view, PlaylistHolder holder) {
            view.setTag(holder);
            View downloadButton = view.findViewById(R.id.download_button);
            downloadButton.setTag(holder);
            downloadButton.setOnClickListener(this);
            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(holder.title);
            ImageView imageView = view.findViewById(R.id.icon);
            Glide.with(view.getContext()).load(holder.icon)
                            .placeholder(R.drawable.default_art)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
            imageView.setClipToOutline(true);
        }

    }

    /**
     * One list row. Its media items must be non-empty and are copied into an unmodifiable list, so
     * later changes to the caller's list do not affect it.
     */
    private static final class PlaylistHolder {

        public final String title;
        public final String icon;
        public final List<MediaItem> mediaItems;
        public Uri uri;
        public String drmLicenseUrl;

        private PlaylistHolder(String title, String icon, List<MediaItem> mediaItems, Uri uri, String drmLicenseUrl) {
            // Throws IllegalArgumentException for an empty list; the loader's catch turns that
            // into a load error for the whole source.
            Assertions.checkArgument(!mediaItems.isEmpty());
            this.title = title;
            this.icon = icon;
            this.mediaItems = Collections.unmodifiableList(new ArrayList<>(mediaItems));
            this.uri = uri;
            this.drmLicenseUrl = drmLicenseUrl;

        }
    }

    /**
     * A named section. Its playlists list is mutable so readGroup can append rows from several
     * JSON objects that share a name.
     */
    private static final class PlaylistGroup {

        public final String name;
        public final List<PlaylistHolder> playlists;

        public PlaylistGroup(String name) {
            this.name = name;
            playlists = new ArrayList<>();
        }

    }

    // Clase que carga las playlist.
    private final class SampleListLoader extends AsyncTask<String, Void, List<PlaylistGroup>> {

        /**
         * Written on the background thread and read in onPostExecute. It stays set if any one
         * source failed.
         */
        private boolean hadError;

        /**
         * Each source is parsed separately. An exception is logged, sets hadError and moves on to
         * the next source, but groups already appended by the failed parse stay in the result.
         */
        @Override
        protected List<PlaylistGroup> doInBackground(String... uris) {
            List<PlaylistGroup> result = new ArrayList<>();
            Context context = getApplicationContext();
            for (String uri : uris) {
                DataSource dataSource = DemoUtil.getDataSourceFactory(context, uri).createDataSource();
                DataSpec dataSpec = new DataSpec(Uri.parse(uri));
                DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, dataSpec);
                try {
                    readGroups(new JsonReader(new InputStreamReader(dataSourceInputStream, "UTF-8")), result, aesKey);
                } catch (Exception e) {
                    Log.e("ActivitySeries", "Error loading sample list: " + uri, e);
                    hadError = true;
                } finally {
                    DataSourceUtil.closeQuietly(dataSource);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<PlaylistGroup> result) {
            showPlaylists(result, hadError);
        }

        /**
         * Decodes the Base64 text and decrypts it with AES/CBC/PKCS7Padding, using the UTF-8 bytes
         * of the key and the IV strings. The key must be 16, 24 or 32 bytes and the IV 16 bytes.
         * Any failure, including bad Base64 or bad padding, returns "" rather than throwing.
         */
        private String decrypt(String encryptedBase64, String aesKey) {
            try {
                SecretKeySpec secretKey = new SecretKeySpec(aesKey.getBytes("UTF-8"), "AES");
                IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes("UTF-8"));
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, iv);
                byte[] decodedBytes = android.util.Base64.decode(encryptedBase64, android.util.Base64.DEFAULT);
                byte[] decryptedBytes = cipher.doFinal(decodedBytes);
                return new String(decryptedBytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * The top level must be a JSON array of group objects, each read by readGroup in order.
         */
        private void readGroups(JsonReader reader, List<PlaylistGroup> groups, String AES_Key) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                readGroup(reader, groups, AES_Key);
            }
            reader.endArray();
        }

        /**
         * Accepts only "name", "samples" and "_comment"; any other key throws and aborts the
         * current source. A group without "name" gets the name "".
         */
        private void readGroup(JsonReader reader, List<PlaylistGroup> groups, String AES_Key) throws IOException {
            String groupName = "";
            ArrayList<PlaylistHolder> playlistHolders = new ArrayList<>();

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
                            playlistHolders.add(readHolder(reader, false, AES_Key));
                        }
                        reader.endArray();
                        break;
                    case "_comment":
                        reader.nextString(); // ignore.
                        break;
                    default:
                        throw new IOException("Unsupported name: " + name);
                }
            }
            reader.endObject();

            // Groups are merged by name. Example: two objects named "Drama" with 3 and 2 samples
            // produce one group of 5 rows, in reading order.
            PlaylistGroup group = findOrCreateGroup(groupName, groups);
            group.playlists.addAll(playlistHolders);
        }

        /**
         * Linear search with a null-tolerant equality check; a new group is appended at the end,
         * so groups keep their first-seen order.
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
         * Parses one sample object into a holder. A "playlist" array makes a composite row whose
         * children are read with insidePlaylist set; otherwise a single MediaItem is built from
         * the collected fields. Any key not listed throws IOException.
         */
        public PlaylistHolder readHolder(JsonReader reader, boolean insidePlaylist, String AES_Key)
                throws IOException {
            String title = null;
            String icon = null;
            ArrayList<PlaylistHolder> children = null;
            Uri uri = null;
            UUID drmUuid = null;
            String drmLicenseUrl = null;
            Map<String, String> drmLicenseRequestHeaders = null;
            boolean drmMultiSession = false;
            boolean sessionForClearContent = false;
            // Defaults to an empty map so the DRM builder always receives non-null request
            // headers.
            ImmutableMap<String, String> drmSessionProperties = ImmutableMap.of();
            boolean forceDefaultLicenseUri = false;
            Uri subtitleUri = null;
            String subtitleMimeType = null;
            String subtitleLanguage = null;

            MediaItem.ClippingConfiguration.Builder clippingConfiguration =
                    new MediaItem.ClippingConfiguration.Builder();
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "name":
                        title = reader.nextString();
                        break;
                    case "ico":
                        icon = reader.nextString();
                        break;
                    case "playlist":
                        if (!insidePlaylist) {
                            children = new ArrayList<>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                children.add(readHolder(reader, /* insidePlaylist= */ true, AES_Key));
                            }
                            reader.endArray();
                        }
                        break;
                    case "drm_scheme":
                        // A DRM configuration is attached later only when this yields a non-null
                        // UUID.
                        drmUuid = Util.getDrmUuid(reader.nextString());
                        break;
                    case "drm_license_uri":
                    case "drm_license_url":
                        // Licence URLs are stored encrypted in the JSON, and a failed decrypt
                        // leaves an empty string here.
                        drmLicenseUrl = decrypt(reader.nextString(), AES_Key); // leer la URL desencriptada.
                        break;
                    case "drm_key_request_properties":
                        drmLicenseRequestHeaders = new HashMap<>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            drmLicenseRequestHeaders.put(reader.nextName(), reader.nextString());
                        }
                        reader.endObject();
                        // The headers are copied into an immutable map, so the DRM configuration
                        // gets a fixed snapshot of them.
                        drmSessionProperties = ImmutableMap.copyOf(drmLicenseRequestHeaders);
                        break;
                    case "drm_multi_session":
                        drmMultiSession = reader.nextBoolean();
                        break;
                    case "drm_session_for_clear_content":
                        sessionForClearContent = reader.nextBoolean();
                        break;
                    case "drm_force_default_license_uri":
                        forceDefaultLicenseUri = reader.nextBoolean();
                        break;
                    case "uri":
                        // The stream URI is encrypted in the JSON as well; subtitle URIs below are
                        // read as plain text.
                        uri = Uri.parse(decrypt(reader.nextString(), AES_Key)); // leer la URI desencriptada
                        break;
                    case "subtitle_uri":
                        subtitleUri = Uri.parse(reader.nextString());
                        break;
                    case "subtitle_mime_type":
                        subtitleMimeType = reader.nextString();
                        break;
                    case "subtitle_language":
                        subtitleLanguage = reader.nextString();
                        break;
                    default:
                        throw new IOException("Unsupported attribute name: " + name);
                }
            }

            reader.endObject();

            // A composite row flattens its children's items in order. Example: two children with
            // one item each give a row of 2 items, which getPlaybackErrorMessage later rejects for
            // the download path. An empty "playlist" array leaves no items and PlaylistHolder
            // throws.
            if (children != null) {
                List<MediaItem> mediaItems = new ArrayList<>();
                for (PlaylistHolder child : children) {
                    mediaItems.addAll(child.mediaItems);
                }
                return new PlaylistHolder(title, icon, mediaItems, uri, drmLicenseUrl);


            } else {
                // The MIME type is inferred from the URI, for example an ".m3u8" path maps to the
                // HLS type. A progressive URI gets no adaptive type, and the player then detects
                // the format itself.
                String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri)); // lee el tipo MIME

                // The clipping builder is never configured, so its default leaves the item
                // unclipped.
                mediaItemBuilder
                        .setUri(uri)
                        .setMediaMetadata(
                                new MediaMetadata.Builder()
                                        .setTitle(title)
                                        .build())
                        .setMimeType(mimeType)
                        .setClippingConfiguration(clippingConfiguration.build());
                if (drmUuid != null) {
                    mediaItemBuilder.setDrmConfiguration(
                            new MediaItem.DrmConfiguration.Builder(drmUuid)
                                    .setLicenseUri(drmLicenseUrl)
                                    .setLicenseRequestHeaders(drmSessionProperties)
                                    .setForceSessionsForAudioAndVideoTracks(sessionForClearContent)
                                    .setMultiSession(drmMultiSession)
                                    .setForceDefaultLicenseUri(forceDefaultLicenseUri)
                                    .build());
                }
                if (subtitleUri != null) {
                    mediaItemBuilder.setSubtitleConfigurations(
                            ImmutableList.of(
                                    new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                                            .setMimeType(subtitleMimeType)
                                            .setLanguage(subtitleLanguage)
                                            .build()));
                }
                return new PlaylistHolder(title, icon, Collections.singletonList(mediaItemBuilder.build()), uri, drmLicenseUrl);
            }
        }

    }

    /**
     * Keeps the POST_NOTIFICATIONS reference in one place; callers use it only after checking that
     * SDK_INT is at least 33.
     */
    private static class Api33 {
        public static String getNotificationPermission() {
            return Manifest.permission.POST_NOTIFICATIONS;
        }
    }

    // Clase interna para hacer la tarea asíncrona
    private class FetchVencimientoTask extends AsyncTask<Void, Void, String> {
        private TextView textView;

        public FetchVencimientoTask(TextView textView) {
            this.textView = textView;
        }

        /**
         * Runs off the main thread and returns the concatenated response body, or "" if the
         * request fails partway, in which case whatever was read so far is returned.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            SharedPreferences pref = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
            String email = pref.getString("Email", "");
            try {
                URL url = new URL("http://api.service.example/muestravencimiento.php?us=" + Uri.encode(email));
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
                JSONObject jsonResponse = new JSONObject(result);
                if (jsonResponse.has("fecha_vencimiento")) {
                    String fechaVencimiento = jsonResponse.getString("fecha_vencimiento");
                    textView.setText(fechaVencimiento);
                } else if (jsonResponse.has("mensaje")) {
                    String mensaje = jsonResponse.getString("mensaje");
                    textView.setText(mensaje);
                } else {
                    textView.setText("Error en la respuesta");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                textView.setText("Error sin internet.");
            }
        }
    }
}
