/*
 * Renders the home screen to an image under Robolectric's native graphics mode, in an 800×480 dp
 * landscape configuration. Three apps are registered first, then the launcher's decor view is
 * drawn into an ARGB_8888 bitmap of its laid-out size and written as a lossless PNG.
 */
package com.garvemex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: LauncherActivity in Robolectric, its host, with three launchable apps registered,
 * drawn to target/screens/home.png. Run with mvn test -Dtest=HomeScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class HomeScreen {
    @Test
    public void start() throws Exception {
        // The apps must be registered before start, because the launcher reads the app list in
        // onCreate.
        HostApps.register("org.example.maps", "Maps");
        HostApps.register("org.example.radio", "Radio");
        HostApps.register("org.example.weather", "Weather");
        View root = LauncherActivityTest.start().getWindow().getDecorView();
        // The bitmap takes the root's measured size, which depends on start having completed
        // layout.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // mkdirs creates the directory when it is missing; a directory that already exists is not
        // an error.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
