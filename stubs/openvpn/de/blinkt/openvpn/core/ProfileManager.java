package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in for the OpenVPN engine library's profile store, which no registry serves: keeps the
 * profiles in memory, each in its own file, and their list in preferences.
 */
public class ProfileManager {

    private static final String PREFS = "VPNList";
    private static final String KEY_LIST = "vpnlist";
    static final String KEY_CONNECTED = "lastConnectedProfile";

    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : prefs(context).getStringSet(KEY_LIST, new HashSet<String>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.addProfile((VpnProfile) in.readObject());
                } catch (Exception e) {
                    // a profile that cannot be read is left out
                }
            }
        }
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored profile with this UUID, or null.
     */
    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /**
     * Forgets which profile the engine last ran, so it is not started again on its own.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(KEY_CONNECTED).apply();
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws java.io.IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
    }

    public synchronized void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(KEY_LIST, new HashSet<>(profiles.keySet())).apply();
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                return profile;
            }
        }
        return null;
    }
}
