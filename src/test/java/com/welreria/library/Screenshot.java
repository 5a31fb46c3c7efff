package com.welreria.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welreria.library.control.HomeActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test (the test run leaves it out): the README's start command. Starts the app from its
 * launcher against the server stand-in and draws its first screen to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screenshot extends AppRun {

    @Test
    public void firstScreen() throws Exception {
        HomeActivity activity = startApp();
        waitFor(() -> shown(activity) != null && shown(activity).getView() != null);
        idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/first-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen (" + shown(activity).getClass().getSimpleName() + ") drawn to " + file);
    }
}
