/*
 * A single test walks the token flow in order: it registers the device, reads the guest back, logs
 * in as a user added to the backend, then sets the returned token on the shared header and reads
 * again. The object returned by AccountManager.getTokenHeader is shared, so every request made
 * after its strToken changes is sent as the logged-in user.
 */
package com.netease.bluebox.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.LoginRequest;
import unnamed.TokenResponse;

/**
 * ApiService as AppContext.onCreate builds it (against the manifest's SERVER2, the backend
 * stand-in's address): a device token is issued, it stands for the device's guest user, and after
 * api.login the returned token stands for the logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceBackendTest {
    /**
     * Kept so the test can look up the user a token maps to and add accounts.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // Before the app is created: AppContext.onCreate builds ApiService against it.
        backend = BackendStub.start();
    }

    @Test
    public void deviceTokenThenTheCurrentUsersData() {
        ApiService service = ApiService.getInstance();

        // Blocks until the backend issues a device token, after which AccountManager reports that
        // it holds one.
        RequestHeaderToken device = AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        assertTrue(AccountManager.hasToken());
        User guest = service.api.getMyUserInfo().toBlocking().first();
        // userOfToken maps the issued token to the user the backend keeps for it, and
        // getMyUserInfo must return that same user.
        assertEquals(backend.userOfToken(device.strToken), guest.id);
        assertTrue(guest.isGuestAccount());

        Map<String, Object> account = new HashMap<>();
        account.put("nickname", "tester");
        account.put("bind_username", "tester@example.com");
        account.put("login_type", User.LOGIN_TYPE_EMAIL);
        // The test expects login with this email and login type to return the user added here.
        int uid = backend.addUser(account);
        TokenResponse login = service.api.login(LoginRequest.create("tester@example.com", "urs-token", User.LOGIN_TYPE_EMAIL))
                .toBlocking().first();
        assertEquals(uid, login.user.id);

        // The token AccountManager.switchAccount keeps for the logged-in user.
        AccountManager.getTokenHeader().strToken = login.token;
        // Answered now as the logged-in user, which shows up as a formal account rather than a
        // guest.
        User me = service.api.getMyUserInfo().toBlocking().first();
        assertEquals(uid, me.id);
        assertEquals("tester", me.nickname);
        assertTrue(me.isFormalAccount());
    }
}
