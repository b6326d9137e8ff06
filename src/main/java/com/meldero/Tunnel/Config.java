/*
 * Carries the address settings of one tunnel as plain fields; setters only store and getters only
 * return, with no checks on ports or addresses.
 */
package com.meldero.Tunnel;

/**
 * Addresses of one tunnel: the local end OpenVPN connects to and the remote server.
 */
public class Config {

    private String localIp;
    /**
     * localPort and remotePort read as 0 until set; no range is enforced here.
     */
    private int localPort;
    private String remoteIp;
    private int remotePort;
    /**
     * sni reads back as null until setSni is called.
     */
    private String sni;
    private int clientChildCount;
    private int clientMppc;

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }

    public void setClientChildCount(int clientChildCount) {
        this.clientChildCount = clientChildCount;
    }

    public void setClientMppc(int clientMppc) {
        this.clientMppc = clientMppc;
    }
}
