package com.velretec.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the installer's result and hands it to the application. */
public final class InstallReceiver extends BroadcastReceiver {
    /**
     * Assumes the application context is a LauncherApp; any other type throws ClassCastException.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((LauncherApp) context.getApplicationContext()).installationResult(intent);
    }
}
