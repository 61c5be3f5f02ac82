/*
 * Resolves one activity, starts it under Robolectric, draws it into a PNG and prints where the
 * file went. With no "activity" system property, it asks the package manager for this package's
 * MAIN/LAUNCHER activities and uses the first one. Otherwise it takes the given name, adding the
 * package name when the name has no dot. After starting the activity it draws the window's decor
 * view, then draws the latest dialog, if one is showing, centred on top. The file is named after
 * the class's simple name.
 */
package com.av.mac;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: launches the manifest's MAIN/LAUNCHER activity as a launcher does (or the
 * activity named by -Dactivity=NAME), draws its window and any dialog it shows into
 * target/screenshot-NAME.png, and prints the path. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // get(0) throws if no launcher activity is declared, so the run fails at once.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            name = launcher.activityInfo.name;
        } else {
            name = name.contains(".") ? name : app.getPackageName() + "." + name;
            intent = new Intent();
        }
        intent.setClassName(app, name);
        // Sets the new-task flag the way a launcher starts an app from outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        // Runs work the activity posted while starting, so the drawing shows its settled state.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height. Before layout the decor can measure
        // 0, so each side is at least 1.
        Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Moves the canvas origin so the dialog's decor sits in the middle of the shot. A
            // dialog wider than the window gets a negative offset.
            canvas.translate((shot.getWidth() - top.getWidth()) / 2f, (shot.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File out = new File(System.getProperty("user.dir"), "target/screenshot-"
                + name.substring(name.lastIndexOf('.') + 1) + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + name + "; screenshot: " + out.getAbsolutePath());
    }
}
