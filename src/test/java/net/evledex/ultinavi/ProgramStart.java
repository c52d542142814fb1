/*
 * Drives the app end to end under Robolectric with native graphics, as a manual run that asserts
 * nothing. The single test starts a local web service on a fresh temporary data folder. It then
 * launches whatever activity the manifest names as launcher and walks through at most five
 * screens, capturing each one before asking Start.next for the screen it led to. The capture
 * helpers share one counter, so the saved PNGs sort in the order they were taken. The web service
 * is stopped in a finally block, so a screen that throws still shuts it down.
 */
package net.evledex.ultinavi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import net.evledex.testing.Start;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import webservice.WebServiceStandIn;

/**
 * The README's start command, not part of the default test run (the pom's surefire excludes it):
 *   mvn -B test -Dtest=ProgramStart [-Dstart.map=sampleton]
 * Starts the web-service stand-in, lets Robolectric create the manifest's Application, places the
 * sample map stubs/maps/<start.map> in the maps folder if asked, launches the launcher activity
 * and follows it to each screen it opens: each one (and a dialog over it) is saved as
 * target/start-<n>-<screen>.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
    /**
     * Incremented before use, so the first capture is start-1 and a dialog takes the number after
     * its screen.
     */
    private int shown = 0;

    @Test
    public void start() throws Exception {
        File data = Files.createTempDirectory("webservice-data").toFile();
        WebServiceStandIn webService = WebServiceStandIn.start(data);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The empty default means no sample map is copied and the app starts with whatever
            // maps folder it finds.
            String map = System.getProperty("start.map", "");
            if (!map.isEmpty()) Start.placeMap(map);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class is loaded by name from the launch intent's component; asSubclass throws
            // ClassCastException if it is not an Activity, and setup() takes it through create,
            // start and resume before the first capture.
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // The walk ends when Start.next returns null or after five screens, whichever comes
            // first.
            for (int i = 0; screen != null && i < 5; i++) {
                Start.run(3000);
                show(screen);
                screen = Start.next(screen);
            }
            // Reports which map ended up active, or none, and the OpenGLView centre and zoom
            // statics at the end of the walk, the centre to four decimals.
            System.out.println("map: " + (sbNaviApplication.mapConfigs.activeConfig == null ? "none" : sbNaviApplication.mapConfigs.activeConfig.description)
                    + String.format(", centre %.4f,%.4f, zoom %d", OpenGLView.mapCenterX, OpenGLView.mapCenterY, OpenGLView.modelCurrentZoom));
        } finally {
            webService.stop();
        }
    }

    private void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        save(screen.getWindow().getDecorView(), name);
        // getLatestDialog spans the whole app, so the owner check keeps a dialog left over from an
        // earlier screen from being saved under this one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen)
            save(dialog.getWindow().getDecorView(), name + "-dialog");
    }

    private void save(View root, String name) throws Exception {
        File png = new File("target", "start-" + (++shown) + "-" + name + ".png");
        // An unlaid-out view reports 0 by 0, and Bitmap.createBitmap rejects a zero size, so each
        // side is clamped to at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + png + ")");
        texts(root);
    }

    private static void texts(View v) {
        // isShown is false when this view or any ancestor is hidden, which prunes the whole
        // subtree.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        // Depth-first in child index order, so texts print in the order the layout holds them.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
    }
}
