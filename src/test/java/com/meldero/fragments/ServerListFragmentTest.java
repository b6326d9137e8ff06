/*
 * Drives ConnectActivity and its ServerListFragment under Robolectric against a provisioning
 * server fed from a temporary copy of the sample list. setUp gives each test its own server and
 * engine. start builds the activity and waits for a given row count. launched plays the host's
 * part of a connection, from the worker's finish through LaunchVPN and consent to the engine's
 * start command. tearDown stops everything and deletes the copy. Tests that rewrite the copy rely
 * on each request reading the file afresh.
 */
package com.meldero.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.pro_tpvpn.R;
import com.meldero.Host;
import com.meldero.NewDashboard.ConnectActivity;
import com.meldero.NewDashboard.ConnectActivity.VPN_CONNECTION_STATE;
import com.meldero.Tunnel.LaunchVPN;
import com.meldero.utilities.CredentialCheck;
import com.meldero.utilities.PrefManager;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The server list as ConnectActivity hosts it, against the provisioning stand-in serving
 * stubs/provisioning/servers.json: 0 ETI Fast udp, 1 ETI WiFi tcp, 2 DU Stream tunnelled,
 * 3 DU WiFi, 4 Global, 5 Social Plus.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListFragmentTest {

    private Path list;
    private HttpServer provisioning;
    private OpenVPNService engine;
    private ActivityController<ConnectActivity> controller;
    private ConnectActivity activity;
    private ServerListFragment fragment;
    private RecyclerView grid;
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        list = Files.createTempFile("servers", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the file.
        Files.copy(Paths.get("stubs/provisioning/servers.json"), list, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        provisioning = Host.provisioning(list);
        engine = Host.engine();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping with delay 0 frees the configured port at once for the next test's server.
        provisioning.stop(0);
        if (fragment != null && fragment.tp != null) {
            fragment.tp.stop();
        }
        Files.delete(list);
    }

    /**
     * start(0) waits for the no-server text instead, since an empty grid never reaches a child
     * count.
     */
    private void start(final int rows) throws Exception {
        controller = Robolectric.buildActivity(ConnectActivity.class).setup().visible();
        activity = controller.get();
        fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list_fragment);
        grid = activity.findViewById(R.id.list_view_server_list);
        prefs = new PrefManager(activity);
        Host.await(() -> rows == 0 ? activity.findViewById(R.id.no_server_text).getVisibility() == View.VISIBLE
                : grid.getChildCount() == rows);
    }

    private View row(int position) {
        return grid.getLayoutManager().findViewByPosition(position);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_server_name)).getText().toString();
    }

    /**
     * Takes an ImageView's drawable, or any other view's background, and returns the resource id
     * it was loaded from, so it can be compared with R.drawable ids.
     */
    private int drawableOf(View view) {
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private void subscribe() {
        // 86,400,000 ms puts the end one day ahead, so isValidityExpired turns false; commit
        // writes before returning, so the next click sees it.
        activity.getSharedPreferences("pro_tpvpn", Context.MODE_PRIVATE).edit()
                .putLong("validity_end", System.currentTimeMillis() + 86_400_000L).commit();
    }

    /**
     * Waits for the connection worker, then does the host's part: LaunchVPN from its intent, the
     * user's VPN consent, and the engine from the intent LaunchVPN starts it with. Returns the
     * profile launched.
     */
    private VpnProfile launched() throws Exception {
        Host.await(() -> fragment.workerAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        // Creating LaunchVPN makes it start Android's consent request, which the next line
        // answers.
        LaunchVPN launchVpn = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
        // the user grants Android's VPN consent
        shadowOf(launchVpn).receiveResult(shadowOf(launchVpn).getNextStartedActivity(), Activity.RESULT_OK, null);
        List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
        // The last started service is the one LaunchVPN has just asked for.
        Intent service = started.get(started.size() - 1);
        assertEquals(OpenVPNService.class.getName(), service.getComponent().getClassName());
        // onStartCommand is called by hand with start id 1; the idle after it delivers what the
        // engine posted to the main looper.
        engine.onStartCommand(service, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The profile is found again by the UUID extra that LaunchVPN was given.
        return ProfileManager.get(activity, launch.getStringExtra(LaunchVPN.EXTRA_KEY));
    }

    private VpnProfile tap(int position) throws Exception {
        row(position).performClick();
        return launched();
    }

    /**
     * Three signs must agree: the stored state, the status text built from the server name, and
     * that row's connected label.
     */
    private void assertConnected(String server, int position) {
        assertEquals(VPN_CONNECTION_STATE.CONNECTED, prefs.getConnectionState());
        assertEquals("Connected to " + server, ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.connected_text).getVisibility());
    }

    @Test
    public void startShowsProvisionedServersWithLogos() throws Exception {
        start(6);
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
        // Logos for positions 0 to 4; position 5 is not checked. Only row 0 has the selected
        // background at start.
        int[] logos = {R.drawable.etisalat, R.drawable.etisalat_wifi, R.drawable.du, R.drawable.du_wifi, R.drawable.default_flag};
        for (int i = 0; i < logos.length; i++) {
            assertEquals(Integer.toString(i), ((TextView) row(i).findViewById(R.id.position_text)).getText().toString());
            assertEquals(logos[i], drawableOf(row(i).findViewById(R.id.server_logo)));
            assertEquals(i == 0 ? R.drawable.selectedserver : R.drawable.serverlistbg, drawableOf(row(i)));
        }
        assertEquals("DU Stream", name(2));
    }

    @Test
    public void onWifiSocialServersAreLeftOut() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is made the active network before start, so onCreate sets networkStatus to 1 and
        // the list is built with five rows, none with Social in its name.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start(5);
        for (int i = 0; i < 5; i++) {
            assertTrue(!name(i).contains("Social"));
        }
    }

    @Test
    public void emptyAnswerShowsNoServerTextAndQuickConnectRefusesOrSaysEmpty() throws Exception {
        // An empty but valid answer: it parses and is stored, so the screen shows the no-server
        // text.
        Files.write(list, "{\"servers\":[]}".getBytes());
        start(0);
        activity.findViewById(R.id.quick_connect_button).performClick();
        // Before subscribe the validity check answers first; afterwards the empty list itself is
        // reported.
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        subscribe();
        activity.findViewById(R.id.quick_connect_button).performClick();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.startConnect).performClick();
        // The start button's 300 ms delay is run off, and still no worker exists for an empty
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(fragment.workerAsyncTask);
    }

    @Test
    public void refreshButtonAsksOnlyWhileNotConnected() throws Exception {
        start(6);
        // The copy is rewritten after start, so only a new request can bring in this one-server
        // list.
        Files.write(list, "{\"servers\":[{\"name\":\"Only\",\"ip\":\"127.0.0.20\",\"port\":443,\"protocol\":6,\"sniList\":[\"a.example.com\"],\"certificate\":\"c\"}]}".getBytes());
        prefs.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
        activity.findViewById(R.id.refresh_button).performClick();
        // Real time is given for a background fetch to land, had the refresh sent one, before the
        // grid is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, grid.getChildCount());

        prefs.setConnectionState(VPN_CONNECTION_STATE.NOT_CONNECTED);
        activity.findViewById(R.id.refresh_button).performClick();
        // Once NOT_CONNECTED, the same click fetches the new answer and the grid shrinks to one
        // row.
        Host.await(() -> grid.getChildCount() == 1);
        assertEquals("Only", name(0));
    }

    @Test
    public void failedRefreshKeepsTheListAndTellsTheUser() throws Exception {
        start(6);
        // With the server gone the fetch fails and the toast appears, while the stored six-server
        // list stays; rebuilding from it still gives six rows.
        provisioning.stop(0);
        fragment.onRefresh();
        Host.await(() -> "Could not refresh the server list".equals(ShadowToast.getTextOfLatestToast()));
        fragment.gotProvisiongResponse();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, grid.getChildCount());
    }

    @Test
    public void rowTapIsRefusedWhileExpiredOrPasswordInvalid() throws Exception {
        start(6);
        row(1).performClick();
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        subscribe();
        // With validity set, the password flag alone refuses the tap: no worker, no started
        // activity, and the state left at NOT_CONNECTED.
        activity.getSharedPreferences("pro_tpvpn", Context.MODE_PRIVATE).edit().putBoolean("password_invalid", true).commit();
        row(1).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Password has changed"));
        assertNull(fragment.workerAsyncTask);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
    }

    @Test
    public void tappingRowsConnectsEachProtocolAndDisconnectIconStops() throws Exception {
        start(6);
        subscribe();
        VpnProfile tcp = tap(1);
        // A plain row: the profile keeps the server's address and port, and its route list holds
        // that address with mask 255.255.255.0.
        assertEquals(Arrays.asList("127.0.0.12", 443, "tcp", "[127.0.0.12 255.255.255.0]"),
                Arrays.asList(tcp.remoteHost, tcp.remotePort, tcp.proto, tcp.excludedRoutes.toString()));
        assertTrue(tcp.ca.contains("MIIBsample12CA"));
        assertConnected("ETI WiFi", 1);
        assertEquals(View.GONE, row(0).findViewById(R.id.connected_text).getVisibility());

        VpnProfile udp = tap(0);
        assertEquals(Arrays.asList("127.0.0.11", 1194, "udp"), Arrays.asList(udp.remoteHost, udp.remotePort, udp.proto));
        assertConnected("ETI Fast", 0);

        VpnProfile tunnelled = tap(2);
        assertEquals(Arrays.asList("127.0.0.1", "tcp", "[127.0.0.13 255.255.255.255]"),
                Arrays.asList(tunnelled.remoteHost, tunnelled.proto, tunnelled.excludedRoutes.toString()));
        assertTrue(tunnelled.remotePort >= 1196 && tunnelled.remotePort <= 1214);
        // Connecting shows that something listens on that port.
        new Socket("127.0.0.1", tunnelled.remotePort).close();
        assertConnected("DU Stream", 2);

        row(2).findViewById(R.id.disconnect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the disconnect tap the test expects the engine to have no management.
        assertNull(engine.getManagement());
        assertEquals(VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.GONE, row(2).findViewById(R.id.connected_text).getVisibility());

        // a worker that the disconnect cancels while it sets up the tunnel
        Thread.currentThread().interrupt();
        // With the test thread's interrupt flag set just before, executeTask is expected to start
        // no LaunchVPN and to leave no port from 1196 to 1214 listening.
        fragment.executeTask(new SelectedServer("127.0.0.13", 443, 7, new ArrayList<>(Arrays.asList("a.example.com")), "c"),
                activity, CredentialCheck.RequestType.SELECTED_SERVER);
        // Thread.interrupted also clears the flag, so it does not carry into later tests.
        assertTrue(Thread.interrupted());
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (int port = 1196; port <= 1214; port++) {
            // Each probe expects ConnectException, meaning nothing listens on that port; a
            // connection that succeeds fails the test.
            try (Socket proxy = new Socket("127.0.0.1", port)) {
                fail("proxy left listening on " + port);
            } catch (ConnectException stopped) {
            }
        }
    }

    @Test
    public void startButtonConnectsAfter300msOnlyWhileNotConnected() throws Exception {
        start(6);
        subscribe();
        activity.findViewById(R.id.startConnect).performClick();
        // Right after the click no worker exists yet; only after 300 ms does the connection to row
        // 0 start.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.workerAsyncTask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("127.0.0.11", launched().remoteHost);

        // Held to show that the second click, made while connected, starts no new worker.
        AsyncTask<Object, Integer, Integer> worker = fragment.workerAsyncTask;
        activity.findViewById(R.id.startConnect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(worker, fragment.workerAsyncTask);
        assertEquals(VPN_CONNECTION_STATE.CONNECTED, prefs.getConnectionState());
    }

    @Test
    public void configTheParserRefusesStartsNoVpn() throws Exception {
        // An entry with port 0 still lists as one row, but tapping it ends with the worker
        // finished and no LaunchVPN started.
        Files.write(list, "{\"servers\":[{\"name\":\"Broken\",\"ip\":\"127.0.0.21\",\"port\":0,\"protocol\":6,\"sniList\":[\"a.example.com\"],\"certificate\":\"c\"}]}".getBytes());
        start(1);
        subscribe();
        row(0).performClick();
        Host.await(() -> fragment.workerAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheScreenStopsTheEngineAndUnbindsOnce() throws Exception {
        start(6);
        subscribe();
        tap(1);
        // Pausing, stopping and destroying the screen while connected must stop the engine, store
        // NOT_CONNECTED and unbind exactly one service connection.
        controller.pause().stop().destroy();
        assertNull(engine.getManagement());
        assertEquals(VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
