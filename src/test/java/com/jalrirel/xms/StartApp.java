/*
 * Launches the app from ActivityInit, waits until it starts its next Activity, and builds that
 * intent into ActivityMainTab. It then lets the looper run two more seconds so that replies can
 * fill the screen. It prints the text of each visible TextView, then that of any showing dialog,
 * and draws the decor view into a PNG under target.
 */
package com.jalrirel.xms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrirel.xms.ui.ActivityInit;
import com.jalrirel.xms.ui.ActivityMainTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Robolectric is the host. It launches ActivityInit from the manifest against the stand-in
 * server, runs the main looper until ActivityMainTab shows, prints the texts on the screen and saves
 * target/screen.png. Not run by the test command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
        Intent[] main = new Intent[1];
        // The assignment inside the condition keeps the intent that ends the wait; the one-element
        // array lets the lambda write it.
        waitFor(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Activity screen = Robolectric.buildActivity(ActivityMainTab.class, main[0]).setup().get();
        long until = System.currentTimeMillis() + 2000;
        // Used as a two-second pause that still idles the main looper, well under waitFor's
        // 15-second limit.
        waitFor(() -> System.currentTimeMillis() > until);
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        System.out.println(texts(root, new StringBuilder()));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== and over it a dialog:");
            System.out.println(texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        }
        // The bitmap takes the laid-out size of the root, which the w360dp-h780dp qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png.getAbsolutePath());
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // A hidden view, or one with no area on screen, is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in their index order, so the printed texts follow
            // the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
