/*
 * Downloads the APK from the timestamped URL given by VersionUtils into the external storage root,
 * updating the progress dialog with the running byte count. It then dismisses the dialog and
 * starts installation only when the whole body was written and flushed without an exception.
 */
package com.symevan;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.symevan.utils.VersionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 执行 APK 下载的任务。
 */
public final class ApkDownloader extends Thread {

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		BufferedInputStream bis = null;
		FileOutputStream    fos = null;

		final String path = "" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		final File   file = new File(path + VersionUtils.getApkFile());

		boolean done = false;
		try {
            final String   loc = VersionUtils.getTimestampedUrl(VersionUtils.getApkUrl());
			final URL      url = new URL(loc);
			final HttpURLConnection hc = (HttpURLConnection) url.openConnection();
			hc.setConnectTimeout(5000);

			final int total = hc.getContentLength();
			// getContentLength returns -1 when the server sends no length, in which case the
			// dialog maximum is -1.
			dialog.setMax(total);

			fos = new FileOutputStream(file);
			bis = new BufferedInputStream(hc.getInputStream());

			final byte[] buffer = new byte[1024];
			int          count;
			int          done2 = 0;

			while ((count = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
				done2 += count;
				dialog.setProgress(done2);
			}
			fos.flush();

			// Set only after the last read and the flush; any exception above leaves it false, so
			// installApk is skipped and the file may be left partial.
			done = true;
		} catch (Exception e) {
			Log.e("VersionUtils", "On downloadApk", e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		// Runs on success and on failure alike, after both streams are closed.
		dialog.dismiss();

		if (done) {
            VersionUtils.installApk(context, file);
		}
	}

    /* dependencies */
    private final ProgressDialog dialog;
    private final Context        context;

    /**
	 * Ctor.
     * @param dialog
     * @param context
     */
    public ApkDownloader(final ProgressDialog dialog, final Context context) {
		super();

        this.dialog  = dialog;
        this.context = context;
	}
}
