package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.symevan.utils.NetUtils;
import com.symevan.utils.VersionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    private LocalServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void environmentReportGoesToTheServerItIsPointedAt() {
        SwipeHandler handler = new SwipeHandler(activity);
        AppContext app = new AppContext(activity, handler);
        app.setHost("127.0.0.1");
        app.setPort(server.port());
        app.setModel("M1");
        app.setManufacturer("Acme");
        app.setReleaseVersion("15");

        app.commitServer();
        assertTrue(server.requests.isEmpty());
        app.commitServer(2);
        assertTrue(server.requests.get(0), server.requests.get(0).contains("type=senv")
                && server.requests.get(0).contains("releaseVersion=15%28BLE%29"));

        handler.setReadable(true);
        assertEquals("M1,Acme,15,8000,0,0,0,8000,1", app.getStatus());
        server.reply("genv ok");
        assertEquals("genv ok", app.downloadServer());
        assertTrue(server.requests.get(1).contains("type=genv"));
        handler.onDestroy();
    }

    @Test
    public void netUtilsGetMapAndPostFile() throws Exception {
        assertTrue(NetUtils.isNetworkAvailable(activity));
        server.reply("a=1&b&c=2=3");
        Map<String, String> params = new HashMap<String, String>();
        params.put("q", "x");
        Map map = NetUtils.getMap("https", "127.0.0.1", server.port(), "/kv", params);
        assertEquals("1", map.get("a"));
        assertTrue(map.containsKey("b"));
        assertEquals(2, map.size());
        assertEquals("GET /kv?q=x", server.requests.get(0));

        File file = File.createTempFile("upload", ".bin");
        FileWriter writer = new FileWriter(file);
        writer.write("DATA");
        writer.close();
        assertTrue(NetUtils.postFile("https://127.0.0.1:" + server.port() + "/up", file));
        assertEquals("POST /up DATA", server.requests.get(1));

        // a self-signed certificate that the phone does not trust is refused
        java.security.cert.X509Certificate stranger = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(UNTRUSTED.getBytes()));
        try {
            new com.symevan.net.MyX509TrustManager(null).checkServerTrusted(new java.security.cert.X509Certificate[] {stranger}, "ECDHE_ECDSA");
            org.junit.Assert.fail("trusted");
        } catch (java.security.cert.CertificateException expected) {
        }
    }

    private static final String UNTRUSTED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBQTCB6KADAgECAgkAw7rIQKz6wNMwCgYIKoZIzj0EAwIwFDESMBAGA1UEAxMJ\n"
            + "dW50cnVzdGVkMCAXDTI2MTIxNjE0NTgwNloYDzIxMjYxMTIyMTQ1ODA2WjAUMRIw\n"
            + "EAYDVQQDEwl1bnRydXN0ZWQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATrG6VC\n"
            + "ezmDoHge9ZIvKnPNKA+s+7u7KlcWVwkG+s2rD42E3YtFOd7nKWDnNZZJ46Ydtfc4\n"
            + "7xu3Hl2g6B2VYB+3oyEwHzAdBgNVHQ4EFgQUgaiTgV4rw5JUEnqA4U4yrv4PVScw\n"
            + "CgYIKoZIzj0EAwIDSAAwRQIgPr7tZgXNJ3rHlfMKOxUIXPOBemdAhLIluQ1ykmqC\n"
            + "AksCIQC9v5+XjxFi0Jw/x3gh7chAN02uq0YlohMX8Fll2FP84g==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void selfUpdateOffersDownloadsAndInstalls() throws Exception {
        String base = "https://127.0.0.1:" + server.port();
        server.reply("/version.json", "{\"versionCode\":3,\"versionName\":\"1.2.0\",\"apkFile\":\"upgrade.apk\","
                + "\"apkUrl\":\"" + base + "/upgrade.apk\",\"description\":\"faster\"}");
        server.reply("/upgrade.apk", "APK-BYTES");

        assertTrue(VersionUtils.isUpdateAvailable(activity, activity.getPackageName(), base + "/version.json"));
        assertEquals(3, VersionUtils.getCachedRemoteVersionCode());
        assertEquals("1.2.0", VersionUtils.getRemoteVersionName(activity, base + "/version.json"));

        VersionUtils.checkForUpdates(activity, base + "/version.json");
        AlertDialog offer = null;
        for (int i = 0; i < 250 && offer == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            offer = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(offer);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent install = null;
        for (int i = 0; i < 250 && install == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("upgrade.apk", apk.getName());
        assertEquals(9, apk.length());
    }
}
