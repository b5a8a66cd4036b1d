/*
 * Launches the app under Robolectric as the launcher's intent would and follows it from screen to
 * screen, printing each screen's visible texts and saving a PNG of the last one. main runs the
 * single test through JUnit, so the program can be started directly. start opens AppStartActivity,
 * then lets the main looper and the servers catch up and builds whichever activity was started
 * next, for at most four hops. On WelcomeActivity it jumps to the last guide page and presses
 * enter, which starts the screen for the next hop.
 */
package com.obvifen.run;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.obvifen.R;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import hosts.obvifen.ObviFenServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this machine, where Robolectric is the Android host: starts the stand-in
 * servers, launches AppStartActivity as the launcher's intent does, lets it route, and shows what the
 * user then sees: the visible texts of each screen on the console and a PNG of the last one in
 * target/. On a first launch the user pages through the guide and presses enter, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 when the run passed and 1 otherwise, after every failure's trace
        // has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ObviFenServers.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AppStartActivity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before show reads them.
        Activity screen = Robolectric.buildActivity(AppStartActivity.class, launch).setup().get();
        show(screen);
        for (int step = 0; step < 4; step++) {
            // Runs the main looper's tasks due within the next 2.5 s of looper time, so delayed
            // posts fire without waiting that long in real time.
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            waitForServer();
            // Robolectric records started intents instead of starting them, so each one is taken
            // here and built by hand; when none was started, or it has no component, the walk
            // ends.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            show(screen);
            if (screen instanceof WelcomeActivity) {
                ViewPager pages = screen.findViewById(R.id.guide_vp);
                // After this jump the enter click starts the next activity, which the next hop
                // picks up.
                pages.setCurrentItem(pages.getAdapter().getCount() - 1);
                screen.findViewById(R.id.enter).performClick();
            }
        }
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        // The w360dp-h640dp-xhdpi qualifier at xhdpi's 2x density sizes the decor view at 720 by
        // 1280 pixels, and native graphics mode makes draw produce real pixels.
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + screen.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }

    /** Lets answers of the stand-in servers reach the main thread. */
    private static void waitForServer() throws InterruptedException {
        // Ten real 100 ms sleeps give server threads about a second to answer; idling after each
        // one runs whatever they posted to the main thread in the meantime.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Buttons and edit fields count here as TextView subclasses; an empty one prints its
            // hint in brackets instead.
            if (textView.getText().length() > 0) {
                System.out.println("   " + textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println("   [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
