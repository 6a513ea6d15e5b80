package com.alvoro.tv.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class activitysplash extends Activity {

    final void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            // The market scheme is tried first. If no app handles it, the web page is opened
            // instead.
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
        try{
            boolean updateRequired = false;
            if (currentVersion != null && serverVersion != null) {
                // Slots 0-2 hold the current version and slots 3-5 the server version; missing
                // parts stay 0. For example, "1.2.10" against "1.3" gives [1,2,10,1,3,0], which
                // means an update is required because 2 < 3.
                int[] compareThis = new int[6];
                for (int i = 0; i < 6; i++)
                    compareThis[i] = 0;

                int start = 0;
                int end = 0;
                int loops = 0;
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

                // The first three numbers are compared in order. An equal or older server version
                // returns false.
                if(compareThis[0] < compareThis[3])
                    updateRequired = true;
                else if((compareThis[0] == compareThis[3]) && (compareThis[1] < compareThis[4]))
                    updateRequired = true;
                else if((compareThis[0] == compareThis[3]) && (compareThis[1] == compareThis[4]) && (compareThis[2] < compareThis[5]))
                    updateRequired = true;
            }

            return updateRequired;
        } catch (Exception ex){
            // A non-numeric part or more than six current parts throws here, which reads as no
            // update. A null version also gives false.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558433);

        SkProtect.attach(this);
        SkProtect.verify();

        // finish() does not stop onCreate. System.exit ends the process before the delayed
        // navigation below can be scheduled.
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

        final TextView appVersion = (TextView) findViewById(R.id.appVersion);

        final ImageView imageViewChannelLogo = (ImageView) findViewById(R.id.image_view);
        // The update check opens the next screen (or the update dialog) once the version is read.
        activitysplash$2 updateCheck = new activitysplash$2();
        updateCheck.activity = this;
        try {
            updateCheck.currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {}
        appVersion.setText(updateCheck.currentVersion);
        new Thread(updateCheck).start();
    }
}
