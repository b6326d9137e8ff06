/*
 * Stores the provisioning answer as one JSON string in the provisioning preferences file and
 * parses it again on every read. Each fetch therefore builds a new ServerConfig from the last
 * answer that parsed. The same parse acts as the check on save and as the reader on fetch.
 */
package com.meldero.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the provisioning server's answer and reads it back as a ServerConfig.
 */
public class Information {

    private static final String KEY_SERVER_CONFIG = "server_config";

    /**
     * Stores the answer for fetchServerConfig once it parses; an answer that does not parse
     * throws and leaves the stored one in place.
     */
    public static void saveServerConfig(Context context, String json) throws JSONException {
        // This parse is only a check; its result is dropped, and the raw string is what gets
        // stored.
        parse(json);
        prefs(context).edit().putString(KEY_SERVER_CONFIG, json).apply();
    }

    /**
     * The stored server list, or null when none was stored.
     */
    public static ServerConfig fetchServerConfig(Context context) {
        String json = prefs(context).getString(KEY_SERVER_CONFIG, null);
        try {
            return json == null ? null : parse(json);
        } catch (JSONException e) {
            // A stored string that no longer parses is reported as null, the same as nothing
            // stored.
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("provisioning", Context.MODE_PRIVATE);
    }

    private static ServerConfig parse(String json) throws JSONException {
        ServerConfig config = new ServerConfig();
        // Every key read below is required: a missing or mistyped one throws JSONException, so one
        // bad entry rejects the whole answer; {"servers":[]} yields an empty ServerConfig, not
        // null.
        JSONArray servers = new JSONObject(json).getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            JSONArray snis = server.getJSONArray("sniList");
            ArrayList<String> sniList = new ArrayList<>();
            for (int j = 0; j < snis.length(); j++) {
                sniList.add(snis.getString(j));
            }
            config.servers.add(new ServerDetails(server.getString("name"), server.getString("ip"),
                    server.getInt("port"), server.getInt("protocol"), sniList, server.getString("certificate")));
        }
        return config;
    }
}
