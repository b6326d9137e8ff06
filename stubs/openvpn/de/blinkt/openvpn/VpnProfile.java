package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the OpenVPN engine library's profile, which no registry serves: a name, a UUID and
 * what ConfigParser read from a client config.
 */
public class VpnProfile implements Serializable {

    public String mName;
    public String remoteHost;
    public int remotePort;
    public String proto;
    /**
     * Routes kept outside the tunnel, each "address mask".
     */
    public ArrayList<String> excludedRoutes = new ArrayList<>();
    public String ca;

    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }
}
