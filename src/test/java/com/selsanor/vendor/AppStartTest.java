package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selsanor.vendor.custom.Global;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches SplashViewController against the backend stand-in, follows each activity it
 * starts until the app waits for the user, and prints each screen's class and texts, with a
 * screenshot of each under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void freshInstallReachesLanguageScreen() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashViewController.class).setup().get();
        while (true) {
            show(screen);
            Activity shown = screen;
            Intent[] started = new Intent[1];
            try {
                idleUntil(() -> (started[0] = shadowOf(shown).getNextStartedActivity()) != null);
            } catch (AssertionError waitsForUser) {
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName())
                    .asSubclass(Activity.class), started[0]).setup().get();
        }
        assertTrue(screen instanceof LanguageSelectionViewController);
        // the language file is loaded: the next screens' texts come from it
        assertEquals(word("2", "login"), Global.keyValue(screen, "login"));
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        idleUntil(() -> root.getWidth() > 0);
        System.out.println("== " + screen.getClass().getSimpleName() + "\n" + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
