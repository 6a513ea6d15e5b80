/*
 * Shows a two-level list of channel groups read from a JSON playlist, and keeps the session under
 * periodic server checks. onCreate picks the playlist source: intent extras, a URL built from the
 * stored plan, or bundled assets. SampleListLoader then parses groups on a worker thread,
 * decrypting each entry's stream and license URIs with AES, and hands them to showPlaylists for
 * SampleAdapter. A child click saves its position and opens PlayerActivity2 with the entry's items
 * and headers, behind a PIN prompt when its prot field is "1". A main-thread Handler repeats
 * checkDevice and checkExpiration, and their replies can wipe the stored login and send the user
 * to Login.
 */
package com.alvoro.tv.demo;

import static androidx.media3.common.util.Assertions.checkArgument;
import static androidx.media3.common.util.Assertions.checkNotNull;
import static androidx.media3.common.util.Util.areEqual;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.JsonReader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;

import com.bumptech.glide.Glide;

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

/**
 * An activity for selecting from a list of media samples.
 */
public class SampleChooserActivity extends AppCompatActivity
    implements DownloadTracker.Listener, ExpandableListView.OnChildClickListener {
  /**
   * Created on the main thread, so every Runnable posted here runs on the UI thread; onDestroy
   * removes all of them at once.
   */
  private final Handler handler = new Handler();
  /**
   * Reposts itself at the end of each run, so the single post in onCreate keeps the device check
   * going every 3 minutes. It stops only when removed by handleUnregistered, handleDeviceStatus or
   * onDestroy.
   */
  private final Runnable periodicCheck = new Runnable() {
    @Override
    public void run() {
      checkDevice();
      handler.postDelayed(this, 3 * 60 * 1000); // Verifica cada 3 minutos
    }
  };

  /**
   * Assigned in onCreate; this activity is registered as its listener only between onStart and
   * onStop.
   */
  private DownloadTracker downloadTracker;
  private SampleAdapter adapter;
  private ExpandableListView playlistView;
  /**
   * Stays null until onCreateOptionsMenu runs, which is why every read goes through isItemChecked.
   */
  private MenuItem preferExtensionItem;
  /**
   * Filled by initPlaylistSource and must be non-null before loadPlaylists, which checks it with
   * checkNotNull.
   */
  private String[] playlistUris;
  private ImageButton logoutButton;

  /**
   * Holds the intent's JsonTmp extra or the URL built from the stored plan. It is null only when
   * extras exist without JsonTmp, and that case switches to bundled assets.
   */
  String jsonUrl;

  /**
   * Decides in onCreateOptionsMenu whether the extension-decoder menu item is visible.
   */
  private boolean preferExtensionEnabled;
  /**
   * Holds the item to play while the notification permission request is open;
   * handleNotificationPermission plays it and then clears it.
   */
  private MediaItem pendingMediaItem;
  /**
   * Set after the first denial, so the request is not repeated and the denial toast appears only
   * once.
   */
  private boolean permissionDenied;

  String userEmail;

  /**
   * Runs on the UI thread from the loader's onPostExecute. It replaces the adapter's groups, then
   * restores the entry last saved by onChildClick, but only if both saved positions still fit the
   * new list. For example, a saved pair (2, 5) is ignored when the list now has two groups.
   */
  private void showPlaylists(List<PlaylistGroup> playlistGroups, boolean hadError) {
    // Even with an error, the groups parsed before the failure are still shown below.
    if (hadError) {
      Toast.makeText(getApplicationContext(), R.string.sample_list_load_error, Toast.LENGTH_LONG)
          .show();
    }

    adapter.setGroups(playlistGroups);

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    int groupPosition =
        preferences.getInt("sample_chooser_group_position", /* defValue= */ -1);
    int childPosition =
        preferences.getInt("sample_chooser_child_position", /* defValue= */ -1);
    // A value of -1 is the default for both keys and means no position has been saved yet.
    if (groupPosition != -1 && childPosition != -1
        && groupPosition < playlistGroups.size()
        && childPosition < playlistGroups.get(groupPosition).holders.size()) {
      playlistView.expandGroup(groupPosition);
      playlistView.setSelectedChild(groupPosition, childPosition, true);
    }
  }

  /**
   * Reached from a row's download button. A validation result of 0 means the entry passed. On API
   * 33 and up, if the notification permission is missing and was never denied, the item is stashed
   * and the request is sent with code 100. Playback then resumes in handleNotificationPermission.
   */
  private void selectPlaylist(PlaylistHolder holder) {
    int errorStringId = validatePlaylist(holder);
    if (errorStringId != 0) {
      Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_LONG).show();
    } else {
      if (!permissionDenied && Util.SDK_INT >= 33) {
        if (checkSelfPermission(Api33.getNotificationPermission())
            != PackageManager.PERMISSION_GRANTED) {
          // Only the first item is used; validatePlaylist has already rejected holders with more
          // than one.
          pendingMediaItem = holder.items.get(0);
          requestPermissions(new String[]{Api33.getNotificationPermission()}, 100);
          return;
        }
      }
      startPlayback(holder.items.get(0));
    }
  }

  /**
   * Builds a renderers factory from the menu's current check state and hands it, with the media
   * item and fragment manager, to downloadTracker.toggleDownload.
   */
  private void startPlayback(MediaItem mediaItem) {
    RenderersFactory renderersFactory = DemoUtil.buildRenderersFactory(this, isItemChecked(preferExtensionItem));
    downloadTracker.toggleDownload(getSupportFragmentManager(),mediaItem,renderersFactory);
  }

  // Método para mostrar el diálogo personalizado
  private void showLogoutDialog() {
    // On confirm, two server requests are sent for the stored email, the second also carrying the
    // device ID. Then preferenciasLogin's isLogged becomes "0", preferenciasUser is cleared, Login
    // is opened and this activity finishes. Cancel only closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.custom_logout_dialog, null);

    builder.setView(dialogView);

    AlertDialog dialog = builder.create();

    // The window background is made transparent so only the inflated layout's own background
    // shows.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // Configuración de botones en el diálogo
    Button confirmLogoutButton = dialogView.findViewById(R.id.confirm_logout_button);
    confirmLogoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();  // Cierra el AlertDialog

        SharedPreferences sharedPreferences1 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        // The email must be read before preferenciasUser is cleared below, because both request
        // URLs are built from it.
        String usuario = sharedPreferences1.getString("Email", ""); // "" es el valor por defecto si no existe la clave.

        // Realiza la solicitud a la API con el email del usuario
        String menos1redDispo = "http://api.service.example/menos1dispo.php?usuario=" + Uri.encode(usuario);
        // Volley sends the request asynchronously, so the local logout below goes ahead without
        // waiting for the server.
        sendDeviceRequest(menos1redDispo);
        // Usar directamente Settings.Secure.ANDROID_ID para obtener el ID del dispositivo
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Crear la URL con los valores obtenidos
        String offDispo = "http://api.service.example/offdispo.php?usuario=" + Uri.encode(usuario) + "&android=" + androidId;
        sendDeviceRequest(offDispo);

        SharedPreferences.Editor editor = getSharedPreferences("preferenciasLogin", MODE_PRIVATE).edit();
        editor.putString("isLogged", "0");  // Marca la sesión como cerrada
        // commit writes synchronously, so the logged-out flag is stored before Login starts.
        editor.commit();  // Aplicar cambios

        // Limpiar las preferencias del usuario
        getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();

        getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove("preferenciasUser");

        // Redirigir al usuario a la actividad de Login
        Intent intent = new Intent(getApplicationContext(), Login.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Cerrar la actividad actual
        finish();
      }
    });

    dialog.show();

    Button cancelLogoutButton = dialogView.findViewById(R.id.cancel_logout_button);
    cancelLogoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();  // Cancelar diálogo
      }
    });

    dialog.show();
  }
  // Realizar verificación de expiración periódica
  private void scheduleDeviceCheck() {
    // The first run comes after 5 seconds; after that the anonymous Runnable reposts itself every
    // 3 minutes. It is not kept in a field, so removeCallbacks(periodicCheck) leaves it running
    // and only removeCallbacksAndMessages(null) in onDestroy stops it.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        checkExpiration();
        handler.postDelayed(this, 3 * 60 * 1000); // Cada 3 minutos
      }
    }, 5000); // Inicial de 5 segundos
  }
  // Método reutilizable para enviar solicitudes
  private void sendDeviceRequest(String url) {
    // Sends a GET with no request body. Both listeners are empty, so the caller never sees the
    // result and nothing in this activity depends on the reply.
    JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
              }
            }
    );
    // Each call builds a new request queue from this context.
    Volley.newRequestQueue(this).add(request);
  }
  /**
   * Runs on the UI thread when the device-status reply is neither "1" nor "0". The order matters:
   * the email is read and the menos1dispo request is sent before preferenciasUser is wiped, since
   * clearing first would send the request without the user.
   */
  private void handleUnregistered() {
    // Guardar el estado de login en las preferencias
    SharedPreferences sharedPreferences = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("isLogged", "0");
    editor.apply();

    // Obtener el usuario de las preferencias
    SharedPreferences prefs = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
    String usuario = prefs.getString("Email", "");

    sendDeviceRequest("http://api.service.example/menos1dispo.php?usuario=" + Uri.encode(usuario));

    // Limpiar las preferencias del usuario
    getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();

    // Redirigir al usuario a la pantalla de login
    Intent intent = new Intent(getApplicationContext(), Login.class);
    // The toast is shown here, before Login starts and the task is finished.
    Toast.makeText(SampleChooserActivity.this, "Dispositivo no registrado en la base de datos.", Toast.LENGTH_SHORT).show();
    // Stops only periodicCheck; the expiration Runnable from scheduleDeviceCheck runs until
    // onDestroy clears the handler.
    handler.removeCallbacks(periodicCheck);
    startActivity(intent);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    // finishAffinity closes this activity and the ones below it in the task, so Back cannot return
    // to the list.
    finishAffinity();
  }
  /**
   * Reads the stored email on the calling thread and fetches the account status on a new thread.
   * It then parses the first reply line as an integer back on the UI thread. Only a value of 0
   * while isLogged is "1" acts: it shows a non-cancelable blocked dialog and runs the same server
   * requests and local logout as the logout dialog.
   */
  private void checkExpiration() {
    SharedPreferences sharedPreferences1 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
    String email = sharedPreferences1.getString("Email", "");
    String plan = sharedPreferences1.getString("Plan", "");
    String vencimiento = sharedPreferences1.getString("Vence", "");
    new Thread(new Runnable() {
      @Override
      public void run() {
        final List<String> lines = new ArrayList<>();
        // Any network error is swallowed and leaves lines empty. lines.get(0) then throws below,
        // and the catch silently skips this round.
        try {
          String apiUrl = "http://api.service.example/fecha.php?us=" + Uri.encode(email);
          URL url = new URL(apiUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(3000);
          BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          String line;
          while ((line = reader.readLine()) != null) {
            lines.add(line);
          }
          reader.close();
        } catch (Exception e) {
        }
        // The parsed result touches views and dialogs, so it is handled back on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              // Only the first line counts. A reply such as "0" means inactive; text that is not a
              // number throws and is caught below.
              int isActve = Integer.parseInt(lines.get(0));
              if(isActve == 0) {
                // El usuario está desactivado, redirige a la pantalla de login
                SharedPreferences prefs = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Verifica si 'isLogged' está en 1
                int isLogged = Integer.parseInt(prefs.getString("isLogged", "0"));
                // After the first block the commit below sets isLogged to "0", so later rounds
                // skip the dialog instead of stacking new ones.
                if (isLogged == 1) { // Comprueba que el usuario esté marcado como activo
                  // Muestra el diálogo
                  AlertDialog.Builder builder = new AlertDialog.Builder(SampleChooserActivity.this);
                  LayoutInflater inflater = getLayoutInflater();
                  // Inflar el layout personalizado del diálogo
                  View dialogView = inflater.inflate(R.layout.custom_login_blocked_dialog, null);
                  builder.setView(dialogView);
                  final AlertDialog dialog = builder.create();
                  dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                  // Configurar el botón para redirigir al login
                  TextView acceptButton = dialogView.findViewById(R.id.alert_accept_button);
                  acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      dialog.dismiss();
                      Intent intent = new Intent(getApplicationContext(), Login.class);
                      startActivity(intent);
                      // Cerrar la actividad actual
                      finish();
                    }
                  });
                  dialog.show();
                  // Set after show; the dialog still cannot be dismissed by tapping outside or by
                  // Back.
                  dialog.setCancelable(false); // Para que no se cierre al hacer clic fuera del diálogo
                  SharedPreferences sharedPreferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
                  // Read before the clear a few lines down, so both request URLs still carry the
                  // user.
                  String usuario = sharedPreferences.getString("Email", "");
                  // Realiza la solicitud a la API con el email del usuario
                  String menos1redDispo = "http://api.service.example/menos1dispo.php?usuario=" + Uri.encode(usuario);
                  sendDeviceRequest(menos1redDispo);
                  // Usar directamente Settings.Secure.ANDROID_ID para obtener el ID del dispositivo
                  String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                  // Crear la URL con los valores obtenidos
                  String offDispo = "http://api.service.example/offdispo.php?usuario=" + Uri.encode(usuario) + "&android=" + androidId;
                  sendDeviceRequest(offDispo);
                  SharedPreferences.Editor editor1 = getSharedPreferences("preferenciasLogin", MODE_PRIVATE).edit();
                  editor1.putString("isLogged", "0");  // Marca la sesión como cerrada
                  editor1.commit();  // Aplicar cambios

                  // Limpiar las preferencias del usuario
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
    }).start();
  }
  /**
   * The stored email and ANDROID_ID are read on the calling thread. Only the network call in
   * fetchDeviceStatus runs on the new thread, and it posts its result back to the UI thread.
   */
  private void checkDevice() {
    SharedPreferences prefs = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
    String email = prefs.getString("Email", "");
    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    new Thread(() -> fetchDeviceStatus(email, androidId)).start();
  }

  private int validatePlaylist(PlaylistHolder holder) {
    if (holder.items.size() > 1) {
      return R.string.unsupported_playlist;
    }
    // checkNotNull throws if the item has no local configuration; items built by
    // readPlaylistHolder always get one from setUri.
    MediaItem.LocalConfiguration localConfiguration = checkNotNull(holder.items.get(0).localConfiguration);
    if (localConfiguration.drmConfiguration != null) {
      return R.string.unsupported_drm;
    }
    String scheme = localConfiguration.uri.getScheme();
    if (!("http".equals(scheme) || "https".equals(scheme))) {
      return R.string.unsupported_scheme;
    }
    return 0;
  }

  /**
   * Handles every permission result except request code 100, meaning the storage request that
   * loadPlaylists may trigger. A grant runs loadPlaylists again, which now starts the loader; a
   * denial shows an error and finishes.
   */
  private void handleStoragePermission(int[] grantResults) {
    // Android delivers empty results when the request was interrupted, so nothing is decided in
    // that case.
    if (grantResults.length == 0) {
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

  private void handleNotificationPermission(int[] grantResults) {
    // Warns once per activity instance; playback below goes ahead whether or not the permission
    // was granted.
    if (!permissionDenied && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
      Toast.makeText(getApplicationContext(), R.string.post_notifications_denied_message, Toast.LENGTH_LONG)
          .show();
      permissionDenied = true;
    }
    if (pendingMediaItem != null) {
      startPlayback(pendingMediaItem);
      pendingMediaItem = null;
    }
  }
  /**
   * Chooses the playlist source. Intent extras win, then a URL built from the stored plan, then
   * every *.exolist.json in the assets root. If extras exist but lack JsonTmp, jsonUrl stays null
   * and the assets path is used.
   */
  private void initPlaylistSource() {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    if (extras != null) {
      // Obtiene valores desde el Intent (en caso de que se pasen extras)
      userEmail = extras.getString("Name");
      jsonUrl = extras.getString("JsonTmp"); // Recibe el link desde el Intent si está disponible
    } else {
      // Obtén datos desde preferencias si no hay Intent
      SharedPreferences sharedPreferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
      String plan = sharedPreferences.getString("Plan", ""); // Obtiene el nombre del plan
      jsonUrl = "https://play.service.example/" + plan + ".json"; // Genera el enlace dinámicamente
          userEmail = sharedPreferences.getString("Email", "");
    }

// Si hay un enlace disponible, lo usamos
    if (jsonUrl != null) {
      // A single remote URL becomes the only entry the loader will read.
      playlistUris = new String[]{jsonUrl}; // Usa el enlace recibido o generado
    } else {
      // Código alternativo para obtener la lista desde assets
      ArrayList<String> playlistList = new ArrayList<>();
      AssetManager assetManager = getAssets();
      try {
        // list("") lists the assets root. Only names ending in .exolist.json are kept, and they
        // are sorted below so group order stays the same across runs.
        String[] files = assetManager.list("");
        for (String file : files) {
          if (file.endsWith(".exolist.json")) {
            playlistList.add("asset:///" + file);
          }
        }
      } catch (IOException e) {
        // On a listing failure a dialog is shown and playlistUris ends up empty, so the loader
        // produces no groups.
        new AlertDialog.Builder(this)
                .setTitle("Demo Player")
                .setMessage("Ninguna Lista de reproduccion presente")
                .show();
      }
      playlistUris = new String[playlistList.size()];
      playlistList.toArray(playlistUris);
      Arrays.sort(playlistUris);
    }
    // Shown on every path, whichever source was chosen.
    Toast.makeText(this, "Lista de TV iniciada.", Toast.LENGTH_SHORT).show();
  }
  private static boolean isItemChecked(MenuItem item) {
    // Returns false while the menu is not yet created, so decoder preference defaults to off.
    return item != null && item.isChecked();
  }
  /**
   * One list row holds its title, icon URL, at least one media item (enforced by checkArgument)
   * and the raw header values later passed to the player. mediaUri and drmLicenseUri keep the
   * decrypted values as read from the JSON.
   */
  private static final class PlaylistHolder {

    public final String title;
    public final String iconUrl;
    public final List<MediaItem> items;
    public Uri mediaUri;
    public String drmLicenseUri;
    public final String protocol;
    public final String referer;
    public final String origin;
    public final String userAgent;

    private PlaylistHolder(
            String title,
            String iconUrl,
            List<MediaItem> items,
            Uri mediaUri,
            String drm,
            String protocolo,
            String referer,
            String origin,
            String useragent) {
      checkArgument(!items.isEmpty());
      this.title = title;
      this.iconUrl = iconUrl;
      // The items are copied and then wrapped as unmodifiable, so later changes to the caller's
      // list do not reach the holder.
      this.items = Collections.unmodifiableList(new ArrayList<>(items));
      this.mediaUri = mediaUri;
      this.drmLicenseUri = drm;
      this.protocol = protocolo;
      this.referer = referer;
      this.origin = origin;
      this.userAgent = useragent;
    }
  }

  /**
   * A titled header with a growable holder list. readGroup appends to it, so JSON group objects
   * that share a name end up merged into one group.
   */
  private static final class PlaylistGroup {
    public final String title;
    public final List<PlaylistHolder> holders;

    public PlaylistGroup(String title) {
      this.title = title;
      this.holders = new ArrayList<>();
    }

  }
  private static class Api33 {
    /**
     * The constant exists only from API 33; selectPlaylist calls this only behind its SDK_INT
     * check.
     */
    public static String getNotificationPermission() {
      return Manifest.permission.POST_NOTIFICATIONS;
    }
  }

  /**
   * Both are filled from string resources in onCreate before loadPlaylists starts the loader.
   * decrypt then reads them on the loader's worker thread.
   */
  private static String aesIv;
  private static String aesKey;

  /**
   * Backs the expandable list. Groups are empty until setGroups, row views are reused through
   * convertView, and download-button clicks go to selectPlaylist.
   */
  private final class SampleAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    private List<PlaylistGroup> groups;
    private SampleAdapter() {
      groups = Collections.emptyList();
    }
    /**
     * The holder is stored as the tag on both the row and its button, so onChildClick and onClick
     * get it back without looking up positions.
     */
    private void bindPlaylistView(View view, PlaylistHolder holder) {
      view.setTag(holder);
      View downloadButton = view.findViewById(R.id.download_button);
      downloadButton.setTag(holder);
      downloadButton.setOnClickListener(this);
      TextView titleView = view.findViewById(R.id.title);
      titleView.setText(holder.title);
      ImageView imageView = view.findViewById(R.id.ico);
      // Glide loads the icon asynchronously and shows the placeholder until the image arrives;
      // reused rows get their image replaced by the new request.
      Glide.with(view.getContext())
              .load(holder.iconUrl)  // Cargar imagen desde URL
              .placeholder(R.drawable.placeholder_image)  // Imagen mientras carga
              .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)  // Estrategia de caché de la imagen
              .into(imageView);  // Colocar la imagen en el ImageView
    }
    @Override
    public PlaylistHolder getChild(int groupPosition, int childPosition) {
      return getGroup(groupPosition).holders.get(childPosition);
    }

    @Override
    public PlaylistGroup getGroup(int groupPosition) {
      return groups.get(groupPosition);
    }

    /**
     * The list is kept by reference, not copied, and the list view is told to redraw.
     */
    public void setGroups(List<PlaylistGroup> groups) {
      this.groups = groups;
      notifyDataSetChanged();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // Ids are just positions, consistent with hasStableIds returning false.
      return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
      if (convertView == null) {
        // A new row is inflated only when the list has no recycled view to reuse.
        convertView = getLayoutInflater().inflate(R.layout.sample_list_item, parent, false);
      }
      bindPlaylistView(convertView, getChild(groupPosition, childPosition));
      return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return getGroup(groupPosition).holders.size();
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.sample_list_header, parent, false);
      }
      // The header layout's root view must be a TextView, because it is cast directly.
      TextView textView = (TextView) convertView;
      textView.setText(getGroup(groupPosition).title);
      return convertView;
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
      selectPlaylist((PlaylistHolder) view.getTag());
    }
  }


  /**
   * Parses every URI in order into one shared list on a worker thread. A failure in one file sets
   * loadFailed but keeps the groups parsed from other files and from earlier groups in the same
   * file.
   */
  private final class SampleListLoader extends AsyncTask<String, Void, List<PlaylistGroup>> {
    private boolean loadFailed;
    @Override
    protected List<PlaylistGroup> doInBackground(String... uris) {
      List<PlaylistGroup> result = new ArrayList<>();
      Context context = getApplicationContext();
      for (String uri : uris) {
        // Each URI gets a data source from DemoUtil's factory for that URI, so asset and network
        // URIs are read through the same stream.
        DataSource dataSource = DemoUtil.getDataSourceFactory(context, uri).createDataSource();
        DataSpec dataSpec = new DataSpec(Uri.parse(uri));
        DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
          // The bytes are read as UTF-8, and the AES key is passed down to every
          // readPlaylistHolder call.
          readGroups(new JsonReader(new InputStreamReader(dataSourceInputStream, "UTF-8")), result, aesKey);
        } catch (Exception e) {
          Log.e("SampleChooserActivity", "Error loading sample list: " + uri, e);
          loadFailed = true;
        } finally {
          // Closes the data source whether parsing succeeded or not.
          DataSourceUtil.closeQuietly(dataSource);
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(List<PlaylistGroup> result) {
      // Runs on the UI thread, so showPlaylists can touch views.
      showPlaylists(result, loadFailed);
    }

    private void readGroups(JsonReader reader, List<PlaylistGroup> groups, String key) throws IOException {
      // The top level must be a JSON array of group objects; anything else throws and the file
      // counts as failed.
      reader.beginArray();
      while (reader.hasNext()) {
        readGroup(reader, groups, key);
      }
      reader.endArray();
    }
    /**
     * Reads one group object with the keys name, samples and _comment; any other key throws and
     * aborts the rest of the file. Holders are collected first and attached at the end, so a group
     * still lands correctly when "samples" comes before "name".
     */
    private void readGroup(JsonReader reader, List<PlaylistGroup> groups, String key) throws IOException {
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
              holders.add(readPlaylistHolder(reader, /* insidePlaylist= */ false, key));  // Pasar la clave aquí
            }
            reader.endArray();
            break;
          case "_comment":
            reader.nextString();
            break;
          default:
            // Throwing here stops the whole file, not only this group, because readGroups has no
            // catch.
            throw new IOException("Unsupported name: " + name, null);
        }
      }
      reader.endObject();

      // Merges by name: two objects both named "News" fill a single group.
      PlaylistGroup group = getGroup(groupName, groups);
      group.holders.addAll(holders);
    }

    /**
     * Linear search with null-safe equality. A new group is appended, so groups keep the order in
     * which they first appear.
     */
    private PlaylistGroup getGroup(String groupName, List<PlaylistGroup> groups) {
      for (int i = 0; i < groups.size(); i++) {
        if (areEqual(groupName, groups.get(i).title)) {
          return groups.get(i);
        }
      }
      PlaylistGroup group = new PlaylistGroup(groupName);
      groups.add(group);
      return group;
    }
    @SuppressWarnings("nullness")
    public PlaylistHolder readPlaylistHolder(JsonReader reader, boolean insidePlaylist, String key )
            throws IOException {
      String sampleName = null;
      String protocol = null;
      String referer = null;
      String userAgent = null;
      String origin = null;
      String iconUrl = null;
      Uri uri = null;
      Uri subtitleUri = null;
      String subtitleMimeType = null;
      String subtitleLanguage = null;
      UUID drmSchemeUuid = null;
      String drmLicenseUri = null;
      boolean drmForceDefaultLicenseUri = false;
      ImmutableMap<String, String> drmSessionProperties = ImmutableMap.of();
      boolean drmMultiSession = false;
      boolean drmSessionForClearContent = false;
      List<PlaylistHolder> playlistHolders = null;
      // The clipping builder is never changed, so every item gets the default clipping.
      MediaItem.ClippingConfiguration.Builder clippingConfiguration = new MediaItem.ClippingConfiguration.Builder();

      MediaItem.Builder mediaItem = new MediaItem.Builder();

      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        switch (name) {
          case "name":
            sampleName = reader.nextString();
            break;
          case "prot":
            protocol = reader.nextString();
            break;
          case "referer":
            referer = reader.nextString();
            break;
          case "user_agent":
            userAgent = reader.nextString();
            break;
          case "origin":
            origin = reader.nextString();
            break;
          case "ico":
            iconUrl = reader.nextString();
            break;
          case "uri":
            // The stream URI is stored as encrypted Base64 text and decrypted with the shared key.
            // decrypt catches its own errors, so a bad ciphertext does not abort the file.
            uri = Uri.parse(decrypt(reader.nextString(), key));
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
          case "drm_scheme":
            drmSchemeUuid = Util.getDrmUuid(reader.nextString());
            break;
          case "drm_license_uri":
          case "drm_license_url":
            // Both spellings are accepted, and the value is decrypted like the stream URI.
            drmLicenseUri = decrypt(reader.nextString(), key);
            break;
          case "drm_force_default_license_uri":
            drmForceDefaultLicenseUri = reader.nextBoolean();
            break;
          case "drm_multi_session":
            drmMultiSession = reader.nextBoolean();
            break;
          case "drm_key_request_properties":
            HashMap<String, String> requestHeaders = new HashMap<>();
            reader.beginObject();
            while (reader.hasNext()) {
              // Headers go into a HashMap, so if a name repeats, its last value wins.
              requestHeaders.put(reader.nextName(), reader.nextString());
            }
            reader.endObject();
            drmSessionProperties = ImmutableMap.copyOf(requestHeaders);
            break;
          case "drm_session_for_clear_content":
            drmSessionForClearContent = reader.nextBoolean();
            break;
          case "playlist":
            // Dentro de una lista anidada este atributo no se lee
            if (!insidePlaylist) {
              playlistHolders = new ArrayList<>();
              reader.beginArray();
              while (reader.hasNext()) {
                playlistHolders.add(readPlaylistHolder(reader, /* insidePlaylist= */ true, key));
              }
              reader.endArray();
            }
            break;
          default:
            throw new IOException("Unsupported attribute name: " + name);
        }
      }
      reader.endObject();
      // In the playlist form, the outer uri and license values are kept on the holder but no item
      // is built from them. The holder's items are the children's items in order.
      if (playlistHolders != null) {
        List<MediaItem> items = new ArrayList<>();
        for (PlaylistHolder playlistHolder : playlistHolders) {
          items.addAll(playlistHolder.items);
        }
        return new PlaylistHolder(sampleName, iconUrl, items,uri,drmLicenseUri,protocol,referer,origin,userAgent);
      } else {
        // The MIME type comes from the URI's path. For example, a path ending in .m3u8 gives the
        // HLS type and .mpd gives DASH, while an unrecognized extension gives null and the player
        // must detect the format itself.
        String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri));
        mediaItem.setUri(uri).setMediaMetadata(new MediaMetadata.Builder().setTitle(sampleName).build())
                .setMimeType(mimeType).setClippingConfiguration(clippingConfiguration.build());

        // DRM settings apply only when drm_scheme was given; otherwise the license URI and request
        // headers are not used.
        if (drmSchemeUuid != null) {
          mediaItem.setDrmConfiguration(
                  new MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                          .setLicenseUri(drmLicenseUri)
                          .setLicenseRequestHeaders(drmSessionProperties)
                          .setForceSessionsForAudioAndVideoTracks(drmSessionForClearContent)
                          .setMultiSession(drmMultiSession)
                          .setForceDefaultLicenseUri(drmForceDefaultLicenseUri)
                          .build());
        }
        // Only one subtitle track is supported, built from the three subtitle fields.
        if (subtitleUri != null) {
          List<MediaItem.SubtitleConfiguration> subtitleConfigs =
                  ImmutableList.of(new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                          .setMimeType(subtitleMimeType)
                          .setLanguage(subtitleLanguage)
                          .build());
          mediaItem.setSubtitleConfigurations(subtitleConfigs);
        }

        return new PlaylistHolder(
                sampleName, iconUrl, Collections.singletonList(mediaItem.build()),uri,drmLicenseUri,protocol,referer,origin,userAgent);
      }
    }

    /**
     * Decodes Base64 text and decrypts it with AES in CBC mode with PKCS7 padding. The key and IV
     * are the UTF-8 bytes of their strings: the key must be 16, 24 or 32 bytes and the IV 16. Any
     * failure, such as a wrong length or bad padding, is logged and an empty string is returned.
     */
    private String decrypt(String texto,String Key){
      try {
        SecretKeySpec secretKeySpec = new SecretKeySpec(Key.getBytes("UTF-8"), "AES");
        IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes("UTF-8"));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
        byte[] textoCifradoByte = Base64.decode(texto, Base64.DEFAULT);

        byte[] textoDescifradoByte = cipher.doFinal(textoCifradoByte);
        return new String(textoDescifradoByte, "UTF-8");

      } catch (Exception e) {
        e.printStackTrace();
        return "";
      }
    }

  }
  /**
   * Reacts only to IME_ACTION_DONE. A matching PIN closes the dialog and starts the player intent,
   * while a wrong one shows a toast and leaves the dialog open. Returning true tells the editor
   * the action was handled.
   */
  private static boolean onPinEntered(EditText pinEditText, AlertDialog dialog, Context context, Intent intent, TextView lockPadText, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      // Cuando el usuario presiona el botón de aceptar
      String enteredPin = pinEditText.getText().toString();
      if (enteredPin.equals("2787")) {
        dialog.dismiss();
        context.startActivity(intent);
      } else {
        // PIN incorrecto: muestra un toast
        Toast.makeText(context, "PIN INCORRECTO.", Toast.LENGTH_SHORT).show();
      }
      return true; // Indica que se ha manejado el evento
    }
    return false; // No se manejó el evento
  }


  /**
   * The order matters: both detection checks can end the process first. periodicCheck starts, then
   * the views and buttons are set up. The AES values are loaded before initPlaylistSource and
   * loadPlaylists, because the loader decrypts with them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If either helper returns true, a toast is shown, the activity finishes and System.exit ends
    // the process, so nothing below runs.
    if (IsVpnActiveKt.isVpnActive(this)) {
      Toast.makeText(
              this,
              "Acceso restringido para dispositivos con herramientas de captura de paquetes",
              Toast.LENGTH_SHORT
      ).show();
      finish();
      System.exit(0);
    }
    if (IsVpnActiveKt.isSnifferDetected(this)) {
      Toast.makeText(
              this,
              "Acceso restringido para dispositivos con herramientas de captura de paquetes",
              Toast.LENGTH_LONG
      ).show();
      finish();
      System.exit(0);
    }
    // The first device check runs on the next main-loop turn, then every 3 minutes.
    handler.post(periodicCheck);
    View decorView = getWindow().getDecorView();
    decorView.setBackgroundColor(getResources().getColor(R.color.background_color));
    setContentView(R.layout.sample_chooser_activity);
    adapter = new SampleAdapter();
    playlistView = findViewById(R.id.play_list);
    playlistView.setAdapter(adapter);
    playlistView.setOnChildClickListener(this);
    scheduleDeviceCheck();

    aesIv = getString(R.string.ivkey);
    // Must be set before loadPlaylists below, because the loader reads aesKey when it starts.
    aesKey = getString(R.string.def_group_name);

    // Inicializar el botón de logout
    logoutButton = findViewById(R.id.logout_button);

    // Configurar el botón de logout
    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Crear un AlertDialog personalizado
        showLogoutDialog();  // Llama a la función para mostrar tu diálogo personalizado
      }
    });

    Button tvButton = findViewById(R.id.miBoton);
    // Agregar OnClickListener
    tvButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Código para el botón VOLVER
        Intent intent = new Intent(getApplicationContext(), SampleChooserActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
      }
    });
    Button peliculas = findViewById(R.id.btnPeliculas);
    // Agregar OnClickListener
    peliculas.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Abre la sección de películas
        Intent intent = new Intent(getApplicationContext(), ActivityPelis.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
      }
    });
    Button series = findViewById(R.id.btnSeries);
    // Agregar OnClickListener
    series.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Abre la sección de series
        Intent intent = new Intent(getApplicationContext(), ActivitySeries.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
      }
    });

    initPlaylistSource();
    // Read here and used when the options menu is created, which happens later than onCreate.
    preferExtensionEnabled = DemoUtil.useExtensionRenderers();
    // Must be assigned before onStart registers the listener and before any click reaches
    // startPlayback.
    downloadTracker = DemoUtil.getDownloadTracker(this);
    loadPlaylists();

    TextView vencimiento = findViewById(R.id.vencimiento);
    // The expiry text is fetched in the background and written into this TextView when the task
    // finishes.
    FetchVencimientoTask task = new FetchVencimientoTask(vencimiento);
    task.execute();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.sample_chooser_menu, menu);
    preferExtensionItem = menu.findItem(R.id.prefer_extension_decoders);
    // The decoder-preference item is shown only when extension renderers are in use.
    preferExtensionItem.setVisible(preferExtensionEnabled);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item works as a checkbox; its state is read later through isItemChecked when building
    // the renderers factory or the player intent.
    item.setChecked(!item.isChecked());
    return true;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Code 100 is the notification request from selectPlaylist; every other code is treated as the
    // storage request.
    if (requestCode == 100) {
      handleNotificationPermission(grantResults);
    } else {
      handleStoragePermission(grantResults);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered while visible and removed in onStop, so download changes refresh the list only
    // when the user can see it.
    downloadTracker.addListener(this);
    adapter.notifyDataSetChanged();
    // Verificar el estado del dispositivo al iniciar la actividad
    checkDevice(); // Verificar el estado del dispositivo cada vez que se abre la actividad
    // These checks run each time the activity becomes visible, in addition to the repeating timers
    // started in onCreate.
    checkExpiration(); // Verificar la vigencia de la cuenta cada vez que se abre la actividad
    // Inicializa la protección
    SkProtect.attach(this);
    // Execute security checks
    SkProtect.runChecks();
  }

  @Override
  public void onStop() {
    downloadTracker.removeListener(this);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Removes every pending Runnable on this handler, including periodicCheck and the unnamed
    // expiration Runnable, so neither runs after the activity is gone.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void onDownloadsChanged() {
    adapter.notifyDataSetChanged();
  }

  /**
   * Saves the clicked positions for showPlaylists to restore, then builds the player intent from
   * the holder stored in the row's tag. Entries whose prot is "1" go through the PIN dialog before
   * playback; all others start right away.
   */
  @Override
  public boolean onChildClick(
      ExpandableListView parent,
      View view,
      int groupPosition,
      int childPosition,
      long id) {
    // Guarda la posición seleccionada y lanza el reproductor
    getPreferences(MODE_PRIVATE)
            .edit()
            .putInt("sample_chooser_group_position", groupPosition)
            .putInt("sample_chooser_child_position", childPosition)
            .apply();

    // Obtiene el holder y lanza el reproductor usando la lista de canales
    PlaylistHolder holder = (PlaylistHolder) view.getTag();
    Intent intent = new Intent(this, PlayerActivity2.class);
    intent.putExtra("prefer_extension_decoders", isItemChecked(preferExtensionItem));
    // All of the holder's items are passed, so a playlist entry plays every item, unlike
    // selectPlaylist, which uses only the first.
    IntentUtil.addToIntent(holder.items, intent);
    intent.putExtra("titulo", holder.title);
    intent.putExtra("prot", holder.protocol);
    intent.putExtra("referer", holder.referer);
    intent.putExtra("user-agent", holder.userAgent);
    intent.putExtra("origin", holder.origin);

    // Verificar el protocolo y manejarlo
    if (holder.protocol!=null && holder.protocol.equals("1") ) {
      // Muestra el prompt solo si prot == 1
      showPinDialog(view.getContext(), intent);
    }  else {
      // Si prot != 1, inicia el video directamente
      startActivity(intent);
    }
    // Returning true marks the click as handled.
    return true;
  }
  /**
   * If any URI needs the read-storage permission, the request is made and loading stops.
   * handleStoragePermission calls this again once the user answers. Otherwise the loader starts
   * with every URI.
   */
  private void loadPlaylists() {
    checkNotNull(playlistUris);
    for (int i = 0; i < playlistUris.length; i++) {
      if (Util.maybeRequestReadExternalStoragePermission(this, Uri.parse(playlistUris[i]))) {
        return;
      }
    }
    new SampleListLoader().execute(playlistUris);
  }

  /**
   * Shows a cancelable PIN prompt. The player starts only through onPinEntered, and cancelling
   * simply drops the intent.
   */
  private void showPinDialog(Context context, Intent intent) {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    View dialogView = inflater.inflate(R.layout.pin_entry_dialog, null);
    builder.setView(dialogView);

    androidx.appcompat.app.AlertDialog dialog = builder.create();

    // getWindow can be null for a dialog, so the transparent background is set only when a window
    // exists.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    EditText pinEditText = dialogView.findViewById(R.id.pin_edit_text);

    // Configurar el listener en el campo de texto para capturar la presión del botón de acción
    pinEditText.setOnEditorActionListener((v, actionId, event) -> {
      // Aquí se verifica cuando el botón de acción "Listo" es presionado
      return onPinEntered(pinEditText, dialog, context, intent, v, actionId, event);
    });

    dialog.show();
    dialog.setCancelable(true); // El diálogo se puede cancelar
  }

  /**
   * Runs on a worker thread. It joins the reply lines, trims them (so "1\n" becomes "1") and hands
   * the text to handleDeviceStatus on the UI thread. A network failure is only logged, so the
   * device is never logged out because of a failed connection.
   */
  private void fetchDeviceStatus(String email, String androidId) {
    HttpURLConnection conn = null;
    try {
        String checkDispUrl = "http://api.service.example/check_dispo.php?us=" + Uri.encode(email) + "&android_id=" + androidId;
        URL url = new URL(checkDispUrl);
        conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(3000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            responseBuilder.append(line);
        }
        reader.close();

        final String response = responseBuilder.toString().trim();
        runOnUiThread(() -> handleDeviceStatus(response));
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        // The connection is released in every case, including when reading failed.
        if (conn != null) {
            conn.disconnect();
        }
    }
}

