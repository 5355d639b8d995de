/*
 * Keeps the installed package's version and a remote version description in static fields, and
 * uses them to offer, download and install an update. Remote data comes from one JSON document
 * fetched by loadRemoteVersion, which the remote getters call only while their cached value is
 * unset. isUpdateAvailable compares the two version codes, while showUpdateDialog and the apk
 * getters read whatever the last load stored. Because all state is static, every caller in the
 * process shares it.
 */
package com.symevan.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symevan.ApkDownloader;
import com.symevan.UpdateCancelListener;
import com.symevan.UpdateCheckThread;
import com.symevan.UpdateNowListener;

import java.io.File;

import org.json.JSONObject;

/***
 * versionCode：用來檢查是否需要更新版本的整數。這個數字要與您 app 即將發佈的 apk 實際版本一致，因為程式透過它來確認「新版本」是否已存在。
versionName：遠端版本的名稱（字串類型），用來顯示「新版本」的字樣。
apkFile：升級檔的檔名。
apkUrl：遠端存放升級檔的網址。
description：新版本的說明。

範例：
{
  "versionCode": 3,
  "versionName": "1.2.0",
  "apkFile": "upgrade.apk",
  "apkUrl": "http://192.168.1.100/version/upgrade.apk",
  "description": "Improvements:\r\n1) feature A\r\n2) feature B"
}
 */
public final class VersionUtils {
	private static int localVersionCode;
	private static String localVersionName;

	private static int remoteVersionCode;
	private static String remoteVersionName;
	private static String apkFile;
	private static String apkUrl;
	private static String description;

	public static int getLocalVersionCode(Context context) {
		return getLocalVersionCode(context, context.getPackageName());
	}

	public static int getLocalVersionCode(Context context, String packageName) {
		// Only a positive code is cached, so a failed lookup (-1) is retried on the next call; the
		// cache ignores packageName, so after one success a different package gets the first
		// package's code.
		if (localVersionCode > 0) {
			return localVersionCode;
		}

		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			localVersionCode = info.versionCode;
		} catch (NameNotFoundException e) {
			localVersionCode = -1;
		}

