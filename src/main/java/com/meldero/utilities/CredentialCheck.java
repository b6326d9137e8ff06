/*
 * Holds the request kinds; SELECTED_SERVER is the only one.
 */
package com.meldero.utilities;

/**
 * Kinds of request the connection worker serves.
 */
public class CredentialCheck {

    public enum RequestType {
        SELECTED_SERVER
    }
}
