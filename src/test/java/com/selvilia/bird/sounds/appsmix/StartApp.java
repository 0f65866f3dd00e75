/*
 * Builds the launch intent from the package manager and, when the screen property is set, points
 * it at that class inside the app's package. It then loads the activity class from the intent,
 * sets the activity up and makes it visible. Next it runs the services that were started and pumps
 * the main looper for about two seconds. Only then does it walk the view tree and draw the window.
 * Native graphics mode is needed so that drawing the decor view fills the bitmap that is saved.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as Android starts it from the manifest (the Application, then the
 * launcher, or the screen named by -Dscreen), prints the texts it shows and saves
 * target/screenshot.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // An empty property keeps the launcher; otherwise the name is appended to the package, so
        // -Dscreen=DashboardActivity gives <package>.DashboardActivity.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            intent.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName() + "." + screen);
        }
        // The class is read from the intent's component, so it follows the screen override.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        host.runStartedServices();
        // Images load on background threads; their results come back through the main looper.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of a 100 ms real sleep followed by 100 ms of looper time give
            // background threads about two seconds in all to post their results.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which setup().visible() has given it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons are printed too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
