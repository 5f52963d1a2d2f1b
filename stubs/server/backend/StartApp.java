// The start launcher (not a test of a job): runs the app under Robolectric the way a user opens it,
// against the stand-in backend. It starts BackendServer, launches the manifest's launcher activity,
// lets the splash hand over to MainActivity, waits for the EXPLORE tab to show the server's
// wallpapers, writes target/screenshots/main.png and prints the text the screen shows.
// Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// (its name matches none of surefire's default patterns, so the plain test run leaves it out).
package backend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.wallpix.MainActivity;
import com.prisanex.wallpix.adapter.WallpaperAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Bound on every wait: 3000 steps of about 20 ms of real time. */
    private static final int STEPS = 3000;

    @Before
    public void startServer() {
        BackendServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no launcher activity", launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: " + launcher.getName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // The splash plays its animation, then starts MainActivity.
        Intent main = null;
        for (int i = 0; i < STEPS && main == null; i++) {
            step();
            Intent started;
            while ((started = shadowOf(splash).getNextStartedActivity()) != null) {
                System.out.println("started: " + started.getComponent());
                if (started.getComponent() != null
                        && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    main = started;
                }
            }
        }
        assertNotNull("the splash screen did not open MainActivity", main);

        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        View decor = activity.getWindow().getDecorView();

        // The EXPLORE tab (its grid uses adapter.WallpaperAdapter) shows the wallpaper of the day
        // and the first page of wallpapers.
        RecyclerView explore = null;
        for (int i = 0; i < STEPS; i++) {
            step();
            explore = exploreGrid(decor);
            if (explore != null && explore.getAdapter().getItemCount() > 1 && explore.getChildCount() > 1) {
                break;
            }
        }
        assertTrue("the EXPLORE tab shows no wallpapers",
                explore != null && explore.getAdapter().getItemCount() > 1);
        // Time for the thumbnails to arrive and be drawn.
        for (int i = 0; i < 150; i++) {
            step();
        }

        File screenshot = new File("target/screenshots/main.png");
        screenshot.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screenshot.getAbsolutePath()
                + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        System.out.println("EXPLORE grid items: " + explore.getAdapter().getItemCount());
        System.out.println("text on the screen:");
        printText(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("text in the dialog over it:");
            printText(dialog.getWindow().getDecorView());
        }
    }

    /** Runs the main looper's due tasks for 10 ms of its clock, and lets 10 ms of real time pass. */
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    private static RecyclerView exploreGrid(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof WallpaperAdapter
                && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = exploreGrid(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints each TextView that is shown and on the screen, in layout order. */
    private static void printText(View view) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
