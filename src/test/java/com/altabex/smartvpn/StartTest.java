/*
 * Launches MainActivity through Robolectric's full setup and makes it visible, checks the first
 * screen, then draws the window into a bitmap and writes it as a PNG. Native graphics mode makes
 * that drawing produce real pixels.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: MainActivity as the launcher opens it. Also writes the README's screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsActionBarEmptyHintVersionAndAutostartItem() throws Exception {
        // setup runs create, start and resume; visible attaches the window so the views get a size
        // for the bitmap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout1).getVisibility());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version_info)).getText().toString());
        // The action bar's menu is filled through the main looper, so it is idled before the
        // autostart item is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem autostart = bar.getMenu().findItem(R.id.autostart);
        assertTrue(autostart.isCheckable());
        assertFalse(autostart.isChecked());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, with ARGB_8888 for full colour.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path comes from the screenshot.file system property, defaulting to
        // target/screenshot.png; PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot.file", "target/screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
