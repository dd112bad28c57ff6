/*
 * Runs as one JUnit test under Robolectric with native graphics, so that drawing a screen yields
 * real pixels. The launch method drives the whole flow: it starts the stub server and sets the
 * property before anything is built, builds the launcher activity, and calls settle so queued work
 * can run. It then checks whether an activity was started in the meantime and hands each screen to
 * show. The show method walks the visible view tree through the recursive printTexts and draws the
 * decor view into a bitmap.
 */
package com.calrirex.listen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appuadate.GetServerUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StubServer;

/**
 * The start command (see README): starts the stub backend, points GetServerUrl at it, launches
 * the manifest's launcher activity under Robolectric (the Android host here), lets it settle and
 * prints the texts each screen shows; a PNG of each screen goes to target/screens/. On a first
 * launch the privacy policy comes first: it is agreed to, as a person would, and the home page
 * shown again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The port comes from the stub.port system property (default 8080). The property is set
        // before the activity is built so that anything reading it during setup gets the stub's
        // address.
        System.setProperty(GetServerUrl.PROPERTY, StubServer.start(Integer.getInteger("stub.port", 8080)));
        // The manifest must declare a launcher activity; otherwise launch is null and the next
        // line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before settle and show.
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        settle();
        // Gives, and removes, the next intent the home activity started; only the first such
        // intent is looked at.
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null) {
            Activity policy = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            show(policy);
            // The click runs the policy screen's own handler; settling again lets its effects
            // reach the home screen before that screen is shown.
            policy.findViewById(R.id.agree_btn).performClick();
            settle();
        }
        show(home);
    }

    private static void settle() throws InterruptedException {
        // 150 rounds of 20 ms, about three seconds: the sleeps let other threads post results,
        // which the next idle() then runs on the main looper.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // A decor view with zero width or height makes createBitmap throw, so the activity must
        // already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen saved to " + png + ")");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // Longer texts keep their first 80 characters plus "...", so a 100-character text
            // prints as 83.
            System.out.println("  " + (text.length() > 80 ? text.substring(0, 80) + "..." : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
