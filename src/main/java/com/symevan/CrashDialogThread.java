/*
 * Shows a crash message in an AlertDialog on its own thread, using the CrashHandler's _context,
 * with an OK button that cancels the dialog. Looper.prepare must run before the dialog is built.
 * Looper.loop then blocks and keeps the thread serving the dialog.
 */
package com.symevan;

import android.app.AlertDialog;
import android.os.Looper;

/**
 * 运行出现错误时弹框
 */
final class CrashDialogThread extends Thread {

    private CrashHandler handler;
    private final String message;

    CrashDialogThread(CrashHandler handler, String message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {

        Looper.prepare();

        AlertDialog alertDialog = new AlertDialog.Builder(handler._context)
                .setTitle("Crash Report(Quit automatically after 25s)").setMessage(message)
                .setPositiveButton("OK", new CrashDialogClickListener(this)).create();

        alertDialog.show();
        Looper.loop();
    }

}
