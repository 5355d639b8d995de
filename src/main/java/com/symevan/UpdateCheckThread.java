/*
 * Runs the version check on its own thread. Only when VersionUtils reports a newer version does it
 * post to the given Handler, so the update dialog is shown on that Handler's thread.
 */
package com.symevan;

import android.content.Context;
import android.os.Handler;

import com.symevan.utils.VersionUtils;

/** Asks the version server off the UI thread and, when there is a newer version, offers it. */
public final class UpdateCheckThread extends Thread {

    private final Context context;
    private final String packageName;
    private final String versionUrl;
    private final Handler handler;

    public UpdateCheckThread(Context context, String packageName, String versionUrl, Handler handler) {
        this.context = context;
        this.packageName = packageName;
        this.versionUrl = versionUrl;
        this.handler = handler;
    }

    @Override
    public void run() {
        // When no update is available, nothing is posted and the thread just ends.
        if (VersionUtils.isUpdateAvailable(context, packageName, versionUrl)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Showing a dialog is UI work, so it runs through the handler and not on this
                    // worker thread.
                    VersionUtils.showUpdateDialog(context);
                }
            });
        }
    }
}
