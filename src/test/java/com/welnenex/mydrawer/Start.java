/*
 * Launches MainActivity the way Android would. It uses the launcher intent, or a share intent
 * carrying an image file when -Dshare names one. It then lets the background executor and the main
 * looper settle, and renders the whole window into target/start.png.
 */
package com.welnenex.mydrawer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

/** Starts the app as Android does and saves a screenshot: mvn test -Dtest=Start [-Dshare=photo.jpg] */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        // An empty value means no photo is shared.
        String share = System.getProperty("share", "");
        Intent launch = share.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share)));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int i = 0; i < 5; i++) {   // 배경 작업이 이어 붙는 만큼 기다린다
            // The empty task is queued after whatever Tools.BG already holds. get() blocks until
            // it has run, and idling the main looper then delivers the results posted back, which
            // may queue more work.
            FutureTask<Void> done = new FutureTask<>(() -> null);
            Tools.BG.execute(done);
            done.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = app.getWindow().getDecorView();
        // The configured screen is 411×891 dp at xxhdpi, three pixels per dp, so the shot is about
        // 1233×2673 pixels.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(shot));
        // The path is relative to the working directory, normally the project root under mvn.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
