package unnamed;

import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.account.LoginEmailFragment;
import com.netease.bluebox.account.SetPayPswdActivity;
import com.netease.bluebox.account.VerifyActivity;
import com.netease.bluebox.account.VerifyEmailFragment;
import com.netease.bluebox.activity.AboutUsActivity;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.Api;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.DialogPayRecharge;
import com.netease.yopay.domain.model.AliPayInfo;
import com.netease.yopay.domain.model.ResponseAliPreOrderInfo;
import com.netease.yopay.network.HttpClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;

/** PayManager's purchase gate for paid games, against the backend stand-in and the billing stand-ins (unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    private static BackendStub backend;
    private static int accounts;
    private final List<String> outcome = new ArrayList<>();
    private final PayManager.PayCallback callback = new PayManager.PayCallback() {
        public void onSuccess() {
            outcome.add("success");
        }

        public void onFailure(int code, String message) {
            outcome.add("failure " + message);
        }

        public void onCancel() {
            outcome.add("cancel");
        }
    };
    private BaseActivity activity;
    private int gid;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @Before
    public void gameOnSale() {
        AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        AccountManager.setCurrentUser(ApiService.getInstance().api.getMyUserInfo().toBlocking().first());
        Map<String, Object> game = new HashMap<>();
        game.put("name_cn", "Paid game");
        gid = backend.addGame(game);
        Map<String, Object> sale = new HashMap<>();
        sale.put("type", 1);
        sale.put("price", 600);
        sale.put("original_price", 800);
        sale.put("quota", 1);
        sale.put("stock", 5);
        backend.putPaidInfo(gid, sale);
        activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
    }

    private static int addAccount(String account) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("nickname", account);
        fields.put("bind_username", account);
        fields.put("login_type", User.LOGIN_TYPE_EMAIL);
        return backend.addUser(fields);
    }

    /** A signed-in user with the given balance and pay password "123456", as the sign-in screens leave it. */
    private int signIn(int balance) {
        return signIn(balance, "123456");
    }

    private int signIn(int balance, String payPassword) {
        String account = "buyer" + (++accounts) + "@163.com";
        int uid = addAccount(account);
        backend.putPayAccount(uid, balance, payPassword == null ? null : PasswordRequest.create(payPassword).pwd);
        TokenResponse login = ApiService.getInstance().api.login(LoginRequest.create("id", "urs:" + account, 1)).toBlocking().first();
        AccountManager.switchAccount(login.user, login.token);
        return uid;
    }

    private static void idleUntil(Callable<Boolean> done, int millis) throws Exception {
        for (int i = 0; i < millis / 20 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static <T extends Dialog> T dialog(Class<T> type) throws Exception {
        idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertTrue(type.isInstance(ShadowDialog.getLatestDialog()));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Starts the purchase and confirms one copy in the count dialog. */
    private void buyOne() throws Exception {
        PayManager.getInstance().startPay(gid, activity, callback);
        dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private boolean paidInApp() {
        return GameDataManager.getInstance().loadPaidGames().toBlocking().first().contains(gid);
    }

    @Test
    public void buyingWhileBillingAnswersUnpaidLeavesTheGameUnpaid() throws Exception {
        int uid = signIn(0);
        buyOne();
        // Not enough balance: the recharge dialog; the billing stand-in creates no order.
        dialog(DialogPayRecharge.class).findViewById(R.id.recharge).performClick();
        idleUntil(() -> !outcome.isEmpty(), 5000);

        assertEquals("[failure 预下单错误]", outcome.toString());
        assertFalse(backend.hasPaid(uid, gid));
        assertEquals(0, backend.getBalance(uid));
        assertFalse(paidInApp());
    }

    @Test
    public void payPasswordWrongIsRefusedRightOnePaysFromTheBalance() throws Exception {
        int uid = signIn(1000);
        buyOne();
        AlertDialog verify = dialog(VerifyPasswordDialog.class);
        EditText password = (EditText) verify.findViewById(R.id.set_pswd_fake_edit);
        password.setText("654321");
        idleUntil(() -> false, 1000);
        assertTrue(outcome.isEmpty());
        assertTrue(verify.isShowing());
        assertEquals(1000, backend.getBalance(uid));

        password.setText("123456");
        idleUntil(() -> !outcome.isEmpty(), 5000);
        assertEquals("[success]", outcome.toString());
        assertEquals(400, backend.getBalance(uid));
        assertTrue(backend.hasPaid(uid, gid));
        assertTrue(paidInApp());

        // Quota 1 is used up: buying again is refused before any payment.
        outcome.clear();
        PayManager.getInstance().startPay(gid, activity, callback);
        idleUntil(() -> !outcome.isEmpty(), 5000);
        assertEquals("[failure 游戏卖完了]", outcome.toString());
        assertEquals(400, backend.getBalance(uid));
    }

    @Test
    public void aPayStateErrorWhileTheTokenIsAskedForEndsThePayment() throws Exception {
        signIn(1000);
        Api api = ApiService.getInstance().api;
        int[] stateCalls = {0};
        // the balance check's pay state comes; the pay token's meets a network error
        ApiService.getInstance().api = (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class<?>[]{Api.class},
                (proxy, method, args) -> method.getName().equals("getUserPayState") && ++stateCalls[0] == 2
                        ? Observable.error(new ConnectException("network down")) : method.invoke(api, args));
        try {
            buyOne();
            idleUntil(() -> !outcome.isEmpty(), 5000);
        } finally {
            ApiService.getInstance().api = api;
        }
        assertEquals("[cancel]", outcome.toString());
    }

    @Test
    public void anAlipayPaymentTheUserCancelsEndsAsCancelled() throws Exception {
        signIn(0);
        ResponseAliPreOrderInfo order = new ResponseAliPreOrderInfo();
        order.payinfo = new AliPayInfo();
        HttpClient.getInstance().answer("/pay/sdk/recharge", 200, order);
        try {
            buyOne();
            DialogPayRecharge recharge = dialog(DialogPayRecharge.class);
            recharge.findViewById(R.id.pay_alipay).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            recharge.findViewById(R.id.recharge).performClick();
            // the Alipay stand-in answers cancelled
            idleUntil(() -> !outcome.isEmpty(), 5000);
        } finally {
            HttpClient.getInstance().answer("/pay/sdk/recharge", 0, null);
            PrefCache.putAppInt("default_payment", 1);
        }
        assertEquals("[cancel]", outcome.toString());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void withoutAPayPasswordTheIdentityIsCheckedAndThePasswordSetTwice() throws Exception {
        int uid = signIn(1000, null);
        buyOne();
        idleUntil(() -> false, 500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, next).setup().get();
        Fragment check = verify.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(check instanceof VerifyEmailFragment);
        ((EditText) check.getView().findViewById(R.id.login_pswd)).setText("secret");
        check.getView().findViewById(R.id.login_btn).performClick();
        idleUntil(() -> false, 500);

        next = shadowOf(verify).getNextStartedActivity();
        SetPayPswdActivity set = Robolectric.buildActivity(SetPayPswdActivity.class, next).setup().get();
        EditText password = (EditText) set.findViewById(R.id.set_pswd_fake_edit);
        for (String typed : new String[]{"111111", "222222"}) {
            password.setText(typed);
            idleUntil(() -> false, 300);
        }
        // The two entries differ: both are dropped, nothing is sent, and the person is told so.
        TextView mismatch = (TextView) set.findViewById(R.id.set_pswd_error_hint);
        assertTrue(onScreen(mismatch));
        assertEquals("两次输入的密码不一致，请重新设置", mismatch.getText().toString());
        assertEquals(1000, backend.getBalance(uid));
        for (String typed : new String[]{"123456", "123456"}) {
            password.setText(typed);
            idleUntil(() -> false, 300);
        }
        idleUntil(() -> !outcome.isEmpty(), 5000);

        assertEquals("[success]", outcome.toString());
        assertEquals(400, backend.getBalance(uid));
        assertTrue(backend.hasPaid(uid, gid));
    }

    @Test
    public void aGuestSignsInFirstAndAGameBoughtBeforePasses() throws Exception {
        int uid = addAccount("owner@163.com");
        backend.addPaidGame(uid, gid);
        PayManager.getInstance().startPay(gid, activity, callback);
        idleUntil(() -> false, 200);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(outcome.isEmpty());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next.putExtra("page", 1)).setup().get();
        Fragment email = null;
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            email = f instanceof LoginEmailFragment ? f : email;
        }
        ((EditText) email.getView().findViewById(R.id.login_email)).setText("owner@163.com");
        ((EditText) email.getView().findViewById(R.id.login_pswd)).setText("secret");
        email.getView().findViewById(R.id.login_btn).performClick();
        idleUntil(() -> !outcome.isEmpty(), 5000);

        assertEquals(uid, AccountManager.getCurrentUserId());
        assertEquals("[success]", outcome.toString());
    }
}
