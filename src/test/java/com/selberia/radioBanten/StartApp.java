/*
 * Launches the app once with the station servers running and the host draining its service
 * commands. It then lays out the window at 720 x 1280, renders it into a bitmap and writes it as a
 * lossless PNG. Finally it prints the title of each row the list holds after that layout. The
 * servers are stopped in the finally block whether or not any step throws.
 */
package com.selberia.radioBanten;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, with Robolectric as the device: the stub station servers run,
 * Radio168367 is launched, the host plays its part, then a screenshot of the screen is written to
 * target/screenshot.png and the station titles on it are printed. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The servers start before the activity so that its stream URLs have something listening
        // on their ports.
        Host host = new Host().withStations();
        try {
            Radio168367 activity = Robolectric.buildActivity(Radio168367.class).setup().get();
            host.run();

            View decor = activity.getWindow().getDecorView();
            // Lays out the whole window at the same 720 x 1280 size as the bitmap, so draw fills
            // it exactly.
            decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only the rows created by the layout above are counted, so stations that did not fit
            // on screen are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.item_title);
                System.out.println("Station: " + title.getText());
            }
        } finally {
            host.stopStations();
        }
    }
}