		return localVersionCode;
	}

	public static String getLocalVersionName(Context context) {
		return getLocalVersionName(context, context.getPackageName());
	}

	public static String getLocalVersionName(Context context, String packageName) {
		if (localVersionName != null && !"".equals(localVersionName)) {
			return localVersionName;
		}

		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			localVersionName = info.versionName;
		} catch (NameNotFoundException e) {
			localVersionName = "";
		}

		return localVersionName;
	}

	public static int getRemoteVersionCode(Context context, String versionUrl) {
		// Only a positive code short-circuits; after a failed load (-1) every call fetches the
		// document again.
		if (remoteVersionCode > 0) {
			return remoteVersionCode;
		}

		loadRemoteVersion(context, versionUrl);

		return remoteVersionCode;
	}

	public static String getRemoteVersionName(Context context, String versionUrl) {
		if (remoteVersionName != null && !"".equals(remoteVersionName)) {
			return remoteVersionName;
		}

		loadRemoteVersion(context, versionUrl);

		return remoteVersionName;
	}

	private static void loadRemoteVersion(Context context, String versionUrl) {
		// Reset before any early return so a skipped or failed load reads as code -1 with empty
		// strings; apkFile is not reset and keeps its previous value.
		remoteVersionCode = -1;
		remoteVersionName = "";
		description = "";
		apkUrl = "";

		if (versionUrl == null || "".equals(versionUrl)) {
			return;
		}

		if (!NetUtils.isNetworkAvailable(context)) {
			return;
		}

		Uri uri = Uri.parse(versionUrl);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		int port = uri.getPort();
		// Uri.getPort returns -1 when the URL names no port, so the scheme decides: https gives
		// 443, anything else 80.
		if (port == -1) {
			port = "https".equalsIgnoreCase(scheme) ? 443 : 80;
		}
		// Any query string or fragment in versionUrl is dropped, so only the timestamp parameter
		// reaches the server.
		String path = uri.getPath(); // 只需要path
		path = appendTimestamp(path);

		try {
			String content = NetUtils.getString(scheme, host, port, path);
			if (content == null || "".equals(content.trim())) {
				return;
			}

			// getInt and getString throw on a missing key, and the catch below keeps fields
			// already assigned; e.g. versionCode 3 with no apkFile leaves code 3 and that
			// versionName, but apkUrl stays empty.
			JSONObject object = new JSONObject(content);

			remoteVersionCode = object.getInt("versionCode");
			remoteVersionName = object.getString("versionName");
			apkFile = object.getString("apkFile");
			apkUrl = object.getString("apkUrl");
			description = object.getString("description");
		} catch (Exception e) {
			Log.e("VersionUtils", "On loadRemoteVersion", e);
		}
	}

	public static void checkForUpdates(Context context, String versionUrl) {
		checkForUpdates(context, context.getPackageName(), versionUrl);
	}

	public static void checkForUpdates(Context context, String packageName, String versionUrl) {
        // Uses the calling thread's Looper when it has one and otherwise the main Looper, so the
        // Handler always gets a non-null Looper.
        Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
		new UpdateCheckThread(context, packageName, versionUrl, handler).start();
	}

	private static String appendTimestamp(String url) {
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		// A '?' at index 0 is not counted; "/v.json" gains "?i_mp_date=" plus the current
		// milliseconds, "/v.json?a=1" gains "&i_mp_date=", so each request URL differs.
		if (sb.indexOf("?") > 0) {
			sb.append("&i_mp_date=");
		} else {
			sb.append("?i_mp_date=");
		}
		sb.append(System.currentTimeMillis());
		return sb.toString();
	}

	public static boolean isUpdateAvailable(Context context, String packageName, String versionUrl) {
		boolean updateAvailable = false;

		int localVersionCode = getLocalVersionCode(context, packageName);
		int remoteVersionCode = getRemoteVersionCode(context, versionUrl);

		if (remoteVersionCode == -1) {
			return false;
		}

		// Any difference counts, including a remote code lower than the local one; a local code of
		// -1 against a remote 3 also yields true.
		if (localVersionCode != remoteVersionCode) {
			updateAvailable = true;
		}

		return updateAvailable;
	}

	public static int getCachedRemoteVersionCode() {
		return remoteVersionCode;
	}

	public static String getApkUrl() {
		return apkUrl;
	}

	/**
	 * Reads the cached remoteVersionName and description without loading them, so call it after a
	 * remote getter has run; before any load, the title ends in "Vnull".
	 */
	public static void showUpdateDialog(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("New version V" + remoteVersionName);

		StringBuffer sb = new StringBuffer();
		sb.append("V" + remoteVersionName);
		if (description != null && !"".equals(description)) {
			sb.append("\n");
			sb.append(description);
		}

		dialog.setMessage(sb.toString());
		dialog.setPositiveButton("Update Now", new UpdateNowListener(context));

		dialog.setNegativeButton("Cancel", new UpdateCancelListener());

		dialog.show();
	}

	public static void showDownloadDialog(Context context) {
		ProgressDialog bar = new ProgressDialog(context);// 定义下载时的对话框
		bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		bar.setTitle("Downloading");
		bar.setMessage("");
		bar.setIndeterminate(false);
		bar.setCancelable(true);
		bar.show();

		new ApkDownloader(bar, context).start();
	}

	public static String getTimestampedUrl(String url) {
		return appendTimestamp(url);
	}

	public static String getApkFile() {
		return apkFile;
	}

	public static boolean installApk(Context context, File file) {
		// Returns false for a null, missing or non-regular file; true only means startActivity
		// returned.
		if (file == null || !file.exists() || !file.isFile()) {
			return false;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
		context.startActivity(i);

		return true;
	}
}
