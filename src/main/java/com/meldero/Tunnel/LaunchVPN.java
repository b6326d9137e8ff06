/*
 * Looks up a stored profile by the UUID extra, asks Android for VPN consent when needed, and once
 * consent is given starts OpenVPNService with that profile's UUID. It finishes itself on every
 * path, so it shows no screen of its own.
 */
package com.meldero.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Starts the VPN engine with the profile whose UUID it is given, once Android's VPN consent is
 * granted.
 */
public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "com.example.vpn.shortcutProfileUUID";
    /**
     * Only a result carrying this request code together with RESULT_OK starts the service.
     */
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        // A missing extra or an unknown UUID ends the activity without starting anything.
        if (profile == null) {
            finish();
            return;
        }
        // VpnService.prepare returns null once consent has already been given, so the result path
        // is entered directly, as if the dialog had returned RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
            startService(intent);
        }
        finish();
    }
}
