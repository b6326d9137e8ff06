/*
 * Holds servers in answer order; Information.parse fills the list.
 */
package com.meldero.Provisioning;

import java.util.ArrayList;

/**
 * The server list of one provisioning answer.
 */
public class ServerConfig {

    public ArrayList<ServerDetails> servers = new ArrayList<>();
}
