/*
 * Holds one server entry as parsed: fields are fixed at construction and read through getters,
 * while isSelected is the one public flag that can change.
 */
package com.meldero.Provisioning;

import java.util.ArrayList;

/**
 * One provisioned VPN server.
 */
public class ServerDetails {

    private String name;
    private String ip;
    private int port;
    private int protocol;
    private ArrayList<String> sniList;
    private String certificate;
    public boolean isSelected = false;

    public ServerDetails(String name, String ip, int port, int protocol, ArrayList<String> sniList, String certificate) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        // The list is kept as given, so getSniList hands back the same instance and changes made
        // through it affect this server.
        this.sniList = sniList;
        this.certificate = certificate;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    public ArrayList<String> getSniList() {
        return sniList;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
