/*
 * Shows the provisioned servers in a two-column grid and starts or stops a VPN connection to the
 * chosen one. The fragment binds to OpenVPNService, fills serversDetailList from
 * Information.fetchServerConfig, and keeps the connection state and the connected server name in
 * PrefManager, which the rows read when they are drawn. A row tap, the connect button or
 * startQuickConnection leads to startConnection. That method resets the previous session through
 * disconnectConnection and then runs executeTask on an AsyncTask worker. For protocols other than
 * 5 and 6, executeTask starts a local TcpProxy first; configureAndStartVpn then parses a generated
 * OpenVPN config into a saved profile and hands its UUID to LaunchVPN. The host activity must be a
 * ConnectActivity, since several methods cast getActivity() to it.
 */
package com.meldero.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.pro_tpvpn.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.meldero.Configuration.ClientConfig;
import com.meldero.NewDashboard.ConnectActivity;
import com.meldero.Provisioning.Information;
import com.meldero.Provisioning.ServerConfig;
import com.meldero.Provisioning.ServerDetails;
import com.meldero.Tunnel.Config;
import com.meldero.Tunnel.Constants;
import com.meldero.Tunnel.LaunchVPN;
import com.meldero.utilities.CredentialCheck;
import com.meldero.utilities.PrefManager;
import com.meldero.utilities.Studio;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

import meldero.hu.blint.ssldroid.TcpProxy;

/**
 * Registered as the swipe layout's refresh listener in setEventListner, so a pull-down gesture
 * calls onRefresh.
 */
