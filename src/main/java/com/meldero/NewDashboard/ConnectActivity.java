/*
 * Hosts the server list, records at creation whether the active network is Wi-Fi, wires the
 * refresh and quick-connect buttons to the list fragment, and starts one provisioning fetch per
 * creation. The fetch runs on its own thread, stores the answer through Information and only then
 * tells the fragment. The engine's tunnel reports arrive through onTunnelStateChanged, which
 * writes the connection state into PrefManager and updates the status line. The activity registers
 * as the engine's state listener in onCreate and removes itself in onDestroy, so those two calls
 * must stay paired.
 */
package com.meldero.NewDashboard;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.pro_tpvpn.R;
import com.meldero.Provisioning.Information;
import com.meldero.fragments.ServerListFragment;
import com.meldero.utilities.PrefManager;
import com.meldero.utilities.Studio;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The launcher screen: hosts ServerListFragment, fetches the server list from the provisioning
 * server and shows the VPN connection state that the engine reports.
 */
public class ConnectActivity extends AppCompatActivity implements OpenVPNService.StateListener {

    private String TAG = ConnectActivity.class.getSimpleName();

    /**
     * Stored by PrefManager under the constant's name, so renaming a constant makes valueOf throw
     * for a value stored earlier.
     */
    public enum VPN_CONNECTION_STATE {
        NOT_CONNECTED, CONNECTING, CONNECTED
    }

    /**
     * 1 while the active network is Wi-Fi, else 0.
     */
    public static int networkStatus = 0;
    /**
     * Name of the last tapped server.
     */
    public String serverName;

    private ServerListFragment serverListFragment;
    private TextView statusText;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as not Wi-Fi and gives 0; the field is static, so every
        // instance sees the latest value.
        networkStatus = network != null && network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
        super.onCreate(savedInstanceState);
        // The layout's fragment builds the server list, so networkStatus is set before it.
        setContentView(R.layout.activity_connect);
        prefManager = new PrefManager(this);
        statusText = findViewById(R.id.status_text);
        serverListFragment = (ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list_fragment);

        findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverListFragment.onRefreshOnClickButoon();
            }
        });
        findViewById(R.id.quick_connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expiry check runs before the password check, so an expired account sees only
                // the expiry message even when its password flag is also set.
                if (prefManager.isValidityExpired()) {
                    Toast.makeText(ConnectActivity.this, "Your validity expired", Toast.LENGTH_LONG).show();
                } else if (prefManager.isPasswordInvalid()) {
                    Toast.makeText(ConnectActivity.this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                } else {
                    serverListFragment.startQuickConnection();
                }
            }
        });
        OpenVPNService.setStateListener(this);
        sendProvisiningRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenVPNService.setStateListener(null);
    }

    /**
     * Fetches the server list off the UI thread, stores it and rebuilds the grid. A failure is
     * shown and the stored list stays.
     */
    public void sendProvisiningRequest() {
        final String url = getString(R.string.provisioning_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body throws NoSuchElementException, which lands in
                // the catch like a network error.
                try (InputStream in = new URL(url).openStream()) {
                    // saveServerConfig throws on an answer that does not parse, so the fragment is
                    // told only after a good answer has been stored.
                    Information.saveServerConfig(ConnectActivity.this, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    serverListFragment.gotProvisiongResponse();
                } catch (Exception e) {
                    Studio.log(TAG, "sendProvisiningRequest: " + e);
                    // The catch runs on the worker thread, so the toast is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConnectActivity.this, R.string.provisioning_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    public void connecting(String name, int attempt) {
        statusText.setText(getString(R.string.status_connecting, name));
    }

    public void disConencted(boolean showMessage) {
        statusText.setText(R.string.status_not_connected);
    }

    /**
     * The engine's report: the tunnel is up, or it stopped.
     */
    @Override
    public void onTunnelStateChanged(boolean up) {
        if (up) {
            prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
            // The server name comes from what was stored earlier with setConnectionWithServer, not
            // from this report.
            statusText.setText(getString(R.string.status_connected, prefManager.getConnectionWithServer()));
            serverListFragment.connectionConnected();
        } else {
            // A stopped tunnel is stored as NOT_CONNECTED, then the status line is reset through
            // disConencted.
            prefManager.setConnectionState(VPN_CONNECTION_STATE.NOT_CONNECTED);
            disConencted(false);
        }
    }
}
