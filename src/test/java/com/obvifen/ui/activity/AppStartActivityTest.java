/*
 * Robolectric tests of where the launcher screen sends the user and what it does on start. The
 * helper launchAndRoute starts AppStartActivity, idles the main looper, then waits through
 * ServerSession.await until a started activity appears, and returns the last one started. Routing
 * depends on state saved through PrefsHelper: the first-launch flag, the logged-in flag and the
 * token deadline. The class-level qualifiers give a 360×640 dp xhdpi screen, and one test narrows
 * it to check the low-resolution dialog.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.service.FitPatchService;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the same explicit MAIN/LAUNCHER intent a home screen would send. Idling two seconds
     * lets delayed main-thread work run before the started-activity queue is read.
     */
    private Intent launchAndRoute() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AppStartActivity.class);
        Robolectric.buildActivity(AppStartActivity.class, launch).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A one-element array because the lambda may capture only effectively final locals, yet it
        // must hand back the intent it found.
        final Intent[] next = new Intent[1];
        ServerSession.await(() -> {
            Intent started;
            // Drains the whole queue, so when several screens were started the final destination
            // is the one returned.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void aFirstLaunchShowsTheGuideAndThenLogin() throws Exception {
        Intent next = launchAndRoute();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ViewPager pages = welcome.findViewById(R.id.guide_vp);
        // Moves the pager to index 2, the third guide page, before pressing the enter button.
        pages.setCurrentItem(2);
        welcome.findViewById(R.id.enter).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theGuideShowsOneDotForEachPage() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The dots array is private, so it is read by reflection; three dots are expected, one per
        // guide page, and each must be shown.
        Field points = WelcomeActivity.class.getDeclaredField("ivPointArray");
        points.setAccessible(true);
        ImageView[] dots = (ImageView[]) points.get(welcome);
        assertEquals(3, dots.length);
        for (ImageView dot : dots) {
            assertTrue(dot.isShown());
        }
    }

    @Test
    public void aLoggedInUserWithAValidTokenReachesMainAndAnExpiredOneLogin() throws Exception {
        new ServerSession();
        PrefsHelper.setFirstLaunch(app, false);
        PrefsHelper.setLoggedIn(true, app);
        // A deadline 3,600,000 ms (one hour) ahead counts as valid. The second launch reuses the
        // same prefs and only moves the deadline one second into the past.
        PrefsHelper.setTokenDeadline(app, System.currentTimeMillis() + 3600_000L);
        assertEquals(MainActivity.class.getName(), launchAndRoute().getComponent().getClassName());

        PrefsHelper.setTokenDeadline(app, System.currentTimeMillis() - 1000L);
        assertEquals(LoginActivity.class.getName(), launchAndRoute().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void aSmallScreenIsToldItsResolutionIsTooLow() {
        Robolectric.buildActivity(AppStartActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theStartRunsThePatchServiceInTheForeground() {
        Robolectric.buildActivity(AppStartActivity.class).setup();
        // At the default size no dialog appears, and the first service started is the patch
        // service.
        assertNull(ShadowDialog.getLatestDialog());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FitPatchService.class.getName(), service.getComponent().getClassName());

        // Creates the service from the very intent the activity sent and runs onStartCommand with
        // flags 0 and start id 1. A foreground notification must then be recorded.
        FitPatchService running = Robolectric.buildService(FitPatchService.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(running).getLastForegroundNotification());
    }
}
