/*
 * Collects the settings of one client profile through setters and turns them, in createConfig,
 * into OpenVPN config text: the client name on its own line, then one directive per line, ending
 * with the given certificate inside a ca block. Setters only store, so they may be called in any
 * order and any number of times before createConfig.
 */
package com.meldero.Configuration;

import android.content.Context;

/**
 * Builds an OpenVPN client config from the values set on it; a value set twice counts as set
 * last.
 */
public class ClientConfig {

    /**
     * Written as the config's first line, alone and before any directive.
     */
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private String subnet;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * The port OpenVPN connects to at ip.
     */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * An address routed outside the tunnel, with the subnet as its mask.
     */
    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /**
     * The config text, with cert inlined as the CA.
     */
    public StringBuilder createConfig(Context context, String cert) {
        StringBuilder sb = new StringBuilder();
        sb.append(clientName).append('\n');
        sb.append("dev tun\n");
        sb.append("proto ").append(protocol).append('\n');
        sb.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        sb.append("cipher ").append(cipherMethod).append('\n');
        sb.append("comp-lzo ").append(compression ? "yes" : "no").append('\n');
        // The no-replay directive appears only when replay is false; with replay true nothing is
        // written for it.
        if (!replay) {
            sb.append("no-replay\n");
        }
        sb.append("verb ").append(verbLevel).append('\n');
        sb.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        sb.append("<ca>\n").append(cert).append("\n</ca>\n");
        return sb;
    }
}
