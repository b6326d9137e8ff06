/*
 * Runs the app once under Robolectric with native graphics. A provisioning server on the sample
 * list and a bound engine come first, then the activity. Once the grid has rows, their names are
 * printed and the window is drawn to a PNG.
 */
package com.meldero;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.pro_tpvpn.R;
import com.meldero.NewDashboard.ConnectActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * Starts the app as its host does (README): the provisioning stand-in with its sample list, then
 * ConnectActivity; prints the servers the grid shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = Host.provisioning(Paths.get("stubs/provisioning/servers.json"));
        // The engine is bound before the activity is built, so the screen's bindService finds it.
        Host.engine();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().visible().get();
        final RecyclerView grid = activity.findViewById(R.id.list_view_server_list);
        // The list arrives from a background fetch, so rows appear only after waiting on the main
        // looper.
        Host.await(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("server: " + ((TextView) grid.getChildAt(i).findViewById(R.id.tv_server_name)).getText());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop(0);
    }
}