public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    // Log
    private String TAG = ServerListFragment.class.getSimpleName();

    //Views
    private RecyclerView serverListContainer;
    private GridLayoutManager mLayoutManager;
    Button startConnect;
    private ServerListAdapterOLD mAdapter;
    /**
     * The fragment's current server list. setRecyclerView replaces this reference rather than
     * filling it, and gives each new list to a new adapter. Row taps and EstablishConnection index
     * into this field.
     */
    ArrayList<ServerDetails> serversDetailList = new ArrayList<>();
    private Random randomGenerator;
    /**
     * Set and cleared by mConnection, and null until the bind completes.
     */
    protected OpenVPNService mService;
    public FloatingActionButton floating_action_button;
    private SwipeRefreshLayout swipeRefreshLayout;
    PrefManager prefManager;
    private TextView noServerText;

    /**
     * A value of -1 means no row. disconnectConnection and connectionConnected clear isSelected at
     * these positions before resetting them, so any other value must be a valid index into
     * serversDetailList. selectedPosition, together with a row's isSelected flag, decides whether
     * that row shows its connect or disconnect icon.
     */
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    public int prevSelectedPosition = -1;
    /**
     * Proxy that executeTask creates for tunnelled protocols. It is stopped before a new one is
     * made, on disconnect, when the worker is interrupted, and in onDestroy.
     */
    TcpProxy tp;
    /**
     * Holds at most one worker. createWorkerAsyncTask cancels and replaces it before starting
     * another, and disconnectConnection cancels it with an interrupt.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    Config config = new Config();
    boolean mBound = false;
    private boolean isRefreshList = false;
    /**
     * Row index of the chosen server, set by a row tap. As an int field it starts at 0, so before
     * any tap EstablishConnection targets the first server and the first row is drawn highlighted.
     */
    public int serverConnectNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running, so mService becomes available
        // for stopVPN without the VPN being started.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        prefManager = new PrefManager(getActivity());

    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to OpenVPNService, cast the IBinder and get the service instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            // The cast to LocalBinder only works when the service runs in this app's process and
            // returns that binder type.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }

    /**
     * set envent listener here
     *
     * @param view
     */
    private void setEventListner(final View view) {

        // These views must exist in layout_server_list_fragment, or the calls below fail on null.
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = view.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(ServerListFragment.this);
        //set false to make sure loader is disabled
        swipeRefreshLayout.setRefreshing(false);

        floating_action_button = view.findViewById(R.id.floating_action_button);

        // Clicking this button only logs the refresh flag.
        floating_action_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("onClick", "floating_action_button" + isRefreshList);
            }
        });

        // startConnect is looked up in onViewCreated before this method runs; calling
        // setEventListner earlier would throw a NullPointerException here.
        startConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while connecting or connected is ignored; only the NOT_CONNECTED state
                // starts a connection.
                if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED) {
                    EstablishConnection();
                }
            }
        });


    }
    /**
     * Starts the server at serverConnectNumber after closing any current session, but only while
     * the account is neither expired nor flagged with a changed password. Otherwise it shows the
     * matching toast.
     */
    public void EstablishConnection() {

        if (serverConnectNumber >= 0) {

            if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                // Closes the current session in both the fragment and the activity before the
                // delayed start below.
                disconnectConnection(false);
                ((ConnectActivity) getActivity()).disConencted(false);

                // The start is delayed 300 ms after the disconnect above. serverConnectNumber is
                // read when the runnable fires, so a row tap within that window changes which
                // server is started. A refresh can leave the list shorter than that position, or
                // empty, and then nothing is started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (serverConnectNumber < serversDetailList.size())
                            startConnection(serversDetailList.get(serverConnectNumber));

                    }
                }, 300);
            } else if (prefManager.isValidityExpired()) {
                // Expiry is checked before the password flag, so when both are set only the expiry
                // message is shown.
                Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
            } else if (prefManager.isPasswordInvalid()) {
                Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bind to OpenVPNService
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Both views must be found before setEventListner and setRecyclerView, which use them
        // straight away.
        noServerText = view.findViewById(R.id.no_server_text);
        startConnect = view.findViewById(R.id.startConnect);
        OmLogger.logger.info("ServerList", "On view created");

        setEventListner(view);
        setRecyclerView();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");

        // Closes the VPN and the proxy before unbinding, while mService may still be set.
        stopVPN();
        if (tp != null)
            tp.stop();

        if (mConnection != null) {
            // mConnection is nulled after unbinding, so a second pass through onDestroy skips
            // unbindService.
            getActivity().unbindService(mConnection);
            mConnection = null;
        }

    }

    /**
     * Rebuilds the list and the grid from the stored provisioning data. It is called from
     * onViewCreated, onResume and gotProvisiongResponse, and each call installs a fresh adapter
     * and a fresh layout manager.
     */
    public void setRecyclerView() {

        // Activity.runOnUiThread runs the block at once when called on the main thread, so the
        // list is replaced before the adapter below is built. From another thread the block is
        // only posted, and the adapter would get the old list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfig config = Information.fetchServerConfig(getContext());
                // When no config is stored, the previous list and noServerText visibility stay as
                // they were.
                if (config != null) {
                    OmLogger.logger.info("ServerList", "ServerConfig not null");
                    // In network status 1, servers whose upper-cased name contains SOCIAL are
                    // dropped. For example, "Social Gaming" becomes "SOCIAL GAMING" and is left
                    // out, while "Premium 2" stays.
                    if (ConnectActivity.networkStatus == 1) {
                        ArrayList<ServerDetails> wifiServerList = new ArrayList<ServerDetails>();
                        for (int i = 0; i < config.servers.size(); i++) {
                            if (!config.servers.get(i).getName().toUpperCase().contains("SOCIAL"))
                                wifiServerList.add(config.servers.get(i));

                        }

                        serversDetailList = wifiServerList;
                    } else {
                        // In every other status the config's own list object is used as is, not a
                        // filtered copy.
                        serversDetailList = config.servers;
                    }


                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());

                    if (serversDetailList.size() > 0) {
                        noServerText.setVisibility(View.GONE);
                    } else {
                        noServerText.setVisibility(View.VISIBLE);
                    }


                }
            }
        });


        // The adapter keeps a reference to whatever serversDetailList points at right now.
        mAdapter = new ServerListAdapterOLD(getActivity(), serversDetailList);
        mLayoutManager = new GridLayoutManager(getActivity(), 2);


        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());


        serverListContainer.setAdapter(mAdapter);
        // Ends any pull-to-refresh spinner once the list has been rebuilt.
        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onRefresh() {
        ((ConnectActivity) getActivity()).sendProvisiningRequest();
    }

    public void onRefreshOnClickButoon() {

        // isRefreshList stops repeated presses from sending several requests, and no refresh is
        // allowed while connecting or connected.
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED && !isRefreshList) {
            isRefreshList = true;
            serverListContainer.setClickable(false);
            swipeRefreshLayout.setRefreshing(true);
            ((ConnectActivity) getActivity()).sendProvisiningRequest();
            // After 3000 ms the spinner and clickability are restored, whether or not a response
            // has arrived.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    serverListContainer.setClickable(true);
                    isRefreshList = false;

                }
            }, 3000);
        }


    }


    public void slideIn(View v) {

        // slideIn and slideOut only toggle visibility. INVISIBLE keeps the view's space, so
        // swapping the connect and disconnect icons does not shift the row layout.
        v.setVisibility(View.VISIBLE);
    }


    public void slideOut(View v) {
        v.setVisibility(View.INVISIBLE);

    }

    /**
     * Connection establishment
     *
     * @param serverDetails
     */
    public void startConnection(ServerDetails serverDetails) {

        // Passing true leaves the stored state at CONNECTING after the teardown, instead of
        // NOT_CONNECTED.
        disconnectConnection(true);

        // The name is stored before the rows are redrawn, so configureRow can match it against
        // each row's displayed name.
        prefManager.setConnectionWithServer(serverDetails.getName());

        SelectedServer selectedServer = new SelectedServer(
                serverDetails.getIp(),
                serverDetails.getPort(),
                serverDetails.getProtocol(),
                serverDetails.getSniList(),
                serverDetails.getCertificate());

        Studio.log(TAG, "startConnection: ServerDetails:- " + serverDetails.getIp() + " port:- " + serverDetails.getPort() + " sniList:- " + serverDetails.getSniList() + " Protocol:- " + serverDetails.getProtocol());

        // The tunnel and VPN setup runs off the main thread, while the state and the activity's
        // connecting screen are updated here at once.
        createWorkerAsyncTask(selectedServer, getActivity(), CredentialCheck.RequestType.SELECTED_SERVER);
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivity) getActivity()).connecting(serverDetails.getName(), 0);
    }

    /**
     * Vpn stops from here
     */
    private void stopVPN() {
        // If the service is not bound yet, mService is null. The resulting exception is caught and
        // printed, and the profile has already been marked disconnected by then.
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");

        try {
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());

            if (mService.getManagement() != null) {

                mService.getManagement().stopVPN(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fragment to an idle state. It cancels the worker, clears the row selection
     * flags, records NOT_CONNECTED with no server, redraws the grid, and stops the VPN and the
     * proxy. startConnection passes true so that the state ends as CONNECTING.
     */
    public void disconnectConnection(boolean havetoShowConnecting) {
        if (workerAsyncTask != null) {
            workerAsyncTask.cancel(true);
        }
        // Both positions must still be valid indices into serversDetailList when they are not -1.
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;


        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");

        selectedPosition = -1;
        imageType = 0;
        // The redraw uses the cleared selection and the stored connection name, so every row loses
        // its connected look.
        mAdapter.notifyDataSetChanged();
        stopVPN();
        if (tp != null)
            tp.stop();

        if (havetoShowConnecting)
            prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
    }

    /**
     * Clears the row selection after a connection is made and redraws, leaving the stored state
     * and server name untouched.
     */
    public void connectionConnected() {

        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the AsyncTask worker thread, so it must not touch views. It builds the tunnel
     * settings, starts the proxy when the protocol needs one, and then configures the VPN.
     */
    public void executeTask(SelectedServer server, Context ctx,
                            CredentialCheck.RequestType requestType) {
        if (requestType == CredentialCheck.RequestType.SELECTED_SERVER) {
            // This local Config shadows the field of the same name; only this instance reaches the
            // proxy and configureAndStartVpn.
            Config config = new Config();
            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();
            // local tunnel port in the range 1196..1214
            int randomInt = randomGenerator.nextInt(19) + 1;
            int apiPort = 1195;
            // Example: nextInt returns 7, so randomInt is 8 and the local port is 1195 + 8 = 1203.
            config.setLocalPort(apiPort + randomInt);
            config.setClientChildCount(1);
            config.setClientMppc(20000);
            config.setRemoteIp(server.ip);
            config.setRemotePort(server.port);
            // sniList must hold at least one entry. This runs on the worker thread.
            config.setSni(server.sniList.get(0));


            // UDP (5) and TCP (6) connect directly; other protocols go through the local tunnel
            if (server.protocol != 5 && server.protocol != 6) {
                OmLogger.logger.info(TAG, "InLocalTunnel");

                if (tp != null) {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }

                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());

                // The proxy listens on the random local port and forwards to the server's address
                // and port, using the first SNI entry.
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(), "", "", config.getSni(), ctx);

                try {
                    // A failure in serve is only logged. Execution still reaches the interrupt
                    // check and the VPN setup.
                    tp.serve();
                } catch (Exception e) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));

                }

            }

            // disconnectConnection cancels this worker with an interrupt. A worker cancelled while
            // it set up the tunnel stops that proxy and launches no VPN.
            if (Thread.currentThread().isInterrupted()) {
                if (tp != null)
                    tp.stop();
                return;
            }
            configureAndStartVpn(server, config, ctx, server.cert);
        }


    }

    /**
     * Starts the worker for a selected server. If one already exists, it is cancelled with an
     * interrupt, the field is cleared, and the method calls itself once, which then takes the
     * first branch.
     */
    private void createWorkerAsyncTask(final SelectedServer selectedServer, final Context ctx,
                                       final CredentialCheck.RequestType requestType) {

        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected void onCancelled(Integer integer) {
                    super.onCancelled(integer);
                    Log.d("AsynkTask", "Oncancelled ==" + integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object[] objects) {

                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(selectedServer, ctx, requestType);
                    // The result is always null, so onCancelled(Integer) receives null.
                    return null;
                }
            };
            // execute uses AsyncTask's serial executor, so a new worker starts only after any
            // earlier doInBackground has returned.
            workerAsyncTask.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());

            workerAsyncTask = null;
            createWorkerAsyncTask(selectedServer, ctx, requestType);
        }
    }

    /**
     * Builds an OpenVPN config per protocol and launches it. Protocol 6 uses tcp and protocol 5
     * uses udp, both straight to the server. Any other protocol uses tcp through 127.0.0.1.
     * A failure is printed and reported to ConnectActivity as a stopped tunnel.
     */
    private void configureAndStartVpn(SelectedServer server, Config config, Context ctx, String cert) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {
            // Protocol 6 connects over tcp straight to the server's IP and port. The server
            // address is passed as the excluded route.
            if (server.protocol == 6) {
                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(server.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp(server.ip);
                clientConfig.setSubnet("255.255.255.0");
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                // Cipher, compression and replay are set a second time here, after the first
                // values. If the setters overwrite, createConfig uses these later values.
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                StringBuilder sb = clientConfig.createConfig(ctx, cert);
                Log.d(TAG, "configureAndStartVpn: InTcp");
                String cng = sb.toString();
                OmLogger.logger.debug("HomeActivity", "ng == " + cng);
                // A blank config falls back to startVPN(ctx), which reuses a profile saved earlier
                // under the fixed name.
                if (cng != null && cng.trim().length() > 0) {
                    VpnProfile vpProfile = saveProfile(cng.getBytes(), ctx);
                    // saveProfile throws on any parse or save failure. Then no VPN is launched
                    // and the no-config fallback is not tried.
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }

            } else if (server.protocol == 5) {
                // Protocol 5 mirrors the tcp branch, with udp as the transport and the server's
                // port.
                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("udp");
                clientConfig.setLocalPort(server.port);
                Studio.log("TESTINGG UDPPort", String.valueOf(server.port));
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setSubnet("255.255.255.0");
                clientConfig.setIp(server.ip);
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                StringBuilder sb = clientConfig.createConfig(ctx, cert);
                String cng = sb.toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + cng);
                if (cng != null && cng.trim().length() > 0) {
                    VpnProfile vpProfile = saveProfile(cng.getBytes(), ctx);
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            } else {
                // Every other protocol sends OpenVPN over tcp to the local proxy that executeTask
                // started.
                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(1195);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setSubnet("255.255.255.255");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp("127.0.0.1");
                // This replaces the 1195 set above with the proxy's random port, for example 1203,
                // so OpenVPN reaches the tunnel.
                clientConfig.setLocalPort(config.getLocalPort());
                clientConfig.setExcludedRoutes(config.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                StringBuilder sb = clientConfig.createConfig(ctx, cert);
                String cng = sb.toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + cng);

                if (cng != null && cng.trim().length() > 0) {
                    VpnProfile vpProfile = saveProfile(cng.getBytes(), ctx);
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            }
        } catch (Exception e) {
            // ctx is the activity passed in from startConnection, so the cast to ConnectActivity
            // holds on this path.
            e.printStackTrace();
            // No VPN was launched, so the screen leaves the connecting state.
            ((ConnectActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ConnectActivity) ctx).onTunnelStateChanged(false);
                }
            });
        }
    }

    /**
     * Starts LaunchVPN for an existing profile; LaunchVPN finds the profile by the UUID string in
     * the extra.
     */
    public void startVPN(VpnProfile profile, Context ctx) {
        Intent intent = new Intent(ctx, LaunchVPN.class);
        // Both startVPN overloads pass the profile UUID to LaunchVPN under this same extra key.
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }

    /**
     * Fallback used when the generated config is blank; it looks the profile up by the same fixed
     * name that saveProfile assigns.
     */
    private void startVPN(Context ctx) {
        ProfileManager pm = ProfileManager.getInstance(ctx);
        VpnProfile profile = pm.getProfileByName(Constants.VPN_PROFILE_NAME);

        // Returns without a launch when no such profile exists, leaving the stored state at
        // CONNECTING.
        if (profile == null) {
            return;
        }

        Intent intent = new Intent(ctx, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }


    /**
     * Parses the config text and stores it as a profile under the fixed name. Throws on any
     * failure.
     */
    private VpnProfile saveProfile(byte[] cng, Context ctx) {
        ConfigParser cp = new ConfigParser();

        try {
            ByteArrayInputStream is = new ByteArrayInputStream(cng);
            InputStreamReader isr = new InputStreamReader(is);
            cp.parseConfig(isr);
            VpnProfile vp = cp.convertProfile();
            ProfileManager pm = ProfileManager.getInstance(ctx);

            // The fixed name lets startVPN(ctx) find this profile later. addProfile, saveProfile
            // and then saveProfileList store the profile and the updated profile list.
            vp.mName = Constants.VPN_PROFILE_NAME;
            pm.addProfile(vp);
            pm.saveProfile(ctx, vp);
            pm.saveProfileList(ctx);

            return vp;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Connects to a random server from the current list. For a list of 4, nextInt(4) yields 0 to
     * 3, so any entry can be chosen.
     */
    public void startQuickConnection() {
        if (serversDetailList.size() > 0) {

            randomGenerator = new Random();
            int randomInt = randomGenerator.nextInt(serversDetailList.size());
            startConnection(serversDetailList.get(randomInt));
        } else {
            Toast.makeText(getActivity(), "Server list is empty", Toast.LENGTH_LONG).show();
        }
    }

    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");
        // The list is only rebuilt when no fragment tagged "CF" is attached to the activity.
        ConnectionFragment cf = (ConnectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CF");
        if (cf == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // This reads the list from before the rebuild; setRecyclerView sets the
                    // visibility again from the new list.
                    if (serversDetailList.size() > 0) {
                        noServerText.setVisibility(View.GONE);
                    } else {
                        noServerText.setVisibility(View.VISIBLE);
                    }

                    setRecyclerView();
                    // Notifies the fresh adapter that setRecyclerView has just installed.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e("ServerList", "Setting recycle view");
        ConnectionFragment cf = (ConnectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CF");
        // Same rebuild as gotProvisiongResponse, so returning to the screen picks up any newly
        // stored server config.
        if (cf == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRecyclerView();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Binds one grid cell per server. It reads the fragment's selection fields and PrefManager to
     * choose each row's highlight, connected label and icons.
     */
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {

        private ArrayList<ServerDetails> list = new ArrayList<>();


        private Context mContext;

        public ServerListAdapterOLD(Context mContext,
                                    ArrayList<ServerDetails> list) {
            this.mContext = mContext;
            // Keeps the passed list by reference; later changes to that list show on the next
            // notify.
            this.list = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ServerDetails rowObj = list.get(position);
            configureRow(holder, rowObj, position);
        }

        @Override
        public int getItemCount() {
            // A null list is shown as an empty grid instead of throwing.
            return list == null ? 0 : list.size();
        }

        private void configureRow(final MyViewHolder holder, final ServerDetails server, final int position) {
            holder.getTvServerName().setText(server.getName());
            // The row shows its own zero-based index.
            holder.getPositionText().setText(Integer.toString(position));

            // Logos are picked by substrings of the lower-cased name. "eti" is checked before
            // "du", so a name containing both gets the first logo, and "wifi" selects that logo's
            // wifi variant.
            if (server.getName().toLowerCase().contains("eti")) {
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), server.getName().toLowerCase().contains("wifi") ? R.drawable.etisalat_wifi : R.drawable.etisalat));

            } else if (server.getName().toLowerCase().contains("du")) {
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), server.getName().toLowerCase().contains("wifi") ? R.drawable.du_wifi : R.drawable.du));

            } else {
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));

            }

            // The listener is set again on every bind, replacing the one from the view's previous
            // row.
            holder.disconnectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disconnectConnection(false);
                    ((ConnectActivity) getActivity()).disConencted(false);
                }
            });

            holder.clickableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index this row was bound with. It becomes the target that
                    // EstablishConnection and the highlight use.
                    serverConnectNumber = position;
                    ((ConnectActivity) getActivity()).serverName = server.getName();

                    if (prefManager.isValidityExpired() || prefManager.isPasswordInvalid()) {

                        if (prefManager.isValidityExpired()) {
                            Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                        } else if (prefManager.isPasswordInvalid()) {
                            Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }


                    } else {
                        // The server is read from the fragment's list at that index. Because
                        // startConnection calls disconnectConnection, the adapter is notified and
                        // the highlight moves to the tapped row.
                        startConnection(serversDetailList.get(position));
                    }
                }
            });

            if (position == serverConnectNumber) {
                Log.e("clickableRow", "position :" + position);
                // The drawable is found by name at bind time and applied as the row background.
                int resourceId = getResources().getIdentifier("@drawable/selectedserver", null, getActivity().getPackageName());
                Drawable drawable = getResources().getDrawable(resourceId);
                holder.clickableRow.setBackground(drawable);
            } else {
                Log.e("clickableRow", "position :" + position);
                int resourceId = getResources().getIdentifier("@drawable/serverlistbg", null, getActivity().getPackageName());
                Drawable drawable = getResources().getDrawable(resourceId);
                holder.clickableRow.setBackground(drawable);

            }

            // A row is drawn as connected only when its displayed name matches the stored server
            // name, ignoring case, and the state is CONNECTED. A matching name while CONNECTING or
            // NOT_CONNECTED gets the plain look.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED) {
                    holder.getConnectedText().setVisibility(View.VISIBLE);
                    holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.madeena_yellow_color));
                    holder.rowContent.setBackgroundColor(getResources().getColor(R.color.madeena_selection_background));
                } else {
                    holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                    holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                    holder.getConnectedText().setVisibility(View.GONE);
                }


            } else {
                holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.getConnectedText().setVisibility(View.GONE);
            }


            // Icons appear only on the row at selectedPosition whose isSelected flag is set. That
            // row shows disconnect when it is the stored server and connect otherwise; every other
            // row hides both icons.
            if (position == selectedPosition) {
                if (server.isSelected) {
                    if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    } else {
                        slideOut(holder.disconnectImage);

                        slideIn(holder.connectImage);
                    }


                } else {
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);

                }

            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }
        }
    }


    /**
     * Caches the child views of server_list_item so configureRow does not look them up again on
     * each bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvServerName;
        private TextView positionText;

        public RelativeLayout clickableRow, rowContent;
        public ImageView connectImage, disconnectImage;
        public LinearLayout clickedRowSideLine;

        private boolean isServerSelected = false;
        private TextView connectedText;
        private RelativeLayout connecLayout;
        private ImageView serverLogo;

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }

        /**
         * Each id must exist in server_list_item, or the matching field stays null and
         * configureRow fails when it uses that field.
         */
        public MyViewHolder(View view) {
            super(view);

            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            connecLayout = view.findViewById(R.id.connect_layout);
            serverLogo = view.findViewById(R.id.server_logo);
        }

        public void onClick(View v) {
        }

    }

}
