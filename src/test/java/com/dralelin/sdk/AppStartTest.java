/*
 * Checks the app's start under Robolectric, which creates the manifest's Application before each
 * test. The first test expects DralelinApplicaton to register itself as its singleton, start
 * HttpClient, set up the log file in the files folder, load the plug-in config and log its two
 * lifecycle hooks in order. The second builds TSGameSplashActivity, checks the fade on its splash
 * image, then runs the main looper until the splash starts MainActivity and finishes.
 */
package com.dralelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dralelin.jzsy.batu.MainActivity;
import com.dralelin.sdk.http.HttpClient;
import com.dralelin.sdk.utils.AimiLogToFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's start: the Application from the manifest, then the launcher splash. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationRunsTheSdkApplicationSetup() throws Exception {
        // The cast fails the test if the manifest names another Application class.
        DralelinApplicaton app = (DralelinApplicaton) RuntimeEnvironment.getApplication();
        assertEquals(app, DralelinApplicaton.getInstance());
        // HttpClient.init ran: isWaiting throws before it.
        assertFalse(HttpClient.getInstance().isWaiting());
        // The log file was set up in the app's own files folder.
        AimiLogToFileUtil.writeLog("MTZXSDK", "started");
        // Only the end of the file is checked, so whatever prefix the writer puts before the tag
        // is left open; the tag and message must follow a space.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), AimiLogToFileUtil.LOG_FILE).toPath()),
                StandardCharsets.UTF_8).endsWith(" MTZXSDK: started\n"));
        // The plug-in config was read: type 3 builds the TSGame proxy application.
        assertTrue(AimiReflectFactory.getInstance().initComponent(3) instanceof TSGameProxyApplication);
        List<String> told = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DralelinSdk.TAG)) {
            told.add(item.msg);
        }
        // Messages go into a list so indexOf can compare their order; the list is the failure
        // message to show what was logged.
        assertTrue(told.toString(), told.indexOf("attachBaseContext====") >= 0);
        // indexOf gives -1 when the create message is missing, so a missing message also fails
        // this order check.
        assertTrue(told.toString(), told.indexOf("onApplicationCreate====")
                > told.indexOf("attachBaseContext===="));
    }

    @Test
    public void splashFadesInThenStartsTheMainActivity() {
        ActivityController<TSGameSplashActivity> controller =
                Robolectric.buildActivity(TSGameSplashActivity.class).create();
        TSGameSplashActivity splash = controller.get();
        // The id is looked up by name at run time, so the layout only has to define
        // aimi_splash_img.
        ImageView image = splash.findViewById(splash.getResources()
                .getIdentifier("aimi_splash_img", "id", splash.getPackageName()));
        Animation fade = image.getAnimation();
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(3000, fade.getDuration());
        assertFalse(splash.isFinishing());
        // The clock is read before the splash is shown so the check below can require at least the
        // fade's 3000 ms to pass before the next activity starts.
        long before = SystemClock.uptimeMillis();

        // Drawing the splash runs the fade, frame by frame.
        controller.start().resume().visible();
        // Running the queued main-thread work plays the animation to its end, and that end is what
        // starts the next activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SystemClock.uptimeMillis() - before >= 3000);
        // The Intent the splash passed to startActivity; a null here would fail on getComponent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
