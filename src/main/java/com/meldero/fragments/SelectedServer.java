/*
 * Bundles one server's address, port, protocol, server names and CA text as public fields for the
 * connection worker.
 */
package com.meldero.fragments;

import java.util.ArrayList;

/**
 * The server a connection is being made to, as the worker reads it.
 */
public class SelectedServer {

    public String ip;
    public int port;
    public int protocol;
    /**
     * Holds the caller's list itself, not a copy.
     */
    public ArrayList<String> sniList;
    public String cert;

    public SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
