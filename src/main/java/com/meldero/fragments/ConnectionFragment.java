package com.meldero.fragments;

import androidx.fragment.app.Fragment;

/**
 * The connection screen; while it is shown under tag "CF", the server list is not rebuilt.
 */
public class ConnectionFragment extends Fragment {
}
