/*
 * Opens the app's launcher activity as the package manager reports it and prints what the screen
 * shows. It prints the action-bar title, each attached playlist row, the track line and the state
 * of six control buttons. It then draws the whole window into a bitmap and writes it as a PNG
 * file. Native graphics mode and the fixed 360 by 640 dp xhdpi screen give the drawn image real
 * pixels at a set size.
 */
package com.dorvavex.bstgwanja;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the launcher activity the manifest names, under the host, prints what the
 * screen shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    /**
     * JUnit applies the rule only to a public field; the test reaches the application and the idle
     * step through it.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void launch() throws Exception {
        // The activity class comes from the launch intent's component, so the test follows
        // whichever activity the manifest marks as launcher.
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the window has
        // views to query and a laid-out size to draw.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        host.idle();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached as child views are printed, not every playlist
        // item, and numbering starts at 1.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - "
                    + text(row, R.id.row_description) + (row.isActivated() ? "  [current]" : ""));
        }
        System.out.println("Track: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        // Each button is printed by its resource entry name, giving lines such as "Button play:
        // shown" or "Button next: hidden, disabled".
        for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (button.isEnabled() ? "" : ", disabled"));
        }
        View root = activity.getWindow().getDecorView();
        // The size comes from layout; at xhdpi one dp is two pixels, so a window filling the 360
        // by 640 dp screen gives a 720 by 1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and try-with-resources closes
        // the stream even if compress throws; PNG is lossless, so the quality argument of 100 has
        // no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * Both overloads cast the found view to TextView, so the id must name a TextView inside the
     * given parent or activity.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
