/*
 * Holds fixed values shared by the tunnel code.
 */
package com.meldero.Tunnel;

public class Constants {

    /**
     * Name the connection profile is saved under.
     */
    public static final String VPN_PROFILE_NAME = "pro_tpvpn";
}
