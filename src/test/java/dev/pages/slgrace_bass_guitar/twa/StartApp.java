/*
 * Asks the package manager for this app's activities that answer MAIN with the LAUNCHER category,
 * then starts each one through Robolectric's full setup. It draws each decor view into an ARGB
 * bitmap and saves it as a PNG named after the activity class. Native graphics mode makes the
 * drawing produce real pixels, so the files show the actual screens.
 */
package dev.pages.slgrace_bass_guitar.twa;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric is its host here. Launches every LAUNCHER activity that the
 * manifest names and writes a picture of its window to target/screens/&lt;Activity&gt;.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // With no match the loop would write nothing and pass, so the test fails here instead.
        assertFalse("the manifest names no launcher screen", screens.isEmpty());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo r : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(r.activityInfo.name);
            Activity a = Robolectric.buildActivity(cls).setup().get();
            View decor = a.getWindow().getDecorView();
            // The bitmap takes the size of the decor view as laid out by setup().
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File png = new File(dir, cls.getSimpleName() + ".png");
            // PNG is lossless, so the quality argument has no effect; try-with-resources closes
            // the stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Started " + cls.getSimpleName() + ": " + png.getAbsolutePath());
        }
    }
}
