package com.netease.bluebox.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.netease.bluebox.backend.BackendStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.AccountManager2;

/**
 * UploadImageActivity with PARAM_ENABLE_UPLOAD: the chosen picture goes to the file host with a token
 * from the backend (FpTokenLoader, FilePickerUploader), both served by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadImageUploadTest {
    static {
        // The file host's name, written in FilePickerUploader, is looked up in a hosts file. The JVM reads
        // this setting once, before its first look-up: each test class runs in a JVM of its own.
        try {
            File hosts = File.createTempFile("hosts", "");
            Files.write(hosts.toPath(), "127.0.0.1 localhost\n127.0.0.1 filepicker.example\n".getBytes());
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void routeTheFileHost() throws Exception {
        // Its client opens plain sockets, which ask the default ProxySelector: a SOCKS proxy for that host
        // (the stand-in's entry), as before for the rest.
        final Proxy socks = new Proxy(Proxy.Type.SOCKS, BackendStub.start().getSocksAddress());
        final ProxySelector others = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "filepicker.example".equals(uri.getHost()) ? Collections.singletonList(socks) : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Before
    public void register() {
        AccountManager2.getInstance().registerDevice().toBlocking().first();
    }

    static ShadowActivity upload(byte[] picture) throws Exception {
        File file = File.createTempFile("pic", ".jpg");
        Files.write(file.toPath(), picture);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadImageActivity.class)
                .putExtra(UploadImageActivity.PARAM_ENABLE_UPLOAD, true);
        Activity a = Robolectric.buildActivity(UploadImageActivity.class, intent).setup().get();
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        return shadowOf(a);
    }

    @Test
    public void theChosenPictureIsUploadedAndItsAddressServesIt() throws Exception {
        byte[] picture = new byte[5000];
        new Random(7).nextBytes(picture);
        ShadowActivity a = upload(picture);
        assertEquals(Activity.RESULT_OK, a.getResultCode());
        String url = a.getResultIntent().getStringExtra(UploadImageActivity.RESULT_UPLOAD_URL);
        try (InputStream in = new URL(url).openStream()) {
            byte[] served = new byte[6000];
            int n = 0;
            for (int r; (r = in.read(served, n, served.length - n)) > 0; n += r) {
            }
            assertArrayEquals(picture, java.util.Arrays.copyOf(served, n));
        }
    }

    @Test
    public void anEmptyFileTheHostRefusesEndsCancelledWithItsStatus() throws Exception {
        ShadowActivity a = upload(new byte[0]);
        assertEquals(Activity.RESULT_CANCELED, a.getResultCode());
        assertEquals(400, a.getResultIntent().getIntExtra(UploadImageActivity.RESULT_UPLOAD_ERROR_CODE, 0));
    }
}
