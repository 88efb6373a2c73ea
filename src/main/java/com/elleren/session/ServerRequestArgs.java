/*
 * Pairs a TuneSyncer with a signature, both fixed at construction, as a
 * LoadTuneConfirmDialog.LoadTuneListener.
 */
package com.elleren.session;

import com.elleren.dialog.LoadTuneConfirmDialog;

public final class ServerRequestArgs implements LoadTuneConfirmDialog.LoadTuneListener {

    public final TuneSyncer manager;
    public final String signature;

    public ServerRequestArgs(TuneSyncer mgr, String sig) {
        manager = mgr;
        signature = sig;
    }
}
