/*
 * Checks the rules the drawer's jobs rest on. It covers how Tools names colours and silhouettes,
 * how it cuts a garment out of its background and loads photos, how Store keys, records, lists and
 * deletes wear days, and how MainActivity.suggest picks outfits. Robolectric supplies working
 * Bitmap, ExifInterface and file storage on the JVM. Test images come from JobsTest.draw with its
 * shared shape and colour constants. The Store test opens a second Store after deleting, so it
 * checks what was persisted, not just the first Store's memory.
 */
package com.welnenex.mydrawer;

import static com.welnenex.mydrawer.JobsTest.LIGHT;
import static com.welnenex.mydrawer.JobsTest.NAVY;
import static com.welnenex.mydrawer.JobsTest.SHIRT;
import static com.welnenex.mydrawer.JobsTest.TROUSERS;
import static com.welnenex.mydrawer.JobsTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the jobs rest on: colour names, silhouettes, cut-outs, loading, days and suggestions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Fully transparent background, so draw yields images with no opaque backdrop.
     */
    static final int CLEAR = Color.TRANSPARENT;

    @Test public void nearestKeepsFaintTintsGrey() {
        // Lowering blue from 0.38 to 0.36 flips the name from grey to khaki, so the boundary
        // between them lies in that small step.
        assertEquals("회색", Tools.nearest(0.45, 0.45, 0.38));   // khaki would be nearer
        assertEquals("카키", Tools.nearest(0.45, 0.45, 0.36));
        assertEquals("남색", Tools.nearest(0.12, 0.17, 0.38));
    }

    @Test public void colorVotesOnlyWithOpaquePixels() {
        // The white background has alpha 200 and covers 70% of the image, yet the 30-column red
        // strip decides the colour, so translucent pixels cast no vote.
        Bitmap b = draw(100, 100, Color.argb(200, 255, 255, 255), Color.RED, 0, 0, 30, 0, 30, 100, 0, 100);
        assertEquals("빨강", Tools.color(b));
        // With no opaque pixel at all, grey comes back as the default.
        assertEquals("회색", Tools.color(draw(50, 50, CLEAR, CLEAR, 0, 0, 1, 1)));
    }

    @Test public void shapeTellsTrousersSkirtDressAndTop() {
        assertEquals("바지", Tools.shape(draw(200, 400, CLEAR, NAVY, TROUSERS)));
        assertEquals("치마", Tools.shape(draw(300, 250, CLEAR, NAVY, 90, 0, 210, 0, 300, 250, 0, 250)));
        assertEquals("원피스", Tools.shape(draw(200, 400, CLEAR, NAVY, 60, 0, 140, 0, 140, 180, 195, 400, 5, 400, 60, 180)));
        assertEquals("상의", Tools.shape(draw(300, 400, CLEAR, NAVY, SHIRT)));
        // A 400×20 band gives no silhouette to classify, and the result falls back to a top.
        assertEquals("상의", Tools.shape(draw(400, 20, CLEAR, NAVY, 0, 0, 400, 0, 400, 20)));   // too flat to judge
    }

    @Test public void keyOutClearsTheCornerColourAndCropsToWhatIsLeft() {
        // The corner colour is cleared and the shirt is cropped from 300×400 to about 260×310,
        // within 2 px.
        Bitmap cut = Tools.keyOut(draw(300, 400, LIGHT, NAVY, SHIRT));
        assertEquals(260, cut.getWidth(), 2);
        assertEquals(310, cut.getHeight(), 2);
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)));
        assertEquals(NAVY, cut.getPixel(130, 200));
        // A pale pink close to the light background is cleared with it, leaving nothing to crop,
        // so null comes back.
        assertNull(Tools.keyOut(draw(100, 100, LIGHT, Color.rgb(250, 230, 245), 10, 10, 90, 10, 90, 90)));
        // A strip only 5 px wide is rejected by crop.
        assertNull(Tools.crop(draw(100, 100, CLEAR, NAVY, 10, 10, 15, 10, 15, 80, 10, 80)));
    }

    /**
     * A 3000×1000 JPEG tagged with a 90° turn stands 1000×3000 once turned. Capping the long side
     * at 1400 gives a width of 1000 × 1400 / 3000 ≈ 466.7, rounded to 467.
     */
    @Test public void loadDownsamplesAndTurnsByExif() throws Exception {
        File f = File.createTempFile("wide", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            draw(3000, 1000, LIGHT, NAVY, 0, 0, 1500, 0, 1500, 1000, 0, 1000).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap b = Tools.load(RuntimeEnvironment.getApplication(), Uri.fromFile(f), 1400);
        assertEquals(List.of(467, 1400), List.of(b.getWidth(), b.getHeight()));
        // The bands skip rows 650 to 750 so the blurred JPEG edge near row 700 doesn't sway either
        // vote.
        assertEquals("남색", Tools.color(Bitmap.createBitmap(b, 0, 0, 467, 650)));   // the left half is now on top
        assertEquals("흰색", Tools.color(Bitmap.createBitmap(b, 0, 750, 467, 650)));
    }

    @Test public void storeKeysSortByDateAndDeleteLeavesNoTrace() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JANUARY, 5);
        // Keys are zero-padded year-month-day, so plain string order matches date order.
        String jan = Store.key(c);
        c.set(2026, Calendar.OCTOBER, 1);
        assertEquals("2026-01-05", jan);
        assertTrue(jan.compareTo(Store.key(c)) < 0);

        Store s = new Store(RuntimeEnvironment.getApplication());
        Store.Garment a = new Store.Garment(), b = new Store.Garment();
        s.clothes.addAll(List.of(a, b));
        // An empty image file exists only so the delete step can prove it is removed.
        new FileOutputStream(s.imageFile(a)).close();
        s.setWorn(new ArrayList<>(List.of(b.id, a.id)), "2026-03-02");
        s.wear(a, "2026-11-30");
        s.wear(a, "2026-01-15");
        // Wearing the same day twice must not record the garment twice.
        s.wear(a, "2026-01-15");
        // Days come back newest first whatever order they were recorded in.
        assertEquals(List.of("2026-11-30", "2026-03-02", "2026-01-15"), s.days(a));
        assertEquals(List.of(a.id), s.worn.get("2026-01-15"));
        // Garments follow the id order stored for the day, b before a.
        assertEquals(List.of(b, a), s.wornOn("2026-03-02"));

        s.delete(a);
        // A fresh Store reads back from storage, so the checks below see what delete saved.
        Store kept = new Store(RuntimeEnvironment.getApplication());
        assertEquals(List.of(b.id), List.of(kept.clothes.get(0).id));
        assertEquals(List.of(), kept.days(a));
        assertEquals(List.of(b.id), kept.worn.get("2026-03-02"));
        assertFalse(s.imageFile(a).exists());
    }

    static Store.Garment garment(String kind) {
        Store.Garment g = new Store.Garment();
        g.kind = kind;
        return g;
    }

    /**
     * With a top, a skirt and a dress, suggest offers either the pair or the dress alone. Shoes
     * are never picked while those exist.
     */
    @Test public void suggestPairsOrDressesAndFallsBackToAnything() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Store.Garment top = garment("상의"), skirt = garment("치마"), dress = garment("원피스"), shoes = garment("신발");
        app.store.clothes.addAll(List.of(top, skirt, dress, shoes));
        int dresses = 0;
        for (int i = 0; i < 600; i++) {
            Store.Garment[] o = app.suggest();
            if (o.length == 1) {
                assertEquals(dress, o[0]);
                dresses++;
            } else assertEquals(List.of(top, skirt), List.of(o));
        }
        // 600 draws at one in three expect 200 dresses, and 140 to 260 leaves room for chance.
        assertTrue(dresses > 140 && dresses < 260);   // one time in three

        app.store.clothes.remove(skirt);
        // Without a skirt no pair can form, so only the dress is offered.
        for (int i = 0; i < 20; i++) assertEquals(List.of(dress), List.of(app.suggest()));
        app.store.clothes.remove(dress);
        app.store.clothes.remove(top);
        // With only shoes left, suggest falls back to any garment.
        assertEquals(List.of(shoes), List.of(app.suggest()));
    }
}
