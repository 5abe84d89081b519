/*
 * Builds every screen of the wardrobe app in code. A bottom bar holds four tabs: closet, calendar,
 * today's suggestion and stats. A body frame sits above it, and render() empties and rebuilds that
 * frame whenever the tab, view mode, shown month or stats range changes. The garment editor and
 * the day view clear the body themselves and set `back`, so the back key returns through render().
 * Photos arrive from the picker, the camera or a share intent; addFrom and dayPhoto load, cut and
 * save them on Tools.BG, then return to the UI thread to update the store and the screen.
 */
package com.welnenex.mydrawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** 단일 액티비티 — 4탭 전환과 경로 이동은 화면을 교체한다. */
public class MainActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult and branched on in onActivityResult: PICK and
     * SHOOT lead to a new garment, DAY_PICK to the outfit photo of the day held in dayKey.
     */
    static final int PICK = 1, SHOOT = 2, DAY_PICK = 3;

    /**
     * The one Store every screen reads (clothes, places, worn, dayPhotos) and writes back through
     * save().
     */
    Store store;
    /**
     * Holds only the current screen; render, edit and day each remove its children before adding
     * their own.
     */
    FrameLayout body;
    /**
     * Rebuilt on every render() so the tinted, bold tab always follows `tab`.
     */
    LinearLayout tabs;
    /**
     * Also indexes the screen-name array that render() sends to ScreenTime.
     */
    int tab = 0;          // 0 옷장 1 달력 2 오늘 3 통계
    /**
     * Also read by group(), which draws color dots only for 1 and dark titles only for 2.
     */
    int view = 0;         // 0 종류 1 색깔 2 옷장 3 계절
    int statRange = 1;    // 0 주 1 월 2 년 — 통계 기간
    /**
     * Changed in place by the prev/next arrows, so the shown month survives render() calls until
     * the activity is recreated.
     */
    Calendar month = Calendar.getInstance();
    /**
     * Day open in day(); dayPhoto reads it after the picker returns, and it is written to the
     * instance-state bundle with `shot`.
     */
    String dayKey;
    /**
     * Stays null until today() first runs, then keeps the same pick across renders.
     */
    Store.Garment[] outfit;    // 오늘 추천 결과
    /**
     * MediaStore entry made by shoot() for the camera to write into; for SHOOT the result is taken
     * from this field, not from the returned intent.
     */
    Uri shot;
    /**
     * Back-key action of a sub-screen; null on the four tab screens, so back there falls to the
     * default.
     */
    Runnable back;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Set before any view is built, since every size below goes through Ui.dp.
        Ui.density = getResources().getDisplayMetrics().density;
        store = new Store(this);
        // A recreated activity gets back what the camera's or picker's result still needs.
        if (state != null) { shot = state.getParcelable("shot", Uri.class); dayKey = state.getString("dayKey"); }
        ScreenTime.init(this);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        body = new FrameLayout(this);
        // Height 0 with weight 1 lets the body take all height left over by the fixed 64dp tab
        // bar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        tabs = Ui.row(this);
        tabs.setBackgroundColor(Ui.PAPER);
        root.addView(tabs, new LinearLayout.LayoutParams(-1, Ui.dp(64)));
        // 시스템 바와 키보드가 차지하는 만큼 안쪽 여백을 둔다.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            Insets i = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            // Returning CONSUMED stops the children from padding for the same bars and keyboard a
            // second time.
            return WindowInsets.CONSUMED;
        });
        setContentView(root);
        getWindow().setStatusBarColor(Ui.BG);
        // render() runs before handleShare, so a shared photo's editor replaces the first tab
        // screen that was just built.
        render();
        handleShare(getIntent());   // 콜드 스타트로 공유된 사진이면 곧장 추가 화면으로
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Only `shot` and `dayKey` are kept; tab, view mode, month and stats range start over on
        // recreation.
        super.onSaveInstanceState(out);
        out.putParcelable("shot", shot);
        out.putString("dayKey", dayKey);
    }

    /** 다른 앱에서 공유하기 → SEND 인텐트. 들어온 사진을 곧장 추가 화면으로 흘린다. */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleShare(i); }

    void handleShare(Intent i) {
        // Anything but ACTION_SEND is ignored, and a SEND without an EXTRA_STREAM uri does
        // nothing.
        if (i == null || !Intent.ACTION_SEND.equals(i.getAction())) return;
        Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (u != null) addFrom(u);
    }

    @Override public void onBackPressed() {
        // A sub-screen's handler is render(), which clears `back`, so the next press leaves the
        // activity.
        if (back != null) back.run(); else super.onBackPressed();
    }

    // ── 틀 ───────────────────────────────────────────────────────

    void render() {
        // Cleared first, so a tab screen never keeps the back action of the sub-screen it
        // replaces.
        back = null;
        body.removeAllViews();
        tabs.removeAllViews();
        // Each pair is an icon name and a label; the order matches tab indices 0 to 3 and the
        // screen names below.
        String[][] tabDefs = {{"shirt", "옷장"}, {"calendar", "달력"}, {"spark", "오늘 뭐 입지"}, {"bars", "통계"}};
        for (int i = 0; i < tabDefs.length; i++) {
            LinearLayout cell = Ui.col(this);
            cell.setGravity(Gravity.CENTER);
            Ui.Icon ic = Ui.icon(this, tabDefs[i][0], 28, null);
            ic.tint(i == tab ? Ui.WOOD : Ui.MUTED);
            cell.addView(ic);
            TextView label = Ui.text(this, tabDefs[i][1], 11, i == tab ? Ui.WOOD : Ui.MUTED, i == tab);
            label.setGravity(Gravity.CENTER);
            cell.addView(label, new LinearLayout.LayoutParams(-1, -2));
            final int idx = i;
            // A tap only sets the index; the full rebuild repaints both the bar and the body.
            cell.setOnClickListener(v -> { ScreenTime.trackTap("tab"); tab = idx; render(); });
            cell.setContentDescription(tabDefs[i][1]);
            tabs.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
        }
        // Each screen builder returns a fresh view tree; nothing from the previous screen is
        // reused.
        View content = tab == 0 ? closet() : tab == 1 ? calendar() : tab == 2 ? today() : stats();
        ScreenTime.trackScreen(new String[]{"closet", "calendar", "today", "stats"}[tab]);
        body.addView(content);
    }

    /** 스크롤 가능한 페이지 틀. */
    ScrollView page(LinearLayout inner) {
        ScrollView s = new ScrollView(this);
        // 16dp on each side; calendar() and day() subtract this 32dp when they size their grid
        // cells.
        inner.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(24));
        s.addView(inner);
        return s;
    }

    TextView title(String s) {
        TextView t = Ui.text(this, s, 26, Ui.DARK, true);
        t.setPadding(0, Ui.dp(4), 0, Ui.dp(8));
        return t;
    }

    // ── 옷장 ─────────────────────────────────────────────────────

    View closet() {
        // Builds the closet tab: a header with camera and album buttons, the four view-mode pills,
        // then the garments grouped by the current `view`.
        LinearLayout col = Ui.col(this);
        LinearLayout head = Ui.row(this);
        head.addView(title("내 옷장"), Ui.weight());
        // The camera path ends in onActivityResult under SHOOT, the album path under PICK; both go
        // on to addFrom.
        head.addView(Ui.icon(this, "camera", 44, v -> { ScreenTime.trackTap("add_camera"); shoot(SHOOT); }));
        head.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(8), 1));
        head.addView(Ui.icon(this, "photo", 44, v -> { ScreenTime.trackTap("add_album"); pick(PICK); }));
        col.addView(head);

        // 보기 전환 4개는 가로 스크롤로.
        LinearLayout modes = Ui.row(this);
        String[] labels = {"종류별", "색깔별", "옷장별", "계절별"};
        for (int i = 0; i < labels.length; i++) {
            // The index is stored as the view's tag and read back in the listener because the loop
            // variable `i` cannot be captured by a lambda.
            TextView m = Ui.pill(this, labels[i], view == i, v -> {
                ScreenTime.trackTap("view_mode");
                view = (int) v.getTag(); render(); });
            m.setTag(i);
            m.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
            modes.addView(m);
            Ui.margin(m, 0, 0, 6, 0);
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(modes);
        col.addView(hs);
        Ui.margin(hs, 0, 0, 0, 10);

        // With no clothes, only a dashed add box is shown and the grouping below is skipped.
        if (store.clothes.isEmpty()) {
            LinearLayout empty = Ui.col(this);
            empty.setGravity(Gravity.CENTER);
            empty.setMinimumHeight(Ui.dp(260));
            empty.setBackground(Ui.outline(Ui.WOOD, 18, true));
            Ui.Icon plus = Ui.icon(this, "plus", 56, null);
            plus.tint(Ui.WOOD);
            empty.addView(plus);
            empty.setOnClickListener(v -> { ScreenTime.trackTap("add_first"); pick(PICK); });
            empty.setContentDescription("옷 넣기");
            col.addView(empty);
            return page(col);
        }

        // 보기마다 묶음 기준이 다르다 — 종류·색깔·옷장·계절.
        Map<String, List<Store.Garment>> groups = new LinkedHashMap<>();
        // Seeding the map from the fixed lists sets the order of the groups; in the closet view it
        // also keeps places that hold nothing.
        if (view == 0) for (String k : Store.KINDS) groups.put(k, new ArrayList<>());
        if (view == 1) for (String c : Tools.NAMES) groups.put(c, new ArrayList<>());
        if (view == 2) for (String p : store.places) groups.put(p, new ArrayList<>());
        if (view == 3) for (String s : Store.SEASONS) groups.put(s, new ArrayList<>());
        for (Store.Garment g : store.clothes) {
            // A null place counts as the first place and a null season as "사계절", matching what the
            // editor shows as selected.
            String key = view == 0 ? g.kind : view == 1 ? g.color
                    : view == 2 ? (g.place == null ? store.places.get(0) : g.place)
                    : (g.season == null ? "사계절" : g.season);
            // A key outside the seeded list, such as a color not in Tools.NAMES, still gets its
            // own group, added after the seeded ones.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(g);
        }

        if (view == 2) {
            // 옷장 보기는 가구마다 따로 두고 빈 가구도 남긴다. 맨 아래엔 새 옷장을 더하는 버튼.
            for (Map.Entry<String, List<Store.Garment>> e : groups.entrySet()) {
                // Count 0 is passed so place headers never show a number.
                col.addView(group(e.getKey(), 0));
                col.addView(furniture(e.getValue()));
            }
            TextView add = Ui.text(this, "+ 옷장 추가", 16, Ui.WOOD, true);
            add.setGravity(Gravity.CENTER);
            add.setMinHeight(Ui.dp(56));
            add.setBackground(Ui.outline(Ui.WOOD, 16, true));
            add.setOnClickListener(v -> { ScreenTime.trackTap("place_add");
                ask("새 옷장", "", false, s -> {
                    // Blank names and names already in the list are dropped without any message.
                    if (!s.isEmpty() && !store.places.contains(s)) { store.places.add(s); store.save(); render(); }
                });
            });
            col.addView(add);
            Ui.margin(add, 0, 14, 0, 0);
        } else {
            // 나머지 보기는 빈 묶음을 건너뛰고 한 나무 틀 안에 줄로 펼친다.
            LinearLayout rails = Ui.col(this);
            for (var e : groups.entrySet()) {
                // Seeded groups that stayed empty are skipped here, unlike in the closet view.
                if (e.getValue().isEmpty()) continue;
                rails.addView(group(e.getKey(), e.getValue().size()));
                rails.addView(rail(e.getValue()));
            }
            col.addView(wood(rails));
        }
        return page(col);
    }

    /** 묶음 제목 — 색깔별이면 색 점을 앞에, 개수가 있으면 옆에 적는다. */
    View group(String name, int count) {
        LinearLayout head = Ui.row(this);
        // `view` is read from the field, so group() depends on the mode that closet() is currently
        // building.
        if (view == 1) {                        // 색깔별 — 이름 앞에 색 점을 놓는다
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(Ui.dot(name));
            head.addView(dot);
            Ui.margin(dot, 0, 0, 6, 0);
        }
        // White titles sit on the wood frame; in the closet view the title sits above the frame on
        // the page background, so it is dark.
        head.addView(Ui.text(this, name, 15, view == 2 ? Ui.DARK : Color.WHITE, true));
        // Any count of zero or less is not shown.
        if (count > 0) head.addView(Ui.text(this, "  " + count, 13, Ui.CREAM2, false));
        head.setPadding(Ui.dp(6), Ui.dp(10), 0, Ui.dp(2));
        return head;
    }

    View wood(View content) {
        // Two nested rounded frames; the outer wood color shows through the padding as a rim that
        // is thicker at the bottom.
        FrameLayout pole = new FrameLayout(this);
        pole.setBackground(Ui.round(Ui.WOOD, 18));
        pole.setPadding(Ui.dp(8), Ui.dp(4), Ui.dp(8), Ui.dp(10));
        FrameLayout inner = new FrameLayout(this);
        inner.setBackground(Ui.round(Color.rgb(140, 86, 54), 12));
        inner.setPadding(0, 0, 0, Ui.dp(6));
        inner.addView(content);
        pole.addView(inner);
        return pole;
    }

    /** 옷장 한 개의 풍경 — 가구와 그 위에 건 줄. 빈 가구도 빈 채로 남아, 무엇이 비었는지 보인다. */
    View furniture(List<Store.Garment> items) {
        LinearLayout col = Ui.col(this);
        // An empty place still gets a 120dp blank shelf, so it shows up as empty instead of
        // disappearing.
        if (items.isEmpty()) {
            View empty = new View(this);          // 빈 가구 — 높이만 두고 텅 비워 둔다
            col.addView(empty, -1, Ui.dp(120));
        } else col.addView(rail(items));
        View frame = wood(col);
        Ui.margin(frame, 0, 0, 0, 6);
        return frame;
    }

    View rail(List<Store.Garment> items) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        // The first callback opens the editor and the second opens the hold menu; both are tracked
        // first.
        Rail r = new Rail(this, store, items,
                g -> { ScreenTime.trackTap("garment_open"); edit(g); }, g -> { ScreenTime.trackTap("garment_hold"); hold(g); });
        scroll.addView(r);
        // 스크롤한 거리만큼 줄을 흔든다.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> r.swing(x - ox));
        return scroll;
    }

    /** 한참 눌러 둔 옷 — 크기를 처음대로 돌리거나 지운다. */
    void hold(Store.Garment g) {
        // Item 0 clears the stored hang value so the garment takes its starting size again; item 1
        // asks before deleting.
        new AlertDialog.Builder(this).setItems(new String[]{"크기 처음대로", "삭제"}, (d, which) -> {
            ScreenTime.trackTap(which == 0 ? "size_reset" : "delete_menu");
            if (which == 0) { g.hang = null; store.save(); render(); } else confirmDelete(g);
        }).show();
    }

    void confirmDelete(Store.Garment g) {
        new AlertDialog.Builder(this).setTitle("이 옷을 지울까요?")
                .setPositiveButton("삭제", (d, w) -> { ScreenTime.trackTap("garment_delete"); store.delete(g); render(); })
                .setNegativeButton("취소", (d, w) -> ScreenTime.trackTap("cancel")).show();
    }

    // ── 사진 넣기 ────────────────────────────────────────────────

    void pick(int code) {
        // The result arrives in onActivityResult under the given code, with the chosen uri in the
        // intent's data.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), code);
    }

    /** 카메라로 찍을 자리를 미디어 저장소에 만들고 촬영을 연다. */
    void shoot(int code) {
        // The gallery entry is made first so the camera can write straight into it through
        // EXTRA_OUTPUT.
        ContentValues cv = new ContentValues();
        // The millisecond time keeps each display name distinct.
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, "mydrawer-" + System.currentTimeMillis() + ".jpg");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Kept in the field and in the saved bundle so onActivityResult can find it after the
        // camera returns.
        shot = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, shot), code); }
        catch (Exception e) { toast("카메라를 열 수 없어요"); }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // For SHOOT the uri is the entry made in shoot(); the other codes read it from the
        // returned intent, which may be null.
        Uri u = code == SHOOT ? shot : (data == null ? null : data.getData());
        if (result != RESULT_OK || u == null) {
            // On cancel or failure the blank entry made for the camera is removed from the
            // gallery.
            if (code == SHOOT && shot != null) getContentResolver().delete(shot, null, null);
            return;
        }
        if (code == SHOOT) ScreenTime.trackEvent("photo_shoot");
        // Day photos return here, before the garment path.
        if (code == DAY_PICK) { dayPhoto(u); return; }
        addFrom(u);
        // 직접 찍은 원본은 처리가 끝날 즈음 갤러리에서 지운다. 저장된 옷엔 배경이 빠진 사본만 남는다.
        if (code == SHOOT) {
            // Copied so that a new shoot() replacing `shot` cannot change which entry is deleted.
            Uri taken = shot;
            // Posted 4000 ms later on the body's handler; the delay is fixed and is not tied to
            // when addFrom finishes.
            body.postDelayed(() ->
                    getContentResolver().delete(taken, null, null), 4000);
        }
    }

    Dialog busy() {
        // Not cancellable, so it stays up until the code that opened it calls dismiss().
        Dialog d = new Dialog(this);
        ProgressBar pb = new ProgressBar(this);
        pb.setPadding(Ui.dp(30), Ui.dp(30), Ui.dp(30), Ui.dp(30));
        d.setContentView(pb);
        d.setCancelable(false);
        d.show();
        return d;
    }

    void addFrom(Uri u) {
        // Flow: load the picture, remove the background, guess the kind, pick a color, then write
        // a PNG to the garment's image file. Only after the file is written is the garment added
        // to the store, saved and opened in the editor. Every exit dismisses the busy dialog.
        Dialog d = busy();
        Tools.BG.execute(() -> {
            Bitmap orig = Tools.load(this, u, 1400);
            // An unreadable picture adds nothing; the dialog is closed and a toast is shown on the
            // UI thread.
            if (orig == null) { runOnUiThread(() -> { d.dismiss(); toast("사진을 못 읽었어요"); }); return; }
            Tools.removeBackground(orig, cut -> {
            Bitmap b = cut != null ? cut : orig;   // 배경 지우기가 실패하면 원본을 쓴다
            Tools.kind(b, kind -> {
                Store.Garment g = new Store.Garment();
                g.kind = kind;
                // Color and kind both come from the cut image when there is one, so background
                // pixels do not count.
                g.color = Tools.color(b);
                boolean ok = true;
                // The file is named from the new garment before it joins store.clothes; on failure
                // the garment is dropped.
                try (FileOutputStream out = new FileOutputStream(store.imageFile(g))) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) { ok = false; }
                // An effectively final copy of `ok` so the UI-thread lambda can read it.
                boolean saved = ok;
                runOnUiThread(() -> {
                    d.dismiss();
                    if (!saved) { toast("저장 못 했어요"); return; }
                    ScreenTime.trackEvent("cloth_add");
                    store.clothes.add(g);
                    store.save();
                    // A new garment goes straight to the editor so its guessed kind and color can
                    // be corrected.
                    edit(g);
                });
            });
            });
        });
    }

    // ── 옷 편집 ──────────────────────────────────────────────────

    void edit(Store.Garment g) {
        // Replaces the body without render(), so the tab bar stays as it was; the arrow row and
        // the back key both return through render().
        body.removeAllViews();
        LinearLayout col = Ui.col(this);
        LinearLayout head = Ui.row(this);
        Ui.Icon arrow = Ui.icon(this, "left", 24, null);
        arrow.tint(Ui.DARK);
        LinearLayout hh = Ui.row(this);
        hh.addView(arrow);
        hh.addView(Ui.text(this, " " + g.kind, 22, Ui.DARK, true));
        hh.setMinimumHeight(Ui.dp(48));   // 누르기 쉽게 최소 높이를 둔다
        hh.setOnClickListener(v -> { ScreenTime.trackTap("back"); render(); });
        hh.setContentDescription("뒤로");
        head.addView(hh, Ui.weight());
        col.addView(head);

        // 사진 위에서 스포이드로 색을 직접 고른다
        Bitmap bmp = store.image(g);
        FrameLayout preview = new FrameLayout(this);
        preview.setBackground(Ui.round(Ui.CREAM1, 20));

        ImageView img = new ImageView(this);
        img.setImageBitmap(bmp);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(16));
        preview.addView(img, new FrameLayout.LayoutParams(-1, Ui.dp(300)));

        // Hidden until a touch lands on the photo while the dropper is on.
        View marker = new View(this);          // 집어낸 색을 비추는 작은 원
        marker.setVisibility(View.GONE);
        preview.addView(marker, new FrameLayout.LayoutParams(Ui.dp(56), Ui.dp(56)));

        Ui.Icon dropper = Ui.icon(this, "dropper", 44, null);
        dropper.setBackground(Ui.round(Ui.PAPER, 22));
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44), Gravity.TOP | Gravity.END);
        dp.setMargins(0, Ui.dp(10), Ui.dp(10), 0);
        preview.addView(dropper, dp);
        col.addView(preview);

        // 색 칩 줄을 다시 그리기 위한 핸들들 — 스포이드 클로저가 이보다 먼저 써야 해서 배열로 든다.
        Runnable[] refresh = new Runnable[1];
        boolean[] picking = {false};           // 스포이드가 켜져 있는지

        dropper.setOnClickListener(v -> {
            ScreenTime.trackTap("dropper");
            // Only flips the flag and restyles the button; the touch listener below checks the
            // flag on each event.
            picking[0] = !picking[0];
            dropper.setBackground(Ui.round(picking[0] ? Ui.WOOD : Ui.PAPER, 22));
            dropper.tint(picking[0] ? Color.WHITE : Ui.DARK);
        });
        dropper.setContentDescription("스포이드");
        // 스포이드가 켜져 있으면 손가락 아래 사진의 색을 읽고, 손을 뗄 때 가장 가까운 색 이름으로 정한다.
        View.OnTouchListener pickColor = (v, e) -> {
            if (!picking[0] || bmp == null) return false;
            // The touch point is moved into content space by removing the padding, then mapped
            // through the inverted image matrix into bitmap pixels.
            float[] p = {e.getX(), e.getY()};
            Matrix inv = new Matrix();
            img.getImageMatrix().invert(inv);
            p[0] -= img.getPaddingLeft(); p[1] -= img.getPaddingTop();
            inv.mapPoints(p);
            // Divided by the bitmap size to get fractions: a touch that maps to pixel (350, 700)
            // on a 700×1400 bitmap gives (0.5, 0.5).
            int[] rgb = Tools.rgbAt(bmp, p[0] / bmp.getWidth(), p[1] / bmp.getHeight());
            // A null result leaves the marker and the color as they were.
            if (rgb != null) {
                GradientDrawable ring = new GradientDrawable();
                ring.setShape(GradientDrawable.OVAL);
                ring.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
                ring.setStroke(Ui.dp(3), Color.WHITE);
                marker.setBackground(ring);
                marker.setVisibility(View.VISIBLE);
                // 28dp is half the 56dp marker, so it is centered on the finger horizontally and
                // raised 90dp so the finger does not hide it.
                marker.setX(e.getX() - Ui.dp(28));
                marker.setY(e.getY() - Ui.dp(90));
                // Moving only previews the color; it is saved only when the finger lifts.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // The components are scaled to 0 to 1 before the nearest named color is
                    // chosen.
                    g.color = Tools.nearest(rgb[0] / 255.0, rgb[1] / 255.0, rgb[2] / 255.0);
                    store.save();
                    refresh[0].run();
                }
            }
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                marker.setVisibility(View.GONE);
            // Consuming every event while the dropper is on keeps the move and up events coming to
            // this listener.
            return true;
        };
        img.setOnTouchListener(pickColor);

        // 편집 항목은 값이 바뀔 때마다 통째로 다시 그린다.
        LinearLayout chips = Ui.col(this);
        col.addView(chips);

        // Set before its first run below; each chip callback sets one field, saves, and calls this
        // again to redraw the whole section.
        refresh[0] = () -> {
            chips.removeAllViews();
            chips.addView(label("색"));
            chips.addView(Ui.chips(this, Tools.NAMES, Set.of(g.color), false, s -> {
                // Each callback takes the first element of the set it is given as the new value.
                g.color = s.iterator().next(); store.save(); refresh[0].run(); }, Ui::dot));
            chips.addView(label("종류"));
            chips.addView(Ui.chips(this, Store.KINDS, Set.of(g.kind), false, s -> {
                g.kind = s.iterator().next(); store.save(); refresh[0].run(); }, null));
            chips.addView(label("계절"));
            // A null season is shown as "사계절"; choosing a chip stores a real value from then on.
            chips.addView(Ui.chips(this, Store.SEASONS, Set.of(g.season == null ? "사계절" : g.season), false, s -> {
                g.season = s.iterator().next(); store.save(); refresh[0].run(); }, null));
            chips.addView(label("옷장"));
            // The places list is copied to an array on each redraw, so a place added in the closet
            // view appears here.
            chips.addView(Ui.chips(this, store.places.toArray(new String[0]),
                    Set.of(g.place == null ? store.places.get(0) : g.place), false, s -> {
                g.place = s.iterator().next(); store.save(); refresh[0].run(); }, null));

            // 브랜드 — 한 줄로 적고 손을 떼면 그대로 들어간다.
            chips.addView(label("브랜드"));
            EditText brand = new EditText(this);
            brand.setText(g.brand == null ? "" : g.brand);
            brand.setSingleLine();
            brand.setMinHeight(Ui.dp(48));
            // The brand is saved only when the field loses focus; text that is blank after
            // trimming clears it to null.
            brand.setOnFocusChangeListener((v, has) -> {
                if (!has) { String s = brand.getText().toString().trim();
                    g.brand = s.isEmpty() ? null : s; store.save(); }
            });
            chips.addView(brand);

            // 가격·산 날짜 — 칩을 눌러 적고, 다시 누르면 새 값으로 바꾼다.
            LinearLayout meta = Ui.row(this);
            // Formatted with Korean grouping, so 12000 reads "12,000원".
            meta.addView(Ui.pill(this, g.price == null ? "산 가격 선택"
                    : String.format(Locale.KOREA, "%,d원", g.price), g.price != null, v -> {
                ScreenTime.trackTap("price");
                // The current price is put into the box, so confirming without editing keeps it.
                ask("산 가격", g.price == null ? "" : String.valueOf(g.price), true, s -> {
                    // Non-digits are stripped, so "12,000" is stored as 12000, and nothing left clears it.
                    String n = s.replaceAll("\\D", "");
                    g.price = n.isEmpty() ? null : Integer.valueOf(n); store.save(); refresh[0].run(); });
            }));
            meta.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(8), 1));
            // Without a stored date the calendar holds now, so the date picker opens on today.
            Calendar cal = Calendar.getInstance();
            if (g.bought != null) cal.setTimeInMillis(g.bought);
            // MONTH counts from 0; the expression is read left to right, so a month index of 2
            // adds 1 before the text is joined and reads "3월".
            meta.addView(Ui.pill(this, g.bought == null ? "산 날 선택"
                    : cal.get(Calendar.MONTH) + 1 + "월 " + cal.get(Calendar.DAY_OF_MONTH) + "일",
                    g.bought != null, v -> {
                ScreenTime.trackTap("bought_add");
                new DatePickerDialog(this, (picker, y, mo, dd) -> {
                    // set(y, mo, dd) keeps the current time of day from getInstance in the stored
                    // millis.
                    Calendar pick = Calendar.getInstance(); pick.set(y, mo, dd);
                    g.bought = pick.getTimeInMillis(); store.save(); refresh[0].run();
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }));
            // 가격이나 날짜가 적혀 있으면 둘 다 지우는 버튼을 둔다.
            if (g.price != null || g.bought != null) {
                meta.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(8), 1));
                Ui.Icon clear = Ui.icon(this, "close", 44, v -> {
                    ScreenTime.trackTap("bought_clear");
                    // Clearing both hides this button on the next redraw, since it only appears
                    // when one of them is set.
                    g.price = null; g.bought = null; store.save(); refresh[0].run(); });
                clear.setContentDescription("가격·날짜 지우기");
                meta.addView(clear);
            }
            HorizontalScrollView ms = new HorizontalScrollView(this);
            ms.addView(meta);
            chips.addView(ms);
            Ui.margin(ms, 0, 16, 0, 0);

            // 기록된 입은 날 — 앞쪽 여섯 개만 보여 준다.
            List<String> days = store.days(g);
            chips.addView(label("입은 날  " + days.size()));
            if (!days.isEmpty()) {
                chips.addView(Ui.text(this, String.join("  ",
                        days.subList(0, Math.min(6, days.size())))
                        .replace("-", "."), 14, Ui.MUTED, false));
            }
            // Compared as strings with Store.today(), the same key the wear calls below use.
            boolean today = days.contains(Store.today());
            TextView worn = Ui.pill(this, today ? "오늘 입었어요 ✓" : "오늘 입었어요", today, v -> {
                ScreenTime.trackTap("wear_today");
                if (!today) ScreenTime.trackEvent("wear_today");
                if (today) {   // 취소 — 코디 전체를 도로 쓰지 않고 이 옷만 뺀다
                    // Copied because the list from store.worn is not edited directly; a missing
                    // day gives an empty list.
                    List<String> rest = new ArrayList<>(store.worn.getOrDefault(Store.today(), List.of()));
                    rest.remove(g.id);
                    store.setWorn(rest, Store.today());
                } else store.wear(g, Store.today());
                // Redrawn so the pill shows the new state and the worn-day list is read again.
                refresh[0].run();
            });
            chips.addView(worn);
            Ui.margin(worn, 0, 18, 0, 0);

            TextView del = Ui.text(this, "삭제", 15, Color.rgb(190, 60, 50), true);
            del.setGravity(Gravity.CENTER);
            del.setMinHeight(Ui.dp(48));
            del.setOnClickListener(v -> { ScreenTime.trackTap("delete"); confirmDelete(g); });
            chips.addView(del);
            Ui.margin(del, 0, 10, 0, 0);
        };
        // The first run fills the section before the page is added to the body.
        refresh[0].run();
        body.addView(page(col));
        back = this::render;
        ScreenTime.trackScreen("garment");
    }

    TextView label(String s) {
        // A section heading styled smaller and muted than title().
        TextView t = Ui.text(this, s, 14, Ui.MUTED, true);
        t.setPadding(0, Ui.dp(16), 0, Ui.dp(8));
        return t;
    }

    // ── 작은 입력창 ──────────────────────────────────────────────

    interface Got { void got(String value); }

    void ask(String title, String hint, boolean number, Got got) {
        // The `hint` is set as the starting text, not as a hint, so it is returned unless the user
        // edits it.
        EditText t = new EditText(this);
        t.setText(hint); t.setSingleLine();
        // Only switches to a numeric keyboard; callers still clean the text themselves.
        if (number) t.setInputType(InputType.TYPE_CLASS_NUMBER);
        FrameLayout pad = new FrameLayout(this);
        pad.setPadding(Ui.dp(20), Ui.dp(8), Ui.dp(20), 0);
        pad.addView(t);
        new AlertDialog.Builder(this).setTitle(title).setView(pad)
                .setPositiveButton("확인", (d, w) -> { ScreenTime.trackTap(number ? "price_ok" : "add_confirm"); got.got(t.getText().toString().trim()); })
                .setNegativeButton("취소", (d, w) -> ScreenTime.trackTap("cancel")).show();
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ── 달력 ─────────────────────────────────────────────────────

    View calendar() {
        // Builds the month grid: a header with prev and next arrows, a row of weekday names, blank
        // cells before day 1, then one tappable cell per day.
        LinearLayout col = Ui.col(this);
        LinearLayout head = Ui.row(this);
        head.addView(title(month.get(Calendar.YEAR) + "년 " + (month.get(Calendar.MONTH) + 1) + "월"), Ui.weight());
        // The shared Calendar is moved in place, then render() rebuilds the grid for the new
        // month.
        head.addView(Ui.icon(this, "left", 44, v -> { ScreenTime.trackTap("prev"); month.add(Calendar.MONTH, -1); render(); }));
        head.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(8), 1));
        head.addView(Ui.icon(this, "right", 44, v -> { ScreenTime.trackTap("next"); month.add(Calendar.MONTH, 1); render(); }));
        col.addView(head);

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(7);
        String[] week = {"일", "월", "화", "수", "목", "금", "토"};
        // Screen width minus the 32dp page padding, split into 7; at 1080px and density 3 that is
        // (1080 − 96) / 7 = 140px per cell.
        int cell = (getResources().getDisplayMetrics().widthPixels - Ui.dp(32)) / 7;
        for (String w : week) {
            TextView t = Ui.text(this, w, 12, Ui.MUTED, true);
            t.setGravity(Gravity.CENTER);
            grid.addView(t, cell, Ui.dp(28));
        }
        // A clone, so walking the days does not move the shown month.
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday; a month starting on Wednesday (4) gets 3 blank cells,
        // matching the header that starts with 일.
        int blanks = first.get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < blanks; i++) grid.addView(new View(this), cell, cell);
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            // The same clone is moved to each day to make that day's key.
            first.set(Calendar.DAY_OF_MONTH, d);
            String key = Store.key(first);
            FrameLayout c = new FrameLayout(this);
            c.setPadding(Ui.dp(2), Ui.dp(2), Ui.dp(2), Ui.dp(2));
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 그날의 대표 얼굴 — 그날 직접 찍은 코디 사진이 있으면 그게, 아니면 그날 입은 옷 한 장.
            Bitmap face = store.dayPhotos.contains(key)
                    ? BitmapFactory.decodeFile(store.dayPhotoFile(key).getPath()) : null;
            List<Store.Garment> worn = store.wornOn(key);
            if (face == null && !worn.isEmpty()) face = store.image(worn.get(0));
            if (face != null) { preview.setImageBitmap(face); preview.setBackground(Ui.round(Ui.CREAM2, 10)); }
            c.addView(preview, new FrameLayout.LayoutParams(-1, -1));

            // Today's number is drawn in wood color and bold; other days are dark and regular.
            TextView num = Ui.text(this, String.valueOf(d), 11, key.equals(Store.today()) ? Ui.WOOD : Ui.DARK, key.equals(Store.today()));
            num.setPadding(Ui.dp(4), Ui.dp(2), 0, 0);
            c.addView(num);
            // `key` is a fresh local on each pass, so each cell opens its own day.
            c.setOnClickListener(v -> { ScreenTime.trackTap("day_cell"); day(key); });
            c.setContentDescription(d + "일");
            grid.addView(c, cell, cell);
        }
        col.addView(grid);
        return page(col);
    }

    /** 하루 — 그날 찍은 코디 사진과 그날 입은 옷을 함께 둔다. */
    void day(String key) {
        body.removeAllViews();
        // Kept so that a picker result arriving later is stored for this day, even after a
        // recreation.
        dayKey = key;
        LinearLayout col = Ui.col(this);
        Ui.Icon arrow = Ui.icon(this, "left", 24, null);
        LinearLayout head = Ui.row(this);
        head.addView(arrow);
        // Drops the first five characters of the key and turns the remaining dash into "월 ", so a
        // tail of the form MM-dd reads "MM월 dd일".
        head.addView(Ui.text(this, " " + key.substring(5).replace("-", "월 ") + "일", 22, Ui.DARK, true));
        head.setMinimumHeight(Ui.dp(48));
        head.setOnClickListener(v -> { ScreenTime.trackTap("back"); render(); });
        col.addView(head);

        // 코디 사진이 있으면 보여 주고 지우기 버튼을, 없으면 누르면 사진을 고르는 칸을 둔다.
        FrameLayout photo = new FrameLayout(this);
        photo.setBackground(Ui.round(Ui.CREAM1, 18));
        // A key in dayPhotos means a file exists; removing a photo below deletes both the key and
        // the file.
        if (store.dayPhotos.contains(key)) {
            ImageView pv = new ImageView(this);
            pv.setImageBitmap(BitmapFactory.decodeFile(store.dayPhotoFile(key).getPath()));
            pv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.addView(pv, new FrameLayout.LayoutParams(-1, Ui.dp(260)));
            Ui.Icon drop = Ui.icon(this, "close", 44, v -> {
                ScreenTime.trackTap("day_photo_delete");
                store.dayPhotos.remove(key);
                store.dayPhotoFile(key).delete();
                store.save();
                // The day view is rebuilt in place, so the empty photo slot replaces the removed
                // picture.
                day(key);
            });
            drop.setContentDescription("코디 사진 지우기");
            photo.addView(drop, new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44), Gravity.TOP | Gravity.END));
        } else {
            LinearLayout ph = Ui.row(this);
            ph.setGravity(Gravity.CENTER);
            ph.setMinimumHeight(Ui.dp(120));
            ph.setBackground(Ui.outline(Ui.WOOD, 18, true));

            Ui.Icon cam = Ui.icon(this, "camera", 44, null);
            cam.tint(Ui.WOOD);
            ph.addView(cam);
            // The result comes back as DAY_PICK and goes to dayPhoto, which reads dayKey.
            ph.setOnClickListener(v -> { ScreenTime.trackTap("cody_album"); pick(DAY_PICK); });
            ph.setContentDescription("코디 사진 넣기");
            photo.addView(ph, new FrameLayout.LayoutParams(-1, -2));
        }
        col.addView(photo);

        col.addView(label("입은 옷"));
        // The insertion order keeps the stored order of ids, and ids tapped later are added at the
        // end.
        Set<String> sel = new LinkedHashSet<>(store.worn.getOrDefault(key, List.of()));
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        // The same 32dp padding is taken off, but split into 4 columns.
        int cell = (getResources().getDisplayMetrics().widthPixels - Ui.dp(32)) / 4;
        for (Store.Garment g : store.clothes) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(store.image(g));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), Ui.dp(8));
            iv.setBackground(sel.contains(g.id) ? Ui.round(Ui.CREAM2, 14) : null);
            iv.setAlpha(sel.contains(g.id) ? 1f : 0.45f);
            iv.setOnClickListener(v -> {
                ScreenTime.trackTap("worn_toggle");
                // remove() returns false when the id was not there, so one tap toggles the garment
                // in or out.
                if (!sel.remove(g.id)) sel.add(g.id);
                // The whole selection replaces the day's list, then the view is rebuilt to show
                // the new state.
                store.setWorn(new ArrayList<>(sel), key);
                day(key);
            });
            iv.setContentDescription(g.color + " " + g.kind);
            grid.addView(iv, cell, cell);
        }
        col.addView(grid);
        body.addView(page(col));
        back = this::render;
    }

    /** 그날의 코디 사진 — 배경을 지워 PNG로 저장한다. */
    void dayPhoto(Uri u) {
        Dialog d = busy();
        // Read before the background work starts, so a later change to dayKey does not affect
        // where this photo is saved.
        String key = dayKey;                   // picker를 여는 동안 화면이 바뀔 수 있다
        Tools.BG.execute(() -> {
            Bitmap orig = Tools.load(this, u, 1400);
            // If the picture cannot be read, the dialog closes without a message and nothing is
            // stored.
            if (orig == null) { runOnUiThread(d::dismiss); return; }
            Tools.removeBackground(orig, cut -> {
                try (FileOutputStream out = new FileOutputStream(store.dayPhotoFile(key))) {
                    (cut != null ? cut : orig).compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    // A partly written file is not kept.
                    store.dayPhotoFile(key).delete();
                    runOnUiThread(() -> { d.dismiss(); toast("저장 못 했어요"); });
                    return;
                }
                // The key is registered and saved only after the file is written, so dayPhotos
                // only lists files that were stored in full.
                runOnUiThread(() -> { d.dismiss();
                    ScreenTime.trackEvent("cody_photo");
                    store.dayPhotos.add(key);
                    store.save();
                    day(key); });
            });
        });
    }

    // ── 오늘 뭐 입지 ─────────────────────────────────────────────

    View today() {
        LinearLayout col = Ui.col(this);
        col.addView(title("오늘 뭐 입지"));
        // The suggestion stays across re-renders and tab switches. Only "다른 거" draws a new one,
        // except that an empty one is drawn again once the closet has clothes.
        if (outfit == null || outfit.length == 0) outfit = suggest();

        LinearLayout board = Ui.col(this);
        board.setBackground(Ui.round(Ui.CREAM1, 22));
        board.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(16));
        board.setGravity(Gravity.CENTER);
        // An empty suggestion shows a placeholder shirt, and the wear button below is disabled.
        if (outfit.length == 0) {
            Ui.Icon hint = Ui.icon(this, "shirt", 80, null);
            hint.tint(Ui.MUTED);
            board.addView(hint);
            board.setMinimumHeight(Ui.dp(300));
        }
        for (Store.Garment g : outfit) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(store.image(g));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setOnClickListener(v -> { ScreenTime.trackTap("garment_open"); edit(g); });
            // A single dress gets 340dp; a top and bottom pair get 190dp each.
            board.addView(iv, new LinearLayout.LayoutParams(-1, Ui.dp(outfit.length == 1 ? 340 : 190)));
        }
        col.addView(board);

        LinearLayout row = Ui.row(this);
        // Replaces the kept suggestion, then rebuilds so the board shows it.
        row.addView(Ui.pill(this, "다른 거", false, v -> { ScreenTime.trackTap("shuffle"); outfit = suggest(); render(); }), Ui.weight());
        row.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(10), 1));
        TextView wear = Ui.pill(this, "오늘 입기", true, v -> {
            ScreenTime.trackTap("wear_today");
            ScreenTime.trackEvent("wear_today");
            // Each garment shown is recorded for today on its own, and the screen is not redrawn
            // afterwards.
            for (Store.Garment g : outfit) store.wear(g, Store.today());
            toast("오늘 입은 옷에 넣었어요");
        });
        wear.setEnabled(outfit.length > 0);
        row.addView(wear, Ui.weight());
        col.addView(row);
        Ui.margin(row, 0, 14, 0, 0);
        return page(col);
    }

    /** 오늘 입을 코디를 고른다 — 상의+하의를 엮거나 원피스 하나를 내놓는다.
     *  짝이 없으면 원피스를, 짝이 있어도 세 번에 한 번꼴로 원피스를 고른다. 둘 다 없으면 아무 옷 하나. */
    Store.Garment[] suggest() {
        Random r = new Random();
        List<Store.Garment> tops = new ArrayList<>(), bottoms = new ArrayList<>(), dresses = new ArrayList<>();
        for (Store.Garment g : store.clothes) {
            // Checked in this order, so a kind goes into one list only; any other kind can only
            // come from the last fallback.
            if (g.kind.equals("상의")) tops.add(g);
            else if (Store.bottom(g.kind)) bottoms.add(g);
            else if (g.kind.equals("원피스")) dresses.add(g);
        }
        boolean paired = !tops.isEmpty() && !bottoms.isEmpty();
        // With a top, a bottom and a dress all present, nextInt(3) == 0 picks the dress about one
        // time in three; with no pair, a dress wins whenever there is one.
        if (!dresses.isEmpty() && (!paired || r.nextInt(3) == 0))
            return new Store.Garment[]{dresses.get(r.nextInt(dresses.size()))};
        if (paired)
            return new Store.Garment[]{tops.get(r.nextInt(tops.size())), bottoms.get(r.nextInt(bottoms.size()))};
        // A zero-length result tells today() to draw again the next time it renders.
        if (store.clothes.isEmpty()) return new Store.Garment[0];
        return new Store.Garment[]{store.clothes.get(r.nextInt(store.clothes.size()))};
    }

    // ── 통계 ─────────────────────────────────────────────────────

    View stats() {
        // Builds the stats tab: a range picker, worn share and cost per wear, spending in the
        // range, worn colors, the most worn clothes and the clothes not worn.
        LinearLayout col = Ui.col(this);

        // 기간의 시작 — 주는 최근 7일, 월은 이번 달 1일, 년은 올해 첫날부터 오늘까지.
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        // The start is moved to midnight so the whole first day counts toward the range.
        from.set(Calendar.HOUR_OF_DAY, 0); from.set(Calendar.MINUTE, 0); from.set(Calendar.SECOND, 0);
        String span;
        // Going back 6 days makes 7 days including today.
        if (statRange == 0) { from.add(Calendar.DAY_OF_MONTH, -6); span = "이번 주"; }
        else if (statRange == 1) { from.set(Calendar.DAY_OF_MONTH, 1); span = from.get(Calendar.MONTH) + 1 + "월"; }
        else { from.set(Calendar.DAY_OF_YEAR, 1); span = from.get(Calendar.YEAR) + "년"; }
        // 제목 옆에 기간 선택 칩을 둔다.
        LinearLayout ph = Ui.row(this);
        ph.addView(title(span), Ui.weight());
        String[] spans = {"주", "월", "년"};
        for (int i = 0; i < spans.length; i++) {
            TextView c = Ui.pill(this, spans[i], statRange == i, v -> {
                ScreenTime.trackTap("span"); statRange = (int) v.getTag(); render(); });
            c.setTag(i);
            c.setPadding(Ui.dp(14), 0, Ui.dp(14), 0);
            ph.addView(c);
            Ui.margin(c, 4, 0, 0, 0);
        }
        col.addView(ph);
        // Days are filtered by comparing their key strings to the keys of the two ends, both
        // included.
        String fromKey = Store.key(from), toKey = Store.key(to);
        Map<String, Integer> wornIn = new HashMap<>();
        int days = 0;
        for (Map.Entry<String, List<String>> e : store.worn.entrySet())
            if (e.getKey().compareTo(fromKey) >= 0 && e.getKey().compareTo(toKey) <= 0) {
                // Every worn entry whose key falls in the range counts as one recorded day, and
                // each id in it adds one to that garment's count.
                days++;
                for (String id : e.getValue()) wornIn.merge(id, 1, Integer::sum);
            }
        int total = store.clothes.size(), touched = 0;
        for (Store.Garment g : store.clothes) if (wornIn.containsKey(g.id)) touched++;
        // Integer division: 3 worn out of 7 gives 300 / 7 = 42%.
        int pct = total == 0 ? 0 : touched * 100 / total;

        // 기간 안에 입은 옷의 비율과 기록한 날 수.
        LinearLayout hero = card();
        LinearLayout r = Ui.row(this);
        r.addView(new Ring(this, pct), new LinearLayout.LayoutParams(Ui.dp(110), Ui.dp(110)));
        LinearLayout nums = Ui.col(this);
        nums.setPadding(Ui.dp(18), 0, 0, 0);
        nums.addView(fact(touched + " / " + total + "벌", "입은 옷"));
        nums.addView(fact(days + "일", "기록한 날"));
        // 가격이 적힌 옷의 값 합을 그 옷들을 입은 횟수로 나눈다.
        int avgBase = 0; long spent = 0;
        // Uses the all-time worn days from store.days(g), not the chosen range: prices 30000 and
        // 10000 worn 3 and 1 days give 40000 / 4 = 10000원. When no priced garment has been worn,
        // "-" is shown.
        for (Store.Garment g : store.clothes) if (g.price != null) { spent += g.price; avgBase += store.days(g).size(); }
        nums.addView(fact(avgBase == 0 ? "-" : String.format(Locale.KOREA, "%,d원", spent / avgBase), "한 번 입을 때"));
        r.addView(nums, Ui.weight());
        hero.addView(r);
        col.addView(hero);

        // 기간 안에 산 옷과 그 값.
        List<Store.Garment> bought = new ArrayList<>();
        long boughtSum = 0;
        for (Store.Garment g : store.clothes)
            if (g.bought != null && g.bought >= from.getTimeInMillis()) {
                bought.add(g);
                if (g.price != null) boughtSum += g.price;
            }
        LinearLayout spend = card();
        spend.addView(Ui.text(this, "옷 지출", 14, Ui.MUTED, true));
        LinearLayout sh = Ui.row(this);
        sh.addView(Ui.text(this, String.format(Locale.KOREA, "%,d원", boughtSum),
                28, Ui.DARK, true), Ui.weight());
        sh.addView(Ui.text(this, bought.size() + "벌", 16, Ui.WOOD, true));
        spend.addView(sh);
        if (!bought.isEmpty()) spend.addView(strip(bought));
        col.addView(spend);

        // 고른 기간에 입은 색을 입은 횟수만큼 쌓아 보여준다.
        Map<String, Integer> color = new LinkedHashMap<>();
        int wearTotal = 0;
        for (Store.Garment g : store.clothes) {
            Integer n = wornIn.get(g.id);
            if (n != null) { color.merge(g.color, n, Integer::sum); wearTotal += n; }
        }
        if (wearTotal > 0) {
            LinearLayout cc = card();
            cc.addView(Ui.text(this, "입은 색", 14, Ui.MUTED, true));
            LinearLayout bar = Ui.row(this);
            bar.setClipToOutline(true);
            bar.setBackground(Ui.round(Ui.CREAM2, 10));
            List<Map.Entry<String, Integer>> ranked = new ArrayList<>(color.entrySet());
            // b − a sorts from most worn to least worn color.
            ranked.sort((a, b) -> b.getValue() - a.getValue());
            for (Map.Entry<String, Integer> e : ranked) {
                View seg = new View(this);
                seg.setBackgroundColor(Tools.swatch(e.getKey()));
                // The count is used as the layout weight, so each segment's width is proportional
                // to its share of wears.
                bar.addView(seg, new LinearLayout.LayoutParams(0, Ui.dp(22), e.getValue()));
            }
            cc.addView(bar);
            Ui.margin(bar, 0, 10, 0, 8);

            ViewGroup key = Ui.flow(this);
            for (var e : ranked) {
                // Integer percent: 3 of 7 wears shows 42%, so the shown numbers can add up to less
                // than 100.
                TextView t = Ui.text(this, e.getKey() + " " + e.getValue() * 100 / wearTotal + "%", 13, Ui.DARK, false);
                t.setCompoundDrawablePadding(Ui.dp(4));
                t.setCompoundDrawablesRelativeWithIntrinsicBounds(Ui.dot(e.getKey()), null, null, null);
                key.addView(t);
            }
            cc.addView(key);
            col.addView(cc);
        }

        // 자주 입은 옷 — 입은 횟수가 많은 순으로 셋.
        List<Store.Garment> worn = new ArrayList<>();
        for (Store.Garment g : store.clothes) if (wornIn.containsKey(g.id)) worn.add(g);
        // Every id in this list is a key of wornIn, so both lookups return a count.
        worn.sort((a, b) -> wornIn.get(b.id) - wornIn.get(a.id));
        if (!worn.isEmpty()) {
            LinearLayout favs = card();
            favs.addView(Ui.text(this, "자주 입은 옷", 14, Ui.MUTED, true));
            // The top three, each with its count badge taken from wornIn.
            favs.addView(strip(worn.subList(0, Math.min(3, worn.size())), wornIn));
            col.addView(favs);
        }

        List<Store.Garment> idle = new ArrayList<>();
        for (Store.Garment g : store.clothes) if (!wornIn.containsKey(g.id)) idle.add(g);
        // The total check matters only when the closet is empty, in which case idle is also empty.
        if (!idle.isEmpty() && total > 0) {
            LinearLayout card = card();
            LinearLayout ch = Ui.row(this);
            ch.addView(Ui.text(this, "잠든 옷", 14, Ui.MUTED, true), Ui.weight());
            ch.addView(Ui.text(this, idle.size() + "벌", 14, Ui.WOOD, true));
            card.addView(ch);
            card.addView(strip(idle));
            col.addView(card);
        }
        return page(col);
    }

    LinearLayout card() {
        // Cards share one rounded paper background, the same padding and a 12dp gap below.
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(Ui.PAPER, 20));
        card.setPadding(Ui.dp(18), Ui.dp(16), Ui.dp(18), Ui.dp(16));
        Ui.margin(card, 0, 0, 0, 12);
        return card;
    }

    View fact(String n, String unit) {
        LinearLayout c = Ui.col(this);
        c.addView(Ui.text(this, n, 18, Ui.DARK, true));
        c.addView(Ui.text(this, unit, 12, Ui.MUTED, false));
        c.setPadding(0, Ui.dp(3), 0, Ui.dp(3));
        return c;
    }

    /**
     * Without counts, no badge is drawn on the thumbnails.
     */
    View strip(List<Store.Garment> items) { return strip(items, null); }

    /** 옷 썸네일 줄 — counts가 있으면 썸네일에 입은 횟수를 얹는다. */
    View strip(List<Store.Garment> items, Map<String, Integer> counts) {
        LinearLayout row = Ui.row(this);
        for (Store.Garment g : items) {
            FrameLayout cell = new FrameLayout(this);
            cell.setBackground(Ui.round(Ui.CREAM1, 14));
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(store.image(g));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), Ui.dp(8));
            cell.addView(iv, Ui.dp(84), Ui.dp(84));
            if (counts != null) {
                // Callers pass a map that holds every id in `items`, so the badge never reads
                // null.
                TextView n = Ui.text(this, counts.get(g.id) + "번", 11, Color.WHITE, true);
                n.setBackground(Ui.round(Ui.WOOD, 8));
                n.setPadding(Ui.dp(6), Ui.dp(1), Ui.dp(6), Ui.dp(1));
                cell.addView(n, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
            }
            // Every thumbnail opens the garment editor, the same as in the closet rails.
            cell.setOnClickListener(v -> { ScreenTime.trackTap("garment_open"); edit(g); });
            row.addView(cell);
            Ui.margin(cell, 0, 0, 8, 0);
        }
        HorizontalScrollView s = new HorizontalScrollView(this);
        s.setHorizontalScrollBarEnabled(false);
        s.addView(row);
        Ui.margin(s, 0, 10, 0, 0);
        return s;
    }

    static final class Ring extends View {
        /**
         * `pct` is fixed at construction; a new value means a new Ring, which render() makes each
         * time.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int pct;
        Ring(Context c, int pct) { super(c); this.pct = pct; }

        @Override protected void onDraw(Canvas c) {
            // 정사각형으로 놓이므로 너비 하나로 원의 틀과 가운데를 잡는다.
            float p = Ui.dp(10), w = getWidth();
            // Inset by the stroke width so the stroke drawn on the box edge stays inside the view.
            RectF box = new RectF(p, p, w - p, w - p);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(p);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Ui.CREAM2);
            // The full circle in cream is drawn first as the track, then the share is drawn on
            // top.
            c.drawArc(box, 0, 360, false, paint);
            paint.setColor(Ui.WOOD);
            // Starts at −90°, the top, and sweeps clockwise: 42% sweeps 360 × 42 / 100 = 151.2°.
            c.drawArc(box, -90, 360 * pct / 100f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.DARK);
            paint.setTextSize(Ui.dp(24));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline is set 8dp below the center so 24dp bold text sits near the middle of
            // the ring.
            c.drawText(pct + "%", w / 2, w / 2 + Ui.dp(8), paint);
        }
    }
}
