/*
 * Robolectric run with native graphics that boots the real app. The launcher activity is found
 * through the package manager's launch intent and driven through setup. The main looper is then
 * advanced, the visible texts are collected, and the decor view is drawn into a PNG. The asserts
 * pin the Application class, the launcher activity and key labels on the first screen.
 */
package com.torbenex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts the backend stand-in and the MQTT broker, launches the manifest's
 * Application and launcher activity, prints what the first screen shows and saves a screenshot to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestServers.start();
        // Fully qualified because Application below refers to this package's own class.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher comes from the manifest rather than being hard-coded, so the name assertion
        // detects a changed launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted tasks and any delayed ones that fall due within 500 ms of looper time, so
        // the first screen can settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Application: " + app.getClass().getName() + ", first screen: " + launcher.getName());
        System.out.println("Shows: " + texts);

        // The size comes from the laid-out decor view; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // The target directory must already exist, otherwise opening the stream throws.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

        // Application.class here is com.torbenex.attendance.Application, not the platform class.
        assertEquals(Application.class, app.getClass());
        assertEquals("com.torbenex.attendance.ui.MainActivity", launcher.getName());
        assertTrue(texts.toString(), texts.contains("首页") && texts.contains("我的")
                && texts.contains(app.getString(R.string.home_register)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only counts text that is shown, lies at least partly on screen and is not empty, so
        // hidden tabs or blank views do not appear.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Walks the tree depth-first, so texts keep the on-screen child order within each group.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
