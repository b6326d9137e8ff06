package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the OpenVPN engine library's config parser, which no registry serves: reads an
 * OpenVPN client config's directives and inline blocks, and turns them into a VpnProfile.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /**
     * Each directive's argument lists, in the order they appear; an inline block is one argument.
     */
    private final HashMap<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while ((line = br.readLine()) != null && !line.trim().equals("</" + tag + ">")) {
                    body.append(line).append('\n');
                }
                if (line == null) {
                    throw new ConfigParseError("Unterminated <" + tag + ">");
                }
                add(tag, Arrays.asList(body.toString().trim()));
            } else {
                // Splitting on whitespace keeps a quoted argument's words apart, unlike the
                // library's parser, which treats a quoted string as one argument.
                List<String> words = Arrays.asList(line.split("\\s+"));
                add(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    private void add(String directive, List<String> args) {
        if (!options.containsKey(directive)) {
            options.put(directive, new ArrayList<List<String>>());
        }
        options.get(directive).add(args);
    }

    private List<String> last(String directive) {
        List<List<String>> all = options.get(directive);
        return all == null ? null : all.get(all.size() - 1);
    }

    /**
     * The profile for the parsed config; a config without a usable remote is refused.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        // Only remote, proto, net_gateway routes and ca are read, whereas the library's parser
        // maps many other directives into the profile.
        List<String> remote = last("remote");
        if (remote == null || remote.isEmpty()) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.remoteHost = remote.get(0);
        profile.remotePort = remote.size() > 1 ? Integer.parseInt(remote.get(1)) : 1194;
        if (profile.remotePort < 1 || profile.remotePort > 65535) {
            throw new ConfigParseError("Bad remote port: " + remote);
        }
        List<String> proto = last("proto");
        profile.proto = proto == null || proto.isEmpty() ? "udp" : proto.get(0);
        if (options.containsKey("route")) {
            for (List<String> route : options.get("route")) {
                if (route.size() > 2 && route.get(2).equals("net_gateway")) {
                    profile.excludedRoutes.add(route.get(0) + " " + route.get(1));
                }
            }
        }
        List<String> ca = last("ca");
        profile.ca = ca == null ? null : ca.get(0);
        return profile;
    }
}
