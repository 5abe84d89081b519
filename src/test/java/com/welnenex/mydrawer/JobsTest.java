/*
 * Robolectric tests that run MainActivity as a person would, finding views by shown text, content
 * description or icon name, then checking the activity's Store, a freshly read Store, saved PNGs,
 * toasts, started intents, deleted URIs and preferences. Data is seeded before launch through
 * put(), which saves garments and images with a separate Store, so the activity reads them from
 * disk. Each helper that acts idles the main looper afterwards, and settle() also waits on
 * Tools.BG for work that posts back. The controller kept by start() serves newIntent, recreate and
 * restart, which the tests use to check what survives.
 */
package com.welnenex.mydrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.FutureTask;

/** One test per job of shared/JOBS.md, driving MainActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final int NAVY = Color.rgb(30, 43, 96), LIGHT = Color.rgb(240, 240, 238);
    /**
     * Polygon corners as x,y pairs for draw(); the shirt fits a 300x400 bitmap and the trousers,
     * with a gap between the legs, a 200x400 one.
     */
    static final float[] SHIRT = {100, 50, 200, 50, 280, 130, 240, 165, 215, 145, 215, 360, 85, 360, 85, 145, 60, 165, 20, 130};
    static final float[] TROUSERS = {10, 0, 190, 0, 190, 400, 115, 400, 115, 120, 85, 120, 85, 400, 10, 400};

    ActivityController<MainActivity> controller;
    MainActivity app;
    Store seed;

    // ── 돕는 것들 ──

    static Bitmap draw(int w, int h, int bg, int fg, float... xy) {
        // Fills the whole bitmap with bg, then one closed polygon in fg with the default fill
        // paint; xy needs at least one pair.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(bg);
        Path p = new Path();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.close();
        Paint paint = new Paint();
        paint.setColor(fg);
        c.drawPath(p, paint);
        return b;
    }

    static Uri png(Bitmap b) throws Exception {
        // The PNG goes to a temp file in the cache directory and is handed over as a file URI.
        File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static Uri shirtPhoto() throws Exception { return png(draw(300, 400, LIGHT, NAVY, SHIRT)); }

    MainActivity start(Intent launch) {
        // setup() brings the activity to resumed and visible; the controller is kept for
        // newIntent, recreate and restart.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return app = controller.get();
    }

    MainActivity start() { return start(new Intent(Intent.ACTION_MAIN)); }

    MainActivity restart() {
        // Full teardown, then a fresh activity that builds its own Store from disk, so checks
        // after this see only what was saved.
        controller.pause().stop().destroy();
        return start();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the app's background work and what it posts back, as it chains. */
    static void settle() throws Exception {
        // Each round blocks until a no-op queued on Tools.BG has run, then runs what was posted to
        // the main looper; four rounds cover up to four hand-offs back and forth.
        for (int i = 0; i < 4; i++) {
            FutureTask<Void> done = new FutureTask<>(() -> null);
            Tools.BG.execute(done);
            done.get();
            idle();
        }
    }

    /** A garment saved before the app starts, with its image. */
    Store.Garment put(String kind, String color, Bitmap image) throws Exception {
        // One seed Store is shared, so each save() rewrites every garment seeded so far; tests
        // that change a returned garment's fields afterwards call seed.save() again.
        if (seed == null) seed = new Store(RuntimeEnvironment.getApplication());
        Store.Garment g = new Store.Garment();
        g.kind = kind;
        g.color = color;
        try (OutputStream out = new FileOutputStream(seed.imageFile(g))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        seed.clothes.add(g);
        seed.save();
        return g;
    }

    /** The first view, depth first, whose text, description or icon name is s. */
    static View find(View v, String s) {
        // String.valueOf turns a null description into "null", and text is trimmed before
        // comparing. A matching parent is returned before its children are looked at.
        if (s.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && ((TextView) v).getText().toString().trim().equals(s)
                || v instanceof Ui.Icon && ((Ui.Icon) v).name.equals(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    static <T> List<T> all(View v, Class<T> type, List<T> out) {
        // Pre-order walk adding every view of the type, so index 0 is the first one in layout
        // order.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static <T> List<T> all(View v, Class<T> type) { return all(v, type, new ArrayList<>()); }

    /**
     * Only the activity's body is searched, so tab buttons and dialogs never match here; tab()
     * searches app.tabs instead.
     */
    View shown(String s) { return find(app.body, s); }

    void click(String s) {
        View v = shown(s);
        assertNotNull(s, v);
        // performClick returns true only when a click listener ran, so a view found without one
        // fails here.
        assertTrue(s, v.performClick());
        idle();
    }

    void tab(String s) {
        find(app.tabs, s).performClick();
        idle();
    }

    static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Types into the latest dialog's first EditText, then presses its positive button.
        all(d.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    Intent picked(Uri photo) {
        // Takes the last activity started for result, requires it to be an image picker, and
        // replies with the photo as RESULT_OK.
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photo));
        return asked;
    }

    static Intent share(Uri photo) {
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
    }

    static MotionEvent touch(long down, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 60;
        }
        // Every pointer sits at y 60 and pointer i at xs[i]; Rail.at reads only x, so the fixed y
        // does not change which garment is hit.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
    }

    static void tap(View v, float x, long hold) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x));
        // idleFor moves the looper clock, so GestureDetector sees a hold of that length; the tests
        // use 50 ms for a tap and 1000 ms for a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x));
        idle();
    }

    Store.Garment only() {
        assertEquals(1, app.store.clothes.size());
        return app.store.clothes.get(0);
    }

    // ── 1 ──

    @Test public void launcherOpensTheClosetTabsSwitchAndBackLeavesFromARoot() {
        // Resolves the package's launcher intent, so the manifest must name MainActivity as its
        // entry.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.welnenex.mydrawer");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        assertNotNull(shown("내 옷장"));
        assertNotNull(shown("옷 넣기"));
        tab("통계");
        assertEquals(3, app.tab);
        assertNotNull(shown("옷 지출"));
        tab("달력");
        click("1일");
        // A day opened from the calendar is not a root: back returns to the week header, and only
        // the second back finishes the activity.
        app.onBackPressed();
        assertFalse(app.isFinishing());
        assertNotNull(shown("일"));   // back on the calendar's week header
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    // ── 2 ──

    @Test public void albumPhotoBecomesACutOutGarmentAndOpensTheEditor() throws Exception {
        start();
        click("photo");
        picked(shirtPhoto());
        settle();
        Store.Garment g = only();
        assertEquals("상의", g.kind);
        assertEquals("남색", g.color);
        Bitmap saved = BitmapFactory.decodeFile(app.store.imageFile(g).getPath());
        // The light background of the shirt photo must be fully transparent at the corner, while
        // the centre, inside the shirt polygon, keeps exactly NAVY.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));   // background keyed out
        assertEquals(NAVY, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertNotNull(shown("오늘 입었어요"));

        app.onBackPressed();
        click("photo");
        // An empty temp file cannot be decoded as an image, so the app must toast and add nothing.
        File junk = File.createTempFile("junk", ".png", app.getCacheDir());
        picked(Uri.fromFile(junk));
        settle();
        assertEquals("사진을 못 읽었어요", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.store.clothes.size());
    }

    // ── 3 ──

    @Test public void cameraShotIsAddedAndItsEntryDeletedCancelDeletesAtOnce() throws Exception {
        start();
        click("camera");
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
            draw(300, 400, LIGHT, NAVY, SHIRT).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, null);
        settle();
        assertEquals("상의", only().kind);
        // The shot's output URI must outlive the import and be deleted within four seconds of
        // looper time afterwards.
        assertFalse(shadowOf(app.getContentResolver()).getDeletedUris().contains(out));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(out));

        app.onBackPressed();
        click("camera");
        asked = shadowOf(app).getNextStartedActivityForResult().intent;
        Uri second = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // A cancelled shot deletes its output URI at once, with no settle or wait.
        shadowOf(app).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(second));

        // The activity is recreated (rotation, low memory) while the camera app is open.
        click("camera");
        asked = shadowOf(app).getNextStartedActivityForResult().intent;
        Uri third = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream o = app.getContentResolver().openOutputStream(third)) {
            draw(200, 400, LIGHT, NAVY, TROUSERS).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // recreate() swaps the activity while the camera is out; the new instance must still take
        // the result, so the second garment (index 1) is trousers.
        app = controller.recreate().get();
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, null);
        settle();
        assertEquals("바지", app.store.clothes.get(1).kind);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(third));

        app.onBackPressed();
        // checkActivities(true) makes Robolectric throw for an intent no activity resolves, so
        // opening the camera must fail and the app must toast.
        shadowOf(app()).checkActivities(true);
        click("camera");
        assertEquals("카메라를 열 수 없어요", ShadowToast.getTextOfLatestToast());
    }

    // ── 4 ──

    @Test public void sharedPhotoIsAddedAtColdStartAndWhileRunning() throws Exception {
        // The manifest must accept an image/png ACTION_SEND, or sharing cannot reach the app.
        assertFalse(app().getPackageManager().queryIntentActivities(share(shirtPhoto()), 0).isEmpty());
        start(share(shirtPhoto()));
        settle();
        assertEquals(1, app.store.clothes.size());
        controller.newIntent(share(png(draw(200, 400, LIGHT, NAVY, TROUSERS))));
        settle();
        assertEquals("바지", app.store.clothes.get(1).kind);
        // A VIEW intent with a photo is not an import: the count stays at two.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(shirtPhoto()));
        settle();
        assertEquals(2, app.store.clothes.size());
    }

    // ── 5 ──

    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (TextView t : all(app.body, TextView.class)) out.add(t.getText().toString().trim());
        return out;
    }

    @Test public void closetViewsGroupInFixedOrderAndPlacesCanBeAdded() throws Exception {
        Bitmap img = draw(300, 400, Color.TRANSPARENT, NAVY, SHIRT);
        // put returns the garment, so its season is set here and saved by the seed.save() below.
        put("바지", "검정", img).season = "겨울";
        put("상의", "남색", img);
        put("상의", "흰색", img);
        seed.save();
        start();
        List<String> t = texts();
        // 바지 was seeded first, yet 상의 comes earlier, so groups follow a fixed order rather than
        // insertion; the text right after a group's title is its count, and empty groups such as
        // 치마 are not shown.
        assertTrue(t.indexOf("상의") < t.indexOf("바지"));
        assertEquals("2", t.get(t.indexOf("상의") + 1));
        assertFalse(t.contains("치마"));
        click("색깔별");
        t = texts();
        // Colour groups also keep a fixed order (검정, 흰색, 남색 here) and hide colours with no
        // clothes.
        assertTrue(t.indexOf("검정") < t.indexOf("흰색") && t.indexOf("흰색") < t.indexOf("남색"));
        assertFalse(t.contains("빨강"));
        click("계절별");
        t = texts();
        assertTrue(t.indexOf("겨울") < t.indexOf("사계절"));
        click("옷장별");
        click("+ 옷장 추가");
        answer("현관");
        click("+ 옷장 추가");
        // A blank name and the existing 옷장 must both be refused, leaving exactly two places.
        answer("");
        click("+ 옷장 추가");
        answer("옷장");
        assertEquals(List.of("옷장", "현관"), app.store.places);
        assertNotNull(shown("현관"));   // an empty place still shows
    }

    // ── 6 ──

    @Test public void railOpensHoldsResizesAndSwings() throws Exception {
        Bitmap img = draw(300, 400, Color.TRANSPARENT, NAVY, SHIRT);
        for (int i = 0; i < 4; i++) put("상의", "남색", img);
        start();
        Rail rail = all(app.body, Rail.class).get(0);
        // x is 20 px, inside the first slot of a 110 dp box plus a 12 dp gap, so the tap opens the
        // first garment.
        tap(rail, 20, 50);
        assertNotNull(shown("오늘 입었어요"));
        app.onBackPressed();

        rail = all(app.body, Rail.class).get(0);
        long down = SystemClock.uptimeMillis();
        float dp = Ui.density;   // a pinch spread around the first garment, 80dp to 400dp apart
        rail.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 20 * dp));
        rail.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20 * dp, 100 * dp));
        // Both fingers move outward 20 dp per step, keeping the focus at 60 dp, inside the first
        // 122 dp slot, while the span grows from 120 dp to 400 dp (80 dp at pointer down), so hang
        // grows toward Rail's upper clamp of 2.
        for (int s = 60; s <= 200; s += 20) rail.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, (60 - s) * dp, (60 + s) * dp));
        rail.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, -140 * dp, 260 * dp));
        rail.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, -140 * dp));
        idle();
        float grown = app.store.clothes.get(0).hang;
        assertTrue(grown > 1.2f);
        // Rail saves in onScaleEnd, so the grown size must come back from disk after the restart.
        restart();
        assertEquals(grown, app.store.clothes.get(0).hang, 0.001f);

        rail = all(app.body, Rail.class).get(0);
        ((HorizontalScrollView) rail.getParent()).scrollTo(120, 0);
        // Scrolling the rail's parent must set a tilt; two seconds of looper time outlast Rail's
        // 700 ms ease back to exactly zero.
        assertTrue(rail.tilt != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, rail.tilt, 0);

        tap(rail, 20, 1000);
        // The long press opens a menu; item 0 must reset the size to null, both in memory and in a
        // Store read from disk.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertNull(app.store.clothes.get(0).hang);
        assertNull(new Store(app).clothes.get(0).hang);

        tap(all(app.body, Rail.class).get(0), 20, 1000);
        // Item 1 asks before deleting, so the confirm leaves three of the four garments.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        confirm();
        assertEquals(3, app.store.clothes.size());
    }

    // ── 7 ──

    @Test public void editorChangesAndKeepsEveryField() throws Exception {
        Store.Garment first = put("상의", "남색", draw(300, 400, Color.TRANSPARENT, NAVY, SHIRT));
        // Seven consecutive day keys go straight into seed.worn; the put() on the next line saves
        // them.
        for (int d = 1; d <= 7; d++) seed.worn.put("2026-01-0" + d, new ArrayList<>(List.of(first.id)));
        Store.Garment other = put("바지", "검정", draw(200, 400, Color.TRANSPARENT, Color.BLACK, TROUSERS));
        // wear() saves at once, marking the other garment worn today before the app starts.
        seed.wear(other, Store.today());
        start();
        tap(all(app.body, Rail.class).get(0), 20, 50);
        Store.Garment g = app.store.clothes.get(0);
        click("빨강");
        click("아우터");
        click("겨울");
        assertNotNull(shown("입은 날  7"));
        // Seven days worn, but the line holds only the six newest, newest first.
        assertNotNull(shown("2026.01.07  2026.01.06  2026.01.05  2026.01.04  2026.01.03  2026.01.02"));

        click("스포이드");
        ImageView img = all(app.body, ImageView.class).get(0);
        float cx = img.getWidth() / 2f, cy = img.getHeight() / 2f;
        // The eyedropper takes the colour under the touch; the image centre lies on the navy
        // shirt, so the 빨강 picked above becomes 남색.
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, cy, 0));
        idle();
        assertEquals("남색", g.color);

        EditText brand = all(app.body, EditText.class).get(0);
        brand.requestFocus();
        // The brand is entered with padding and committed on focus loss; the saved value must be
        // trimmed.
        brand.setText("  무명  ");
        brand.clearFocus();

        click("산 가격 선택");
        answer("12,000");
        assertNotNull(shown("12,000원"));
        click("산 날 선택");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 shows as 3월 and is saved as Calendar.MONTH
        // 2.
        date.updateDate(2026, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shown("3월 5일"));

        click("오늘 입었어요");
        Store kept = new Store(app);
        Store.Garment k = kept.clothes.get(0);
        assertEquals(List.of("남색", "아우터", "겨울", "무명", 12000), List.of(k.color, k.kind, k.season, k.brand, k.price));
        Calendar bought = Calendar.getInstance();
        bought.setTimeInMillis(k.bought);
        assertEquals(List.of(2026, 2, 5), List.of(bought.get(Calendar.YEAR), bought.get(Calendar.MONTH), bought.get(Calendar.DAY_OF_MONTH)));
        // Today's list keeps marking order: the other garment was worn first and this one
        // appended.
        assertEquals(List.of(other.id, g.id), kept.worn.get(Store.today()));

        click("오늘 입었어요 ✓");
        assertEquals(List.of(other.id), new Store(app).worn.get(Store.today()));
        click("가격·날짜 지우기");
        assertNull(g.price);
        assertNull(g.bought);
        click("삭제");
        confirm();
        assertEquals(List.of("바지"), List.of(app.store.clothes.get(0).kind));
        assertNotNull(shown("내 옷장"));
    }

    @Test public void priceKeepsItsDigitsAndClearsWhenNoneAreLeft() throws Exception {
        put("상의", "남색", draw(300, 400, Color.TRANSPARENT, NAVY, SHIRT));
        start();
        tap(all(app.body, Rail.class).get(0), 20, 50);
        click("산 가격 선택");
        // Only digits are kept: "1만 2,500원" gives 1, 2, 5, 0, 0, so 12500; a reply with no digits,
        // or an empty one, clears the price.
        answer("1만 2,500원");
        assertEquals(Integer.valueOf(12500), only().price);
        click("12,500원");
        answer("원");
        assertNull(only().price);
        click("산 가격 선택");
        answer("");
        assertNull(only().price);
    }

    // ── 8, 9 ──

    @Test public void calendarShowsWornDaysAndKeepsItsMonth() throws Exception {
        Store.Garment g = put("상의", "남색", draw(300, 400, Color.TRANSPARENT, NAVY, SHIRT));
        seed.wear(g, Store.today());
        start();
        tab("달력");
        Calendar now = Calendar.getInstance();
        String title = now.get(Calendar.YEAR) + "년 " + (now.get(Calendar.MONTH) + 1) + "월";
        assertNotNull(shown(title));
        View todayCell = shown(now.get(Calendar.DAY_OF_MONTH) + "일");
        ViewGroup grid = (ViewGroup) todayCell.getParent();
        Calendar first = (Calendar) now.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Seven week-header cells come first, then one blank per weekday before the 1st; Calendar
        // numbers Sunday 1, so a month starting on Wednesday (4) puts 1일 at index 10.
        assertEquals(7 + first.get(Calendar.DAY_OF_WEEK) - 1, grid.indexOfChild(shown("1일")));
        assertNotNull(((ImageView) ((ViewGroup) todayCell).getChildAt(0)).getDrawable());
        TextView num = (TextView) ((ViewGroup) todayCell).getChildAt(1);
        assertEquals(Ui.WOOD, num.getCurrentTextColor());

        click("left");
        // Months are zero-based, so the current month's index names the previous month in 1-based
        // form; January goes back to 12월 of the year before.
        assertNotNull(shown(first.get(Calendar.MONTH) == 0 ? now.get(Calendar.YEAR) - 1 + "년 12월"
                : now.get(Calendar.YEAR) + "년 " + first.get(Calendar.MONTH) + "월"));
        tab("옷장");
        tab("달력");
        // Leaving and returning to the calendar keeps the month it showed, so the current month's
        // title is absent until right is pressed.
        assertNull(shown(title));
        click("right");
        click(now.get(Calendar.DAY_OF_MONTH) + "일");
        assertNotNull(shown("입은 옷"));
    }

    @Test public void dayTakesAnOutfitPhotoAndMarksWornClothes() throws Exception {
        Store.Garment g = put("상의", "남색", draw(300, 400, Color.TRANSPARENT, NAVY, SHIRT));
        start();
        tab("달력");
        click(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "일");
        String key = Store.today();
        click("남색 상의");
        // Tapping a garment's label toggles it; removing the last one leaves an empty list for the
        // day rather than no entry.
        assertEquals(List.of(g.id), app.store.worn.get(key));
        click("남색 상의");
        assertEquals(List.of(), app.store.worn.get(key));

        click("코디 사진 넣기");
        picked(shirtPhoto());
        settle();
        assertTrue(app.store.dayPhotos.contains(key));
        Bitmap saved = BitmapFactory.decodeFile(app.store.dayPhotoFile(key).getPath());
        // The outfit photo is cut out too, so its corner must be transparent.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
        click("코디 사진 지우기");
        assertFalse(app.store.dayPhotos.contains(key));
        assertFalse(app.store.dayPhotoFile(key).exists());
        assertNotNull(shown("코디 사진 넣기"));

        // The activity is recreated while the album is open: the photo still goes to that day.
        click("코디 사진 넣기");
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        app = controller.recreate().get();
        // The recreated activity must still know which day asked for the photo.
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(shirtPhoto()));
        settle();
        assertTrue(app.store.dayPhotos.contains(key));
        assertNotNull(shown("코디 사진 지우기"));
    }

    // ── 10 ──

    @Test public void todaySuggestsAPairAndWearsIt() throws Exception {
        start();
        tab("오늘 뭐 입지");
        // With no clothes the screen holds an icon named shirt, and 오늘 입기 is disabled.
        assertNotNull(shown("shirt"));
        assertFalse(shown("오늘 입기").isEnabled());

        controller.newIntent(share(shirtPhoto()));
        settle();
        controller.newIntent(share(png(draw(200, 400, LIGHT, NAVY, TROUSERS))));
        settle();
        tab("오늘 뭐 입지");
        assertEquals(2, app.outfit.length);
        click("다른 거");
        // After 다른 거 the pair is still 상의 then 바지, the only kinds on hand.
        List<String> pair = List.of(app.outfit[0].kind, app.outfit[1].kind);
        assertEquals(List.of("상의", "바지"), pair);
        click("오늘 입기");
        // The saved day list follows the order of app.outfit.
        assertEquals(List.of(app.outfit[0].id, app.outfit[1].id), new Store(app).worn.get(Store.today()));
    }

    // ── 11 ──

    static String daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so the key is always a real day.
        c.add(Calendar.DAY_OF_MONTH, -n);
        return Store.key(c);
    }

    @Test public void statsFigureThePeriod() throws Exception {
        Bitmap img = draw(300, 400, Color.TRANSPARENT, NAVY, SHIRT);
        Store.Garment a = put("상의", "검정", img), b = put("바지", "흰색", img), c = put("치마", "빨강", img);
        a.price = 30000;
        b.price = 20000;
        c.price = 10000;
        c.bought = System.currentTimeMillis();
        // b's purchase is 400 days back, far outside any week, while c's is now.
        b.bought = System.currentTimeMillis() - 400L * 24 * 3600 * 1000;
        seed.worn.put(daysAgo(0), new ArrayList<>(List.of(a.id, b.id)));
        seed.worn.put(daysAgo(2), new ArrayList<>(List.of(a.id)));
        // Inside the week, a is worn twice and b once; the entry 30 days back falls outside it,
        // and c is never worn.
        seed.worn.put(daysAgo(30), new ArrayList<>(List.of(b.id)));
        seed.save();
        start();
        tab("통계");
        click("주");
        // Two of three garments worn in the week gives 66, the integer part of 66.7; the three
        // wearings split 검정 2 and 흰색 1, hence 66% and 33%.
        assertEquals(66, all(app.body, MainActivity.Ring.class).get(0).pct);
        List<String> t = texts();
        for (String s : new String[]{"2 / 3벌", "2일", "15,000원", "10,000원", "1벌", "검정 66%", "흰색 33%", "2번", "1번", "잠든 옷"})
            assertTrue(s, t.contains(s));
    }

    // ── 12 ──

    @Test public void everythingSurvivesARestart() throws Exception {
        start(share(shirtPhoto()));
        settle();
        // The shared photo's editor is open, so marking it worn puts its id under today.
        click("오늘 입었어요");
        app.onBackPressed();
        click("옷장별");
        click("+ 옷장 추가");
        answer("현관");
        tab("달력");
        click(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "일");
        click("코디 사진 넣기");
        picked(shirtPhoto());
        settle();
        String id = only().id;

        // Everything below is read from disk by the new activity's Store.
        restart();
        assertEquals(id, only().id);
        assertNotNull(app.store.image(only()));
        assertEquals(List.of("옷장", "현관"), app.store.places);
        assertEquals(List.of(id), app.store.worn.get(Store.today()));
        assertTrue(app.store.dayPhotos.contains(Store.today()));
    }

    // ── 13 ──

    @Test public void usageIsRecordedOnTheDevice() throws Exception {
        start();
        // idleFor also moves the clock ScreenTime reads, so the closet screen is credited at least
        // 3000 ms when the stats tab replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tab("통계");
        controller.newIntent(share(shirtPhoto()));
        settle();
        SharedPreferences p = app.getSharedPreferences("screen_time", 0);
        assertTrue(p.getLong("screen_ms_closet", 0) >= 3000);
        // The default of -1 makes this check that a stats time was written at all once the share
        // moved the app off that screen.
        assertTrue(p.getLong("screen_ms_stats", -1) >= 0);
        assertEquals(1, p.getLong("tap_tab", 0));
        assertEquals(1, p.getLong("event_cloth_add", 0));
    }
}
