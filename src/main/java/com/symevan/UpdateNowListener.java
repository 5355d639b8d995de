/*
 * Dialog button handler that closes the update offer, then opens the download dialog with the
 * stored Context.
 */
package com.symevan;

import android.content.Context;
import android.content.DialogInterface;

import com.symevan.utils.VersionUtils;

/** "Update Now": starts the download. */
public final class UpdateNowListener implements DialogInterface.OnClickListener {

    private final Context context;

    public UpdateNowListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The offer is dismissed before the download dialog opens, so the two are not shown
        // together.
        dialog.dismiss();
        VersionUtils.showDownloadDialog(context);
    }
}
