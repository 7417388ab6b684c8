/*
 * Drives the app's start under Robolectric in real time. backend() starts BackendStub with one
 * game and one post before the run. start() grants the permissions, opens the launcher activity,
 * waits for the activity it starts, opens that one and clicks each bottom-bar tab in turn. open,
 * waitForNextActivity and idle move the app forward by repeatedly idling the main looper with
 * short sleeps in between. show prints each screen and draws it into a 480x800 PNG numbered
 * through the shared counter shot.
 */
package com.netease.bluebox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's start under Robolectric, its host here (README: "Start"): the backend stand-in
 * runs, Robolectric builds AppContext from the manifest, Welcome opens through the launcher intent,
 * the splash counts down and hands over to TopActivity, whose five tabs are then opened in turn.
 * Each screen is printed (activity, fragments, visible texts) and saved as target/screens/NN-*.png.
 * Not a test of its own (its name keeps it out of `mvn test`): run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Counts the saved screens across the run, so the file names sort in the order the screens
     * appeared.
     */
    private static int shot;

    @BeforeClass
    public static void backend() throws Exception {
        BackendStub backend = BackendStub.start();
        Map<String, Object> game = new HashMap<>();
        game.put("name", "Sample game");
        backend.addGame(game);
        Map<String, Object> author = new HashMap<>();
        author.put("nickname", "Sample writer");
        Map<String, Object> post = new HashMap<>();
        post.put("title", "Sample post");
        post.put("content", "Shown in the info tab's list");
        // The post is added under the user created just before it.
        backend.addThread(backend.addUser(author), 0, post);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The person at the device grants what Welcome asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        // The same intent the home screen would use for this package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = open(launch);
        // Robolectric records the activity Welcome starts instead of launching it, so that
        // activity is opened by hand below.
        Intent next = waitForNextActivity(welcome, 20000);
        Activity top = open(next);
        // tabLayout maps tabs 1 to 5 to the bottom-bar click layouts, and each tab gets 1.5 s of
        // looper time before its capture.
        for (int tab = 1; tab <= 5; tab++) {
            View tabView = top.findViewById(tabLayout(tab));
            tabView.performClick();
            idle(1500);
            show(top, "tab " + tab);
        }
    }

    private static int tabLayout(int tab) {
        switch (tab) {
            case 1: return R.id.bottom_bar_recommend_clicklayout;
            case 2: return R.id.bottom_bar_subject_clicklayout;
            case 3: return R.id.bottom_bar_category_clicklayout;
            case 4: return R.id.bottom_bar_square_clicklayout;
            // Any other number, including 5, selects the personality tab.
            default: return R.id.bottom_bar_personality_clicklayout;
        }
    }

    /** Builds the activity the intent names, as the system would on startActivity, and shows it. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // Needs an explicit intent with a component; the class is loaded by name and cast
        // unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the create, start, resume and visible steps that a real launch would run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(500);
        show(controller.get(), "opened");
        return controller.get();
    }

    /** Lets the main looper run, in real time, until the activity starts another one. */
    static Intent waitForNextActivity(Activity from, long millis) throws InterruptedException {
        // Measured in wall-clock time, so work done off the main looper also gets time to finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // getNextStartedActivity consumes the recorded intent, so a later call returns the one
            // after it.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(100);
        }
        throw new AssertionError(from.getClass().getSimpleName() + " opened no screen within " + millis + " ms");
    }

    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs the tasks due on the main looper, then sleeps so other threads can post more.
            // The do loop idles at least once, even for 0 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static void show(Activity activity, String what) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getClass().getName()).append(" (").append(what).append(")\n");
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isAdded()) {
                    out.append("   fragment ").append(f.getClass().getName()).append(f.isVisible() ? " (visible)" : "").append('\n');
                }
            }
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        out.append("   texts ").append(texts).append('\n');
        System.out.print(out);

        // Measured and laid out at a fixed 480x800 px before drawing, so every PNG has the same
        // size whatever the emulated screen is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the third capture, taken of TopActivity, is saved as 03-TopActivity.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream o = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("   saved " + file);
    }

    public static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view skips its whole subtree, so a visible child of a hidden parent is
        // never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped and the rest are trimmed, collected depth first in tree
            // order.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
