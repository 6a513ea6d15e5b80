/*
 * Runs the sign-in screen. On start it runs the environment checks, stores the device ID and
 * model, and fills in the last saved user name. When the button is pressed, it sends the typed
 * credentials to a validation endpoint with Volley. A complete JSON reply is saved to
 * preferenciasLogin and preferenciasUser, then comprobarFecha asks a second endpoint for a count;
 * a count of at least 1 chains into dispo, which asks a third endpoint and, again on at least 1,
 * registers the device, stores catalogue URLs and opens SampleChooserActivity. A count of 0 at
 * either step logs out, clears preferenciasUser and shows a blocking dialog that restarts this
 * screen.
 */
package com.alvoro.tv.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

    /**
     * Set from the fields on each login click and read later by the Volley success callback, which
     * saves these typed values, not anything from the reply, as the stored credentials.
     */
    String username, password;
    EditText usernameField;
    EditText passwordField;
    Button loginButton;

    @SuppressLint({"WrongViewCast", "HardwareIds"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        SkProtect.attach(this);
        SkProtect.runChecks();

        // todo==========================***COMPROVACIÓN DE SNIFFER VPN***========================
        if (IsVpnActiveKt.isVpnActive(this)) {
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_SHORT).show();
            finish();
            // finish alone would let onCreate go on to the code below; System.exit ends the
            // process right away, so a failed check never reaches the preferences or the views.
            System.exit(0);
        }
        if (IsVpnActiveKt.isSnifferDetected(this)){
            Toast.makeText(this, "Sniffer detectado cerrando app.", Toast.LENGTH_LONG).show();
            finish();
            System.exit(0);
        }
        // todo=============================***COMPROVACIÓN DE SNIFFER***=========================

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Rewritten on every start. A count of 0 in comprobarFecha or dispo clears this whole
        // store, AndroidID and Modelo included, and the next start writes these two keys again.
        SharedPreferences preferencias = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor obj_editor = preferencias.edit();
        obj_editor.putString("AndroidID", android_id);
        obj_editor.putString("Modelo", getDeviceModel());
        obj_editor.apply();

        usernameField = findViewById(R.id.edusuario);
        passwordField = findViewById(R.id.edpassword);
        loginButton = findViewById(R.id.buttonlogin);

        // Obtener referencia al botón de mostrar/ocultar contraseña
        togglePasswordButton = findViewById(R.id.verPassword_button);

        // Configurar clic en el botón de mostrar/ocultar contraseña
        togglePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag, then swaps the input type between VISIBLE_PASSWORD, which shows
                // the characters, and PASSWORD, which masks them, with the matching eye icon.
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    togglePasswordButton.setImageResource(R.drawable.ic_eye_off);
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    togglePasswordButton.setImageResource(R.drawable.ic_eye_on);
                }
            }
        });

        // Fills in the user name saved by the last successful login, or leaves the field empty if
        // there is none.
        restaurar();

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                 // Disabled at once so repeated taps do not queue duplicate requests; the Handler
                 // below turns it back on after 5000 ms in every case: success, failure, or no
                 // request because a field was empty.
                 loginButton.setEnabled(false);
                // Get text from email and Password field
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();

                // The user name is checked first, so when both fields are empty only the user
                // field gets focus and an error.
                if (!username.isEmpty()) {
                    if (!password.isEmpty()) {
                        // Uri.encode escapes both values, so a password containing & or = does not
                        // split into extra query parameters.
                        peticion("https://api.streamhost.example/validar_usuario.php?usuario=" + Uri.encode(username) + "&password=" + Uri.encode(password));
                    }else {
                        passwordField.requestFocus();
                        passwordField.setError("Datos vacios en contraseña.");
                    }
                }else {
                    usernameField.requestFocus();
                    usernameField.setError("Datos vacios en correo.");
                }
                // new Handler() binds to the looper of the current thread, here the main thread,
                // so the delayed Runnable may change the button.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginButton.setEnabled(true);
                    }
                }, 5000);
            }
        });
    }

    private boolean passwordVisible = false;
    private ImageButton togglePasswordButton;
    /**
     * Reads Usuario from preferenciasLogin, defaulting to "", and copies it into both the field
     * and the username field, which the click handler overwrites anyway.
     */
    private void restaurar() {

        SharedPreferences preferencias = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
        usernameField.setText(preferencias.getString("Usuario", ""));

        username = usernameField.getText().toString();

    }

    /**
     * Sends a GET through a new Volley queue. Both callbacks run on the main thread. An error
     * status or a network failure goes to the error listener. A reply missing any of the four keys
     * makes getString throw JSONException; that shows a toast and stores nothing.
     */
    private void peticion(String url) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {

                        String usu_nombre, usu_plan, usu_fecha;
                        // Parsing json object response
                        try {
                            usu_nombre = result.getString("usu_usuario");
                            // The value is discarded; the call only makes a reply without
                            // usu_nombres count as incomplete.
                            result.getString("usu_nombres");
                            usu_plan = result.getString("usu_tipo");
                            usu_fecha = result.getString("usu_vencimiento");
                            SharedPreferences preferencias = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                            SharedPreferences.Editor obj_editor = preferencias.edit();

                            obj_editor.putString("Usuario", username);
                            obj_editor.putString("Password", password);
                            // isLogged becomes 1 before the date and device checks have run;
                            // comprobarFecha or dispo set it back to 0 if their count is 0.
                            obj_editor.putString("isLogged", "1");
                            obj_editor.commit();
                            SharedPreferences preferencias3 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
                            SharedPreferences.Editor obj_editor2 = preferencias3.edit();
                            obj_editor2.putString("Email", usu_nombre);
                            obj_editor2.putString("Plan", usu_plan);
                            obj_editor2.putString("Vence", usu_fecha);
                            // Written with commit, so Email, Plan and Vence are saved by the time
                            // comprobarFecha reads them back from this same store.
                            obj_editor2.commit();
                            comprobarFecha();

                        } catch (JSONException e) {
                            Toast.makeText(Login.this, "Respuesta del servidor incompleta.", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Inflates the credentials_error layout with a transparent window background; the
                // cancel button only dismisses it, leaving the user on this screen to try again.
                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.credenciales_error, null);
                builder.setView(dialogLayout);
                AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button cancelar = dialogLayout.findViewById(R.id.buttoncancelar);
                cancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        Volley.newRequestQueue(this).add(jsonObjectRequest);

    }

    /**
     * Fire-and-forget GET: the reply and any error are both ignored, so the caller goes on without
     * knowing whether it worked.
     */
    private void sumarDispositivo(String url) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        Volley.newRequestQueue(this).add(jsonObjectRequest);

    }

    /**
     * Same fire-and-forget pattern as sumarDispositivo, here carrying the email, device ID and
     * model.
     */
    private void registrarId(String url) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        Volley.newRequestQueue(this).add(jsonObjectRequest);

    }

    /**
     * Returns "" for null or empty input, the string unchanged if its first char is upper case,
     * and otherwise upper-cases only the first char, e.g. "acme x1" becomes "Acme x1".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    //******COMPROOBAR SALIDAS DISPOSITIVOS COMPARTIDOS*******
    private void dispo() {
        // Reads the values peticion saved before the thread starts; the thread and its callback
        // use only these final copies.
        final SharedPreferences preferencias4 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        final String email = preferencias4.getString("Email", "");
        final String tipo = preferencias4.getString("Plan", "");
        final String fecha = preferencias4.getString("Vence", "");

        // Network I/O runs off the main thread. Any exception, including a connect timeout, is
        // swallowed, leaving post empty or partial.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> post = new ArrayList<String>();

                try {
                    URL url = null;

                    url = new URL("http://api.streamhost.example/dispo.php?us=" + email);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Limits only the connection phase to 3000 ms.
                    conn.setConnectTimeout(3000);

                    // Each line of the body becomes one list entry; only the first entry is used
                    // below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        post.add(line);
                    }

                    reader.close();

                } catch (Exception e) {
                }

                // Goes back to the main thread because the branches show dialogs and start
                // activities.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // An empty list or a non-numeric first line throws here and is caught
                            // below, so a failed request leaves the user on this screen with no
                            // message; a negative count matches neither branch and also does
                            // nothing.
                            Integer conteo = Integer.parseInt(post.get(0));
                            if (conteo >= 1){
                                // Both requests are only queued; navigation below does not wait
                                // for their results.
                                sumarDispositivo("http://api.streamhost.example/mas1dispo.php?usuario="+ email);

                                String android_id = Settings.Secure.getString(Login.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                                registrarId("http://api.streamhost.example/register_id.php?email="+ email +"&android_id=" + android_id +  "&modelo_id=" + getDeviceModel());


                                SharedPreferences preferencias2 = getSharedPreferences("preferenciasApp", Context.MODE_PRIVATE);
                                // Appending System.currentTimeMillis gives each URL a new query
                                // string on every login; the two calls may return different
                                // values.
                                String JsonTmpMovies = "https://media.streamhost.example/movies.json?timestamp=" + System.currentTimeMillis();
                                preferencias2.edit().putString(
                                        "JsonTmpMovies",
                                        JsonTmpMovies
                                ).apply();
                                String JsonTmpSeries = "https://media.streamhost.example/series.json?timestamp=" + System.currentTimeMillis();
                                preferencias2.edit().putString(
                                        "JsonTmpSeries",
                                        JsonTmpSeries
                                ).apply();

                                SharedPreferences preferencias3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor obj_editor3 = preferencias3.edit();
                                obj_editor3.putString("isLogged", "1");
                                obj_editor3.commit();
                                Intent intent = new Intent(getApplicationContext(), SampleChooserActivity.class);
                                intent.putExtra("Name", email);
                                intent.putExtra("Tipo", tipo);
                                intent.putExtra("Fecha", fecha);
                                // Built from the plan value: a plan p names p.json on the media
                                // host.
                                intent.putExtra("JsonTmp", "https://media.streamhost.example/" + tipo + ".json");
                                startActivity(intent);
                                // Finishing removes Login from the back stack, so Back from the
                                // chooser does not return here.
                                finish();
                            }
                            //sin salidas
                            if(conteo == 0){

                                // Count 0: marks the session logged out and clears
                                // preferenciasUser, including the AndroidID and Modelo written in
                                // onCreate.
                                SharedPreferences preferencias3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor obj_editor3 = preferencias3.edit();
                                obj_editor3.putString("isLogged", "0");
                                obj_editor3.commit();
                                getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("preferenciasUser",
                                        Context.MODE_PRIVATE).edit().remove("preferenciasUser");
                                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                                LayoutInflater inflater = getLayoutInflater();
                                View dialogLayout = inflater.inflate(R.layout.credenciales_error1, null);
                                builder.setView(dialogLayout);
                                AlertDialog dialog = builder.create();
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                // With setCancelable(false), Back and outside taps do not close
                                // the dialog, so this button is the only way on; it starts a fresh
                                // Login and finishes this one.
                                Button login = dialogLayout.findViewById(R.id.btn_login_again);
                                login.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(getApplicationContext(), Login.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                dialog.show();
                                dialog.setCancelable(false);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                });
            }

        }).start();

    }

    //******FECHA CORREO*******
    private void comprobarFecha() {
        // Same thread-and-count pattern as dispo, against a different endpoint. A count of at
        // least 1 chains into dispo; 0 logs out and shows the dialog_cuenta_vencida layout; a
        // failed request or an unparsable reply does nothing.
        final SharedPreferences preferencias5 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        final String email = preferencias5.getString("Email", "");
        final String tipo = preferencias5.getString("Plan", "");
        final String fecha = preferencias5.getString("Vence", "");


        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> post = new ArrayList<String>();

                try {
                    URL url = null;

                    url = new URL("http://api.streamhost.example/fecha.php?us=" + email);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setConnectTimeout(3000);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        post.add(line);
                    }

                    reader.close();

                } catch (Exception e) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Integer conteo = Integer.parseInt(post.get(0));
                            if (conteo >= 1) {
                                dispo();
                            }
                            if(conteo == 0) {

                                SharedPreferences preferencias3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor obj_editor3 = preferencias3.edit();
                                obj_editor3.putString("isLogged", "0");
                                obj_editor3.commit();
                                getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("preferenciasUser",
                                        Context.MODE_PRIVATE).edit().remove("preferenciasUser");
                                //correo vencido
                                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                                LayoutInflater inflater = getLayoutInflater();
                                View dialogLayout = inflater.inflate(R.layout.dialog_cuenta_vencida, null);
                                builder.setView(dialogLayout);
                                AlertDialog dialog = builder.create();
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                // The re-login trigger in this layout is a TextView with id
                                // textlogin, not a Button.
                                TextView login = dialogLayout.findViewById(R.id.textlogin);
                                login.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(getApplicationContext(), Login.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                dialog.show();
                                dialog.setCancelable(false);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                });
            }

        }).start();

    }

    /**
     * Avoids repeating the maker: maker "Acme" with model "Acme X1" gives "Acme X1", and with
     * model "X1" gives "Acme X1". startsWith is case-sensitive, so maker "acme" with model "ACME
     * X1" gives "Acme ACME X1".
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
