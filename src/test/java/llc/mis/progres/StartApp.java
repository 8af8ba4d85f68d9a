/*
 * Launches the app as a fresh install, lets it settle, then lays the window's root view out at a
 * fixed 1080 by 1920 pixels, draws it into a bitmap saved as a PNG, and prints the texts the first
 * screen shows.
 */
package llc.mis.progres;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: a fresh install of the app launched as Android would, against the stand-in server.
 * Prints the first screen's visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        for (int i = 0; i < 5; i++) {
            settle();
        }
        View decor = root();
        // Exact measure specs and a layout of the same size as the bitmap make the drawing fill
        // the whole image, whatever size the window had before.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen texts: " + texts(decor));
        System.out.println("Screenshot: target/screen.png");
    }
}
