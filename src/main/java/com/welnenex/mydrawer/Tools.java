/*
 * Static image helpers for clothing photos. load decodes a content Uri downsampled and turned
 * upright. removeBackground cuts out the subject with ML Kit segmentation, falling back to a
 * corner-colour key, and crop trims the transparent margins. kind guesses a garment category from
 * the silhouette and, when that says 상의, from image labels. color votes for the nearest named
 * palette colour over a small thumbnail, and swatch maps a name back to a colour int. The two
 * async methods deliver results through a Consumer whose listeners are registered on the
 * single-thread BG executor, so callbacks run off the caller's thread one at a time.
 */
package com.welnenex.mydrawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

// 정적 유틸
final class Tools {
    /**
     * NAMES and RGB are parallel arrays: NAMES[i] names the triple RGB[i], so both must keep the
     * same length and order.
     */
    static final String[] NAMES = {"검정", "흰색", "회색", "차콜", "베이지", "갈색", "빨강", "주황",
            "노랑", "초록", "하늘", "파랑", "남색", "보라", "분홍", "와인", "카키", "아이보리"};
    /**
     * Components are fractions from 0 to 1, scaled by 255 in swatch and compared with pixel
     * channels divided by 255 in nearest.
     */
    static final double[][] RGB = {
            {0.10, 0.10, 0.10}, {0.95, 0.95, 0.95}, {0.55, 0.55, 0.55}, {0.27, 0.27, 0.28},
            {0.86, 0.78, 0.64}, {0.45, 0.30, 0.18}, {0.80, 0.15, 0.15}, {0.95, 0.55, 0.15},
            {0.95, 0.85, 0.20}, {0.20, 0.55, 0.30}, {0.55, 0.75, 0.92}, {0.15, 0.40, 0.80},
            {0.12, 0.17, 0.38}, {0.50, 0.30, 0.65}, {0.95, 0.60, 0.70}, {0.38, 0.10, 0.17},
            {0.42, 0.42, 0.28}, {0.94, 0.91, 0.82}
    };
    // 이름-종류 사전
    static final String[][] WORDS = {
            {"원피스", "dress", "gown"},
            {"치마", "skirt"},
            {"바지", "jeans", "trousers", "pants", "shorts", "denim"},
            {"아우터", "coat", "jacket", "blazer", "parka", "vest", "cardigan", "outerwear"},
            {"가방", "bag", "handbag", "backpack", "purse"},
            {"신발", "shoe", "sneakers", "boot", "sandal", "footwear"},
            {"벨트", "belt"},
            {"모자", "hat", "cap"},
            {"액세서리", "jewellery", "necklace", "watch", "sunglasses", "scarf"},
            {"상의", "shirt", "sweater", "t-shirt", "blouse", "sweatshirt", "jersey", "top"},
    };

    // 비동기 처리용
    static final Executor BG = Executors.newSingleThreadExecutor();


    /**
     * An unknown name gives indexOf -1 and falls back to mid grey; for example, 빨강 gives (0.80,
     * 0.15, 0.15), which becomes Color.rgb(204, 38, 38) after truncation.
     */
    static int swatch(String n) {
        int i = Arrays.asList(NAMES).indexOf(n);
        double[] c = i < 0 ? new double[]{0.5, 0.5, 0.5} : RGB[i];
        return Color.rgb((int) (c[0] * 255), (int) (c[1] * 255), (int) (c[2] * 255));
    }

    // 가장 가까운 색 이름
    static String nearest(double r, double g, double b) {
        // A pixel whose channel spread is under 0.08 counts as neutral and may only match the four
        // grey names, so a faintly tinted grey is not called beige or ivory.
        boolean neutral = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 0.08;
        Set<String> greys = Set.of("검정", "차콜", "회색", "흰색");
        String best = "회색";
        // 9 exceeds the largest squared distance possible in the unit cube, which is 3, so the
        // first candidate checked always replaces the 회색 default.
        double bd = 9;
        for (int i = 0; i < NAMES.length; i++) {
            if (neutral && !greys.contains(NAMES[i])) continue;
            // This is the squared RGB distance; for example, pure red (1, 0, 0) against 빨강 gives
            // 0.04 + 0.0225 + 0.0225 = 0.085.
            double d = Math.pow(RGB[i][0] - r, 2) + Math.pow(RGB[i][1] - g, 2) + Math.pow(RGB[i][2] - b, 2);
            if (d < bd) {
                bd = d;
                best = NAMES[i];
            }
        }
        return best;
    }


