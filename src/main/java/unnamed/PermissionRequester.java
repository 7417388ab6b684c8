/*
 * Turns Android's callback-based permission request into an rx Observable that emits one
 * PermissionResult per permission and then completes. The work happens on subscribe. Permissions
 * already held are emitted at once. The missing ones go to a RequestFragment, found or added under
 * TAG, which keeps the subscriber until onRequestPermissionsResult arrives. The Observable is
 * cold, so each subscription checks and asks again.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Asks for runtime permissions (Activity.requestPermissions) and tells each answer as a
 * PermissionResult. A permission already held is told at once without asking; the others are
 * asked together through a headless fragment that receives the answer, so the activity needs no
 * code of its own for it.
 */
public class PermissionRequester {

    private static final String TAG = "PermissionRequester";
    /**
     * Lets the fragment ignore permission results from requests it did not make.
     */
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        // Before API 23, permissions are granted at install time, so they count as held without
        // asking.
        return Build.VERSION.SDK_INT < 23
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One result per permission, then completes.
     */
    public Observable<PermissionResult> requestEach(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<PermissionResult>() {
            @Override
            public void call(Subscriber<? super PermissionResult> subscriber) {
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (isGranted(permission)) {
                        // Emitted before any system dialog, so held permissions come first in the
                        // output, in the order given.
                        subscriber.onNext(new PermissionResult(permission, true));
                    } else {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    subscriber.onCompleted();
                } else {
                    // Only the missing permissions go to the system, in one request; their results
                    // follow the ones already held.
                    requestFragment().request(missing.toArray(new String[missing.size()]), subscriber);
                }
            }
        });
    }

    private RequestFragment requestFragment() {
        FragmentManager fm = activity.getFragmentManager();
        RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(TAG);
        // Reusing the fragment found by tag keeps a single one per activity across calls.
        if (fragment == null) {
            fragment = new RequestFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
            // executePendingTransactions applies the add now, so the fragment is attached before
            // requestPermissions is called on it; a plain commit would be applied later.
            fm.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * Receives the system's answer and hands it to the waiting subscriber.
     */
    public static class RequestFragment extends Fragment {
        private Subscriber<? super PermissionResult> waiting;

        void request(String[] permissions, Subscriber<? super PermissionResult> subscriber) {
            waiting = subscriber;
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || waiting == null) {
                return;
            }
            Subscriber<? super PermissionResult> subscriber = waiting;
            // Cleared before emitting, so a repeated or late callback is dropped by the null check
            // above.
            waiting = null;
            for (int i = 0; i < permissions.length; i++) {
                // An index past grantResults counts as denied, so a short or empty array never
                // throws.
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subscriber.onNext(new PermissionResult(permissions[i], granted));
            }
            subscriber.onCompleted();
        }
    }
}
