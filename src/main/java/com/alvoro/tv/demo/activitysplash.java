/*
 * Splash screen that checks the installed version against a version read over the network and then
 * routes the user. onCreate runs the protection calls and ends the process if either detection
 * check reports true, shows the installed version name, and starts UpdateCheck on a background
 * thread. UpdateCheck reads the response lines, then switches to the UI thread. If
 * isUpdateRequired finds the first line newer, it shows a dialog that leads to the store.
 * Otherwise, after 4000 ms, it opens one of two activities based on a stored login flag and
 * finishes the splash.
 */
package com.alvoro.tv.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class activitysplash extends Activity {

    /**
     * Tries the market scheme first and falls back to the web store link only when no installed
     * activity handles that scheme.
     */
    final void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    (Uri.parse("market://details?id=" + packageName))));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    (Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))));
        }
    }

    /** Returns whether serverVersion (up to three dot-separated numbers) is newer than currentVersion. */
    public boolean isUpdateRequired(String currentVersion, String serverVersion)
    {
        // Any parse failure, such as a non-numeric part or more parts than the array can hold,
        // lands in the catch and counts as no update.
        try{
            boolean updateRequired = false;
            if (currentVersion != null && serverVersion != null) {
                // Slots 0 to 2 hold the current version's parts and slots 3 to 5 hold the
                // server's. Missing parts stay 0, so "1.3" compares as 1.3.0.
                int[] compareThis = new int[6];
                for (int i = 0; i < 6; i++)
                    compareThis[i] = 0;

                int start = 0;
                int end = 0;
                int loops = 0;
                // Splits at each dot until indexOf returns -1. Each part is parsed and stored in
                // the next slot.
                do {
                    end = currentVersion.indexOf('.', start);
                    if (end > 0)
                        compareThis[loops] = Integer.parseInt(currentVersion.substring(start, end));
                    else
                        compareThis[loops] = Integer.parseInt(currentVersion.substring(start));

                    start = end + 1;
                    loops++;
                } while (end != -1);

                start = 0;
                end = 0;
                // The server loop also stops after three parts, so any fourth server part is
                // ignored.
                loops = 3;
                do {
                    end = serverVersion.indexOf('.', start);
                    if (end > 0)
                        compareThis[loops] = Integer.parseInt(serverVersion.substring(start, end));
                    else
                        compareThis[loops] = Integer.parseInt(serverVersion.substring(start));

                    start = end + 1;
                    loops++;

                } while ((end != -1) && (loops < 6));

                // Compares the parts in order, and each later part matters only when all earlier
                // ones are equal. For example, current "1.2.3" against server "1.3" gives
                // [1,2,3,1,3,0]: the first parts tie and 2 < 3, so this returns true.
                if(compareThis[0] < compareThis[3])
                    updateRequired = true;
                else if((compareThis[0] == compareThis[3]) && (compareThis[1] < compareThis[4]))
                    updateRequired = true;
                else if((compareThis[0] == compareThis[3]) && (compareThis[1] == compareThis[4]) && (compareThis[2] < compareThis[5]))
                    updateRequired = true;
            }

            return updateRequired;
        } catch (Exception ex){
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SkProtect.attach(this);
        SkProtect.runChecks();

        // If the check reports true, the toast is shown and the activity is finished. System.exit
        // then ends the process, so none of the following code runs.
        if(IsVpnActiveKt.isVpnActive(this)) {
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes",
                    Toast.LENGTH_SHORT).show();

            finish();
            System.exit(0);
        }

        if(IsVpnActiveKt.isSnifferDetected(this)) {
            Toast.makeText(this, "Sniffer detectado cerrando app.", Toast.LENGTH_LONG).show();

            finish();
            System.exit(0);
        }

        final TextView appVersion = findViewById(R.id.appVersion);

        final ImageView imageViewChannelLogo = findViewById(R.id.image_view);
        // The update check opens the next screen (or the update dialog) once the version is read.
        UpdateCheck updateCheck = new UpdateCheck();
        updateCheck.activity = this;
        try {
            // If the lookup throws, currentVersion stays null. isUpdateRequired then returns
            // false, and the app goes on to the login routing.
            updateCheck.currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {}
        appVersion.setText(updateCheck.currentVersion);
        // The network read runs off the main thread, which Android requires for network calls.
        new Thread(updateCheck).start();
    }

    static class UpdateCheck implements Runnable {
        activitysplash activity;
        String currentVersion;

        @Override
        public void run()
        {
            ArrayList<String> lines = new ArrayList<String>();
            HttpURLConnection connection = null;
            try
            {
                URL url = new URL("https://updates.example/Panel/version.php");
                connection = (HttpURLConnection)url.openConnection();
                // Both the connect step and each read are time-bounded.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    lines.add(inputLine);

                in.close();
            }
            catch(Exception e){}
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
            // Dialogs and activity starts must happen on the UI thread, so the result is handed
            // back here.
            activity.runOnUiThread(new Runnable(){
                public void run() {
                    try {
                        // The first response line is taken as the latest version. With nothing read,
                        // the version is null, which reads as no update, so the navigation below still
                        // happens.
                        String verUltima = lines.isEmpty() ? null : lines.get(0);
                        if(activity.isUpdateRequired(currentVersion,verUltima)) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                            LayoutInflater inflater = activity.getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.dialog_update, null);
                            dialogBuilder.setView(dialogView);
                            final AlertDialog dialog = dialogBuilder.create();
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            TextView textViewOk = dialogView.findViewById(R.id.textViewOk);
                            textViewOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    dialog.dismiss();
                                    activity.openStorePage(activity);
                                }
                            });
                            dialog.show();
                            // Because the dialog can't be cancelled, the only way out is OK, which
                            // opens the store page. On this path the login routing never runs.
                            dialog.setCancelable(false);
                        }
                        else
                        {
                            // With no update needed, this makes the splash's login check after 4000 ms.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // The "isLogged" string defaults to "0". A non-numeric stored
                                    // value makes parseInt throw inside the delayed task, so that
                                    // task ends without navigating.
                                    SharedPreferences prefs = activity.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                    Intent activityLogin;
                                    SharedPreferences.Editor datalogin = prefs.edit();
                                    String id_loggin = prefs.getString("isLogged", "0");
                                    // A stored value of 1 goes to SampleChooserActivity. Any other
                                    // number goes to Login.
                                    if (Integer.parseInt(id_loggin) == 1) {
                                        activityLogin = new Intent(activity, SampleChooserActivity.class);
                                    } else {
                                        activityLogin = new Intent(activity, Login.class);
                                    }
                                    activity.startActivity(activityLogin);
                                    activity.overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);

                                    // Finishing removes the splash from the back stack, so Back
                                    // does not return to it.
                                    activity.finish();
                                }
                            }, 4000);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }
}
