package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine library's service, which no registry serves; the engine itself
 * is a device-level part and is not rebuilt. Started with a stored profile's UUID it reports the
 * tunnel up; stopVPN reports it stopped. No tunnel is built.
 */
public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "profile_uuid";

    /**
     * Told on the main thread when the tunnel comes up or stops.
     */
    public interface StateListener {
        void onTunnelStateChanged(boolean up);
    }

    private static StateListener stateListener;

    private final IBinder binder = new LocalBinder();
    private VpnProfile running;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (running == null) {
            stopSelf(startId);
        } else {
            ProfileManager.prefs(this).edit().putString(ProfileManager.KEY_CONNECTED, running.getUUID().toString()).apply();
            report(true);
        }
        return START_NOT_STICKY;
    }

    /**
     * The running tunnel's management, or null while none runs.
     */
    public OpenVPNService getManagement() {
        return running == null ? null : this;
    }

    /**
     * replaceConnection is ignored here, whereas the library's service passes it on to the running
     * management connection.
     */
    public boolean stopVPN(boolean replaceConnection) {
        running = null;
        report(false);
        stopSelf();
        return true;
    }

    private static void report(boolean up) {
        if (stateListener != null) {
            stateListener.onTunnelStateChanged(up);
        }
    }
}