    // 사진의 가장 많은 색
    static String color(Bitmap b) {
        // Scaling to 32x32 caps the work at 1024 nearest calls whatever the photo size.
        Bitmap s = Bitmap.createScaledBitmap(b, 32, 32, true);
        Map<String, Integer> vote = new HashMap<>();
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                int px = s.getPixel(x, y);
                // Pixels with alpha 200 or less, such as cut-out background and soft edges, get no
                // vote; if none remain, the map is empty and 회색 is returned.
                if (Color.alpha(px) <= 200) continue;
                vote.merge(nearest(Color.red(px) / 255.0, Color.green(px) / 255.0, Color.blue(px) / 255.0), 1, Integer::sum);
            }
        return vote.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("회색");
    }

    // 주변 색 평균 추출
    static int[] rgbAt(Bitmap b, float nx, float ny) {
        // nx and ny are fractions of width and height; for example, 0.5, 0.5 on a 200x100 bitmap
        // centres on (100, 50).
        int cx = (int) (nx * b.getWidth()), cy = (int) (ny * b.getHeight());
        long r = 0, g = 0, bl = 0, n = 0;
        // The window is 7x7, up to 49 pixels, clipped at the bitmap edges.
        for (int y = cy - 3; y <= cy + 3; y++)
            for (int x = cx - 3; x <= cx + 3; x++) {
                if (x < 0 || y < 0 || x >= b.getWidth() || y >= b.getHeight()) continue;
                int px = b.getPixel(x, y);
                if (Color.alpha(px) < 120) continue;
                r += Color.red(px);
                g += Color.green(px);
                bl += Color.blue(px);
                n++;
            }
        // Fewer than 10 in-bounds pixels with alpha of at least 120 returns null, so callers must
        // expect null near edges or over transparent areas.
        if (n < 10) return null;
        return new int[]{(int) (r / n), (int) (g / n), (int) (bl / n)};
    }

    // 사진을 디코딩하되 긴 변 maxDim 으로 다운샘플 + 정방향 보정.
    static Bitmap load(Context c, Uri uri, int maxDim) {
        try {
            // 1) 크기만 먼저 읽어 inSampleSize(2의 거듭제곱) 계산
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight without allocating pixels; each
            // pass reopens the Uri because the previous stream has been consumed.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            // sample doubles while the long side divided by it is over twice maxDim; for example,
            // 4000 px with maxDim 512 gives 4000, then 2000, then 1000, which is not over 1024, so
            // sample is 4.
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            while (longSide / sample > maxDim * 2) sample *= 2;

            // 2) 실제 디코딩 (다운샘플된 비트맵만 메모리에 올림)
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap b;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                b = BitmapFactory.decodeStream(in, null, opts);
            }
            // decodeStream returns null for data it cannot decode.
            if (b == null) return null;

            // 3) EXIF 방향값 읽기 (읽지 못하면 회전 없이 진행)
            int rot = 0;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                ExifInterface ex = new ExifInterface(in);
                int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotation values are mapped; any other orientation leaves
                // rot at 0.
                if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
                else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
                else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
            } catch (Exception e) {
                // 방향 정보 없이 계속
            }

            // 4) 긴 변이 maxDim 이 되도록 축소 + 회전 적용
            float scale = Math.min(1f, maxDim / (float) Math.max(b.getWidth(), b.getHeight()));
            Matrix m = new Matrix();
            // Scaling happens before rotation, and quarter turns only swap the sides, so the long
            // side ends at maxDim; in the example, 1000 px gets scale 0.512, while scale is capped
            // at 1 so small images are never enlarged.
            m.postScale(scale, scale);
            m.postRotate(rot);
            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        } catch (Exception e) {
            // Any failure, such as an unopenable Uri, ends in null rather than a thrown exception.
            return null;
        }
    }

    // 사람/옷만 오려낸 투명 배경 비트맵
    static void removeBackground(Bitmap src, Consumer<Bitmap> done) {
        // A segmenter is created per call and closed by the complete listener, which runs after
        // either success or failure.
        SubjectSegmenter seg = SubjectSegmentation.getClient(
                new SubjectSegmenterOptions.Builder().enableForegroundBitmap().build());
        seg.process(InputImage.fromBitmap(src, 0))
                .addOnSuccessListener(BG, result -> {
                    Bitmap fg = result.getForegroundBitmap();
                    Bitmap cut = fg == null ? null : crop(fg);
                    // crop returns null for an empty or tiny foreground, so keyOut is tried
                    // instead; keyOut can also return null, so done may receive null.
                    done.accept(cut == null ? keyOut(src) : cut);  // 빈 컷아웃이면 키아웃으로
                })
                .addOnFailureListener(BG, e -> done.accept(keyOut(src)))
                .addOnCompleteListener(BG, t -> seg.close());
    }

    // 비트맵의 알파 영역만 남기고 투명 여백을 잘라냄
    static Bitmap crop(Bitmap b) {
        // The minimum bounds start past the far edge and the maximums at -1, so the first pixel
        // with alpha above 20 sets all four bounds.
        int w = b.getWidth(), h = b.getHeight(), minX = w, minY = h, maxX = -1, maxY = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++)
                if (Color.alpha(row[x]) > 20) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    // Rows are scanned top to bottom, so the last row holding such a pixel is the
                    // bottom edge and plain assignment is enough.
                    maxY = y;
                }
        }
        // A fully transparent bitmap leaves maxX - minX negative, so it also returns null, as do
        // bounds that differ by less than 8.
        if (maxX - minX < 8 || maxY - minY < 8) return null;
        // The bounds are inclusive, hence the + 1.
        Bitmap out = Bitmap.createBitmap(b, minX, minY, maxX - minX + 1, maxY - minY + 1);
        out.setHasAlpha(true);
        return out;
    }

    // 테두리 색 기준 키아웃
    static Bitmap keyOut(Bitmap src) {
        // A mutable ARGB_8888 copy leaves src untouched and allows setPixels.
        Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
        b.setHasAlpha(true);
        int w = b.getWidth(), h = b.getHeight();
        int n = w * h;
        int[] px = new int[n];  // 이미지 전체 픽셀
        b.getPixels(px, 0, w, 0, 0, w, h);  // 픽셀들을 px [] 안으로 가져오기

        // 4개 코너의 평균 색을 배경색으로 추정
        int[] co = {px[0], px[w - 1], px[(h - 1) * w], px[n - 1]};  // 사각형의 4개 코너 픽셀
        // The background estimate is the mean of the four corner pixels, so a subject that covers
        // a corner shifts it.
        int br = 0, bg = 0, bb = 0;
        for (int c : co) {
            br += Color.red(c);
            bg += Color.green(c);
            bb += Color.blue(c);
        }
        br /= 4;
        bg /= 4;
        bb /= 4;
        for (int i = 0; i < n; i++) {
            int c = px[i];
            // d ranges from 0 to 765; for example, a background of (240, 240, 240) and a pixel of
            // (250, 230, 245) give 10 + 10 + 5 = 25, which is under 60, so the pixel is cleared.
            int d = Math.abs(Color.red(c) - br) + Math.abs(Color.green(c) - bg) + Math.abs(Color.blue(c) - bb);     // 배경색과 비슷할수록 d가 작음
            // Zero is fully transparent, which crop then trims away.
            if (d < 60) px[i] = 0;      // 배경색(d < 60)이면 투명으로
        }
        b.setPixels(px, 0, w, 0, 0, w, h);
        return crop(b);
    }

    // 종류 추정
    static void kind(Bitmap b, Consumer<String> done) {
        // The silhouette rules decide first; only their default answer, 상의, is checked again with
        // the ML Kit labeler.
        String guess = shape(b);
        if (!guess.equals("상의")) {
            done.accept(guess);
            return;
        }
        // Transparent pixels are flattened onto white before labeling.
        Bitmap flat = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(flat);
        cv.drawColor(Color.WHITE);
        cv.drawBitmap(b, 0, 0, null);
        ImageLabeler labeler = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS);
        labeler.process(InputImage.fromBitmap(flat, 0))
                .addOnSuccessListener(BG, (List<ImageLabel> labels) -> {
                    for (ImageLabel l : labels) {
                        String w = l.getText().toLowerCase(Locale.ROOT);
                        for (String[] row : WORDS)
                            for (int i = 1; i < row.length; i++)
                                if (w.equals(row[i]) || w.startsWith(row[i] + " ")) {
                                    done.accept(row[0]);
                                    return;
                                }
                    }
                    // When no label matches, shape runs again, which gives 상의 here.
                    done.accept(shape(b));
                })
                .addOnFailureListener(BG, e -> done.accept(shape(b)))
                .addOnCompleteListener(BG, t -> labeler.close());
    }

    // 실루엣 규칙
    static String shape(Bitmap b) {
        // The image is scaled to 40 px wide keeping the aspect ratio, so 200x300 gives sh = 60;
        // the Math.max(1, ...) calls guard against a zero size.
        int sw = 40, sh = Math.max(1, b.getHeight() * sw / Math.max(1, b.getWidth()));
        // Wide images shorter than 5 rows at this width default to 상의.
        if (sh < 5) return "상의";
        Bitmap s = Bitmap.createScaledBitmap(b, sw, sh, true);
        double ratio = sh / (double) sw;
        // The centre column is sampled from 65% to 95% of the height, where a transparent run
        // suggests a gap between legs.
        int top = (int) (sh * 0.65), bot = (int) (sh * 0.95), cx = sw / 2, gap = 0;
        for (int y = top; y < bot; y++) if (Color.alpha(s.getPixel(cx, y)) <= 128) gap++;
        // A bitmap taller than 1.3 times its width with over half that band transparent is 바지;
        // with sh = 60 the band is rows 39 to 56, so gap must exceed 9.
        if (ratio > 1.3 && gap > (bot - top) / 2) return "바지";
        int legs = 0, waist = 0;
        for (int x = 0; x < sw; x++) {
            if (Color.alpha(s.getPixel(x, (int) (sh * 0.45))) > 128) waist++;
            if (Color.alpha(s.getPixel(x, (int) (sh * 0.90))) > 128) legs++;
        }
        // This compares opaque widths at 45% and 90% of the height; a hem more than 25% wider,
        // such as waist 16 against legs 21, is 원피스 if the ratio is above 1.2 and 치마 otherwise.
        if (legs > waist * 1.25) return ratio > 1.2 ? "원피스" : "치마";
        return "상의";
    }
}
