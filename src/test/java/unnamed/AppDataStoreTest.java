package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppDataStoreTest {

    /** A stored record shaped like the app's (UserLikeList: user id and a text column). */
    public static class LikeRecord extends BaseItem {
        public Integer userId;
        public String likeIdsText;
    }

    private AppDataStore store;

    @Before
    public void setUp() {
        // The store AppContext.onCreate opened for the app.
        store = AppDataStore.getInstance();
    }

    private static LikeRecord record(int userId, String ids) {
        LikeRecord r = new LikeRecord();
        r.userId = userId;
        r.likeIdsText = ids;
        return r;
    }

    /** Runs the transaction and waits until its result has been told on the main thread. */
    private Object run(AppDataStore.Transaction tx) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        store.executeTransactionAsync(tx, new AppDataStore.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }
        }, new AppDataStore.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                result.set(error);
            }
        });
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void committedTransactionKeepsItsWritesAndASavedRowIsUpdatedInPlace() throws Exception {
        Object result = run(new AppDataStore.Transaction() {
            @Override
            public void execute(AppDataStore s) {
                s.saveOrUpdate(record(7, "1,2"));
                s.saveOrUpdate(record(8, "3"));
            }
        });
        assertEquals("ok", result);
        assertEquals(2, store.where(LikeRecord.class).findAll().size());

        LikeRecord mine = store.where(LikeRecord.class).equalTo("userId", 7).findFirst();
        assertEquals("1,2", mine.likeIdsText);
        mine.likeIdsText = "1,2,5";
        store.saveOrUpdate(mine);
        assertEquals(2, store.where(LikeRecord.class).findAll().size());
        assertEquals("1,2,5", store.where(LikeRecord.class).equalTo("userId", 7).findAll().first().likeIdsText);

        store.where(LikeRecord.class).equalTo("userId", 8).findAll().deleteAll();
        assertNull(store.where(LikeRecord.class).equalTo("userId", 8).findFirst());
    }

    @Test
    public void failedTransactionKeepsNoneOfItsWritesAndReportsTheError() throws Exception {
        final IllegalStateException boom = new IllegalStateException("boom");
        Object result = run(new AppDataStore.Transaction() {
            @Override
            public void execute(AppDataStore s) {
                s.saveOrUpdate(record(9, "4"));
                throw boom;
            }
        });
        assertSame(boom, result);
        assertTrue(store.where(LikeRecord.class).findAll().isEmpty());
        assertFalse(store.where(LikeRecord.class).equalTo("userId", 9).findAll().size() > 0);
    }

    @Test
    public void anObjectSavedInAFailedTransactionIsSavedAgainAsANewRowNotOverAnotherOne() throws Exception {
        final LikeRecord mine = record(10, "6");
        run(s -> {
            s.saveOrUpdate(mine);
            throw new IllegalStateException("boom");
        });
        assertEquals("ok", run(s -> s.saveOrUpdate(record(11, "7"))));
        assertEquals("ok", run(s -> s.saveOrUpdate(mine)));
        assertEquals(2, store.where(LikeRecord.class).findAll().size());
        assertEquals("7", store.where(LikeRecord.class).equalTo("userId", 11).findFirst().likeIdsText);
    }
}
