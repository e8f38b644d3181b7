/*
 * Starts the app for a person to look at, not to assert anything. It optionally clicks one row,
 * then prints the screen's visible texts and writes a screenshot. NATIVE graphics mode is needed
 * for the bitmap to contain pixels, and the qualifiers fix a 360×640 dp, xhdpi screen.
 */
package com.almedor.be_npero;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app for a person: mvn -q test -Dtest=ShowApp [-Dclick=ROW]
 * The host binds and runs the services; the sample assets play for a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {
    @Test
    public void show() throws Exception {
        // Every media source reports a 1000 ms duration with no preparation delay, which gives the
        // one second of play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host host = new Host();
        Audio504307 activity = host.start(null);

        String click = System.getProperty("click");
        if (click != null) {
            RecyclerView list = Host.rows(activity);
            // ROW is an index into the RecyclerView's laid-out children; host.run() then lets the
            // playback that the click starts proceed.
            list.getChildAt(Integer.parseInt(click)).performClick();
            host.run();
        }

        Bitmap bitmap = ScreenDump.render(activity);
        File png = ScreenDump.writePng(bitmap, "screen.png");
        System.out.println("=== " + activity.getClass().getName() + "; visible texts:");
        for (String line : ScreenDump.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + line);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
