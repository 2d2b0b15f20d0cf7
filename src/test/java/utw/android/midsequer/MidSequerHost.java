package utw.android.midsequer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts MidSequerActivity up to resumed and a PNG of its window is written
 * to the file named by -Dpng (target/midsequer.png by default). README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidSequerHost {
    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, and lays it out, so the
        // window has a size to draw.
        ActivityController<MidSequerActivity> controller =
                Robolectric.buildActivity(MidSequerActivity.class).setup();
        View window = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The file is overwritten if it exists; its folder must already exist.
        String png = System.getProperty("png", "target/midsequer.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MidSequerActivity is resumed; its window is in " + png);
    }
}
