/*
 * Dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
package com.symevan;

import android.content.DialogInterface;

/** "Cancel": closes the update offer. */
public final class UpdateCancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
