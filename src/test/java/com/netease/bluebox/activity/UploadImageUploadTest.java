/*
 * Robolectric tests cover UploadImageActivity's upload path: once a device token is registered,
 * the picked file is sent to a file host, and the activity finishes with either the address that
 * serves it or the HTTP status. The static block makes the JVM resolve that host to loopback
 * through a hosts file. routeTheFileHost sends the host's connections over SOCKS to BackendStub,
 * while other uris keep the previous ProxySelector. upload writes the bytes to a temp file,
 * answers the gallery pick with it and pumps until the activity finishes.
 */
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

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import unnamed.AccountLoginManager;

/** UploadImageActivity with PARAM_ENABLE_UPLOAD: token from the backend, picture to the file host (both the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class UploadImageUploadTest {
    static {
        // The file host's name is looked up in a hosts file, read at the JVM's first look-up (a JVM per test class).
        try {
            // Runs as the class loads, ahead of BackendStub.start and any lookup the app makes.
            File hosts = File.createTempFile("hosts", "");
            Files.write(hosts.toPath(), "127.0.0.1 localhost filepicker.example\n".getBytes());
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        } catch (IOException e) {
            // A failure here stops the class from loading, so no test runs with the host
            // unresolved.
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void routeTheFileHost() throws Exception {
        // Its client's sockets ask the default ProxySelector: SOCKS to the stand-in for that host.
        final Proxy socks = new Proxy(Proxy.Type.SOCKS, BackendStub.start().getSocksAddress());
        // The previous selector keeps answering every other uri, so traffic to the backend's own
        // address is not proxied.
        final ProxySelector others = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // The host must match exactly; any other name falls through to the previous
                // selector.
                return "filepicker.example".equals(uri.getHost()) ? Collections.singletonList(socks) : others.select(uri);
            }

            // Failures are ignored here, and the selector keeps returning the same proxy.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    static ShadowActivity upload(byte[] picture) throws Exception {
        // Blocks until a device token is issued, because the upload first asks the backend for its
        // token.
        AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        File file = File.createTempFile("pic", ".jpg");
        Files.write(file.toPath(), picture);
        Activity a = Robolectric.buildActivity(UploadImageActivity.class,
                new Intent().putExtra(UploadImageActivity.PARAM_ENABLE_UPLOAD, true)).setup().get();
        // The request the activity started is answered as if the gallery had returned the temp
        // file.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Up to 500 rounds of 20 ms, about ten seconds, for the network round trips to finish the
        // activity.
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
        // A fixed seed gives the same 5000 bytes on every run.
        new java.util.Random(7).nextBytes(picture);
        ShadowActivity a = upload(picture);
        assertEquals(Activity.RESULT_OK, a.getResultCode());
        String url = a.getResultIntent().getStringExtra(UploadImageActivity.RESULT_UPLOAD_URL);
        // The returned url must serve exactly the uploaded bytes: readFully fails if any are
        // missing, and read returning -1 shows none are extra.
        try (DataInputStream in = new DataInputStream(new URL(url).openStream())) {
            byte[] served = new byte[picture.length];
            in.readFully(served);
            assertArrayEquals(picture, served);
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void anEmptyFileTheHostRefusesEndsCancelledWithItsStatus() throws Exception {
        ShadowActivity a = upload(new byte[0]);
        assertEquals(Activity.RESULT_CANCELED, a.getResultCode());
        // The host's status for the empty file, 400, comes back as an int extra; the default 0
        // would mean no status was set.
        assertEquals(400, a.getResultIntent().getIntExtra(UploadImageActivity.RESULT_UPLOAD_ERROR_CODE, 0));
    }
}
