/*
 * Runs the game's launch path in one Robolectric test with native graphics. It starts a gate
 * server and a channel server, points ApiConfig.baseUrls at the channel server, then builds the
 * launcher splash and follows each started intent to the next activity, printing the screens it
 * passes. After agreeing to the instruction dialog, it polls the main looper until the main
 * activity starts another screen or time runs out. It then prints the SDK results and draws the
 * screen reached into target/start-screen.png. Both servers are stopped in the finally block, also
 * when a step fails.
 */
package com.dralelin.jzsy.batu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.sdk.ApiConfig;

import com.dralelin.gate.GateServer;
import com.dralelin.sdk.TSGameSplashActivity;
import com.quavizo.server.ChannelServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs the app under Robolectric as Android would, against the stand-in servers from
 * stubs/ on 127.0.0.1. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The gate listens where aimi_sdk.json's domain points; the channel server on any port.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("aimi_sdk.json");
        JSONObject sdkJson = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        GateServer gate = new GateServer(sdkJson.getString("appkey"));
        // Only the port of the configured domain is used, and URL.getPort gives -1 if the domain
        // names no port.
        gate.start(new URL(sdkJson.getString("domain")).getPort());
        ChannelServer channel = new ChannelServer();
        // Set before any activity is built, so the SDK's requests from the splash onward go to
        // this server.
        ApiConfig.baseUrls = new String[]{channel.start(0)};
        try {
            Activity splash = Robolectric.buildActivity(TSGameSplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            System.out.println("screen: " + splash.getClass().getName());
            // Drawing the splash ran its 3 s fade; then it started the main activity.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("screen: " + main.getClass().getName());

            // The instruction dialog waits for the player: agree.
            AlertDialog instruction = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + shadowOf(instruction).getMessage() + " -> agree");
            instruction.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Init asks the channel server; once it reports code 1 the game logs in.
            Intent started = null;
            // Runs up to 500 rounds of 20 ms, about 10 s. Each round first runs what background
            // work posted to the main looper, then checks whether the main activity started a
            // screen.
            for (int i = 0; i < 500 && started == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                started = shadowOf(main).getNextStartedActivity();
            }
            // The main activity's first content child is expected to be a TextView holding the
            // SDK's result lines, and anything else fails this cast.
            TextView results = (TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("SDK results:\n" + results.getText());
            // When nothing was started in time, the main screen itself is drawn.
            Activity screen = started == null ? main : Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                    .setup().get();
            System.out.println("screen reached: " + screen.getClass().getName()
                    + (started == null ? "" : " " + started.getStringExtra("url")));
            save(screen, new File("target/start-screen.png"));
        } finally {
            channel.stop();
            gate.stop();
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out can report 0, and createBitmap rejects a zero size,
        // so each side is at least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getPath());
    }
}
