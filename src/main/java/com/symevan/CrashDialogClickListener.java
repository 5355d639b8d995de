/*
 * Closes the crash dialog by cancelling it when its button is pressed. The thread passed to the
 * constructor is not stored.
 */
package com.symevan;

import android.content.DialogInterface;

/**
 * 运行出现错误时弹框选择事件
 *
 */
final class CrashDialogClickListener implements DialogInterface.OnClickListener {

    CrashDialogClickListener(CrashDialogThread thread) {

    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