/**
 * "1" leaves the session alone. "0" logs out locally and goes to Login without sending any server
 * request. Any other text, including an empty reply, goes to handleUnregistered.
 */
private void handleDeviceStatus(String response) {
    try {
        if ("1".equals(response)) {
          // Dispositivo registrado
        } else if ("0".equals(response)) {
          // Dispositivo desactivado
          SharedPreferences prefs = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("isLogged", "0");
          editor.apply();

          // Limpiar las preferencias del usuario
          getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();

          // Redirigir al usuario a la pantalla de login
          Intent intent = new Intent(getApplicationContext(), Login.class);
          Toast.makeText(SampleChooserActivity.this, "Dispositivos expulsados...", Toast.LENGTH_SHORT).show();
          // Only periodicCheck is removed here; the rest are cleared when onDestroy runs after
          // finishAffinity.
          handler.removeCallbacks(periodicCheck);
          startActivity(intent);
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          finishAffinity();
        } else {
            // "No existe" o cualquier otra respuesta: dispositivo no registrado
            handleUnregistered();
        }
    } catch(
    Exception e)
    {
      e.printStackTrace();
    }
  }
  /**
   * Fetches a JSON object with the account's expiry for the stored email on a worker thread and
   * shows it in the given TextView. A network failure leaves the result empty, which parsing then
   * reports as the no-internet message.
   */
  private class FetchVencimientoTask extends AsyncTask<Void, Void, String> {
    private TextView vencimientoTextView;

    public FetchVencimientoTask(TextView vencimientoTextView) {
      this.vencimientoTextView = vencimientoTextView;
    }

    @Override
    protected String doInBackground(Void... voids) {
      SharedPreferences sharedPreferences2 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
      String usuario = sharedPreferences2.getString("Email", "");
      String result = "";
      try {
        // Define la URL de la API a la que deseas conectarte
        URL url = new URL("http://api.service.example/muestravencimiento.php?us=" + Uri.encode(usuario));

        // Abre la conexión HTTP
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String linea;
        while ((linea = reader.readLine()) != null) {
          // Lines are joined without their newlines, which does not affect JSON parsing.
          result += linea;
        }
        reader.close();
        urlConnection.disconnect();

        // Devuelve la respuesta como JSON
        return result;

      } catch (Exception e) {
        e.printStackTrace();
      }

      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      try {
        // Parsear JSON
        JSONObject jsonObject = new JSONObject(result);

        // Verificar si el JSON contiene "fecha_vencimiento"
        if (jsonObject.has("fecha_vencimiento")) {
          String vencimiento = jsonObject.getString("fecha_vencimiento");
          vencimientoTextView.setText(vencimiento);
        } else if (jsonObject.has("mensaje")) {
          // Si el JSON contiene "mensaje" en vez de "fecha_vencimiento"
          String mensaje = jsonObject.getString("mensaje");
          vencimientoTextView.setText(mensaje);
        } else {
          // Si el JSON no contiene ni "fecha_vencimiento" ni "mensaje"
          vencimientoTextView.setText("Error en la respuesta");
        }
      } catch (JSONException e) {
        e.printStackTrace();
        // Si ocurre algún error al analizar el JSON
        vencimientoTextView.setText("Error sin internet.");
      }
    }
  }


}
