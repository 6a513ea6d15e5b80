package com.alvoro.tv.demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * activity and currentVersion must be set before run is called.
 */
class activitysplash$2 implements Runnable {
    activitysplash activity;
    String currentVersion;

    @Override
    public void run()
    {
        ArrayList<String> lines = new ArrayList<String>();
        HttpURLConnection connection = null;
        try
        {
            // This does blocking network I/O, so it must run off the main thread.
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
                        View dialogView = inflater.inflate(2131558430, null);
                        dialogBuilder.setView(dialogView);
                        final AlertDialog dialog = dialogBuilder.create();
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textViewOk = (TextView)dialogView.findViewById(R.id.textViewOk);
                        textViewOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                dialog.dismiss();
                                activity.openStorePage(activity);
                            }
                        });
                        dialog.show();
                        // The dialog cannot be dismissed by back or outside touch. The OK view is
                        // the only way out, and it opens the store page; no navigation is
                        // scheduled in this branch.
                        dialog.setCancelable(false);
                    }
                    else
                    {
                        // With no update needed, this makes the splash's login check after 4000 ms.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                SharedPreferences prefs = activity.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                Intent activityLogin;
                                SharedPreferences.Editor datalogin = prefs.edit();
                                String id_loggin = prefs.getString("isLogged", "0");
                                if (Integer.parseInt(id_loggin) == 1) {
                                    activityLogin = new Intent(activity, SampleChooserActivity.class);
                                } else {
                                    activityLogin = new Intent(activity, Login.class);
                                }
                                activity.startActivity(activityLogin);
                                activity.overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);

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
