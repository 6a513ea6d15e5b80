package com.alvoro.tv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

  @Test
  public void adapterBindsTitlesWithColoursAndReportsClicks() {
    Context context = RuntimeEnvironment.getApplication();
    MyRecyclerViewAdapter adapter = new MyRecyclerViewAdapter(context,
        Arrays.asList("Rojo", "Azul"), Arrays.asList(Color.RED, Color.BLUE));
    AtomicInteger clicked = new AtomicInteger(-1);
    adapter.setClickListener((view, position) -> clicked.set(position));
    RecyclerView list = new RecyclerView(context);
    list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
    list.setAdapter(adapter);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    MyRecyclerViewAdapter.ViewHolder holder = (MyRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
    assertEquals("Azul", holder.textView.getText().toString());
    assertEquals(Color.BLUE, ((ColorDrawable) holder.colorView.getBackground()).getColor());
    holder.itemView.performClick();
    assertEquals(1, clicked.get());
  }

  @Test
  public void vpnAndCaptureToolAreDetected() {
    Context context = RuntimeEnvironment.getApplication();
    assertFalse(IsVpnActiveKt.isVpnActive(context));
    assertFalse(IsVpnActiveKt.isSnifferDetected(context));
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    assertTrue(IsVpnActiveKt.isVpnActive(context));
    PackageInfo sniffer = new PackageInfo();
    sniffer.packageName = "com.guoshi.httpcanary";
    shadowOf(context.getPackageManager()).installPackage(sniffer);
    assertTrue(IsVpnActiveKt.isSnifferDetected(context));
  }
}
