/*
 * Keeps the wardrobe in memory and on disk: garments, place names, the garment ids worn on each
 * day, and the days that have an outfit photo. The constructor reads store.json from the app's
 * files directory, and save() rewrites that whole file from the current fields. Images sit beside
 * it as PNGs named from a garment id or a day key. wear, setWorn and delete save before returning;
 * code that sets fields or list entries directly must call save() itself.
 */
package com.welnenex.mydrawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// 앱의 데이터 — 옷, 옷장, 입은 날, 코디 사진. 앱 전용 폴더의 JSON 한 파일과 PNG들로 남는다.
final class Store {
    /**
     * Fixed label lists; bottom() matches a kind against two of the KINDS strings by equality, so
     * a renamed label has to change in both places.
     */
    static final String[] KINDS = {"상의", "바지", "치마", "원피스", "아우터", "신발", "가방", "모자", "벨트", "액세서리"};
    static final String[] SEASONS = {"봄", "여름", "가을", "겨울", "사계절"};

    static final class Garment {
        // Set at creation, because the image file is named after it before the garment is added.
        String id = UUID.randomUUID().toString();
        String kind, color, season, place, brand;
        Integer price;
        Long bought;
        /** The size on the rail, 1 being the default; null is the default size. */
        Float hang;
    }

    List<Garment> clothes = new ArrayList<>();
    List<String> places = new ArrayList<>();
    Map<String, List<String>> worn = new HashMap<>();   // 날짜 키 → 그날 입은 옷 id
    /**
     * Day keys that have a photo at dayPhotoFile(key); insertion order is kept, so save() writes
     * them in the order they were added.
     */
    Set<String> dayPhotos = new LinkedHashSet<>();
    final File dir;

    Store(Context c) {
        dir = c.getFilesDir();
        try {
            // A missing file on first run throws here and lands in the catch below.
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
            JSONArray a = o.getJSONArray("clothes");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Garment g = new Garment();
                g.id = j.getString("id");
                g.kind = j.optString("kind", null);
                g.color = j.optString("color", null);
                g.season = j.optString("season", null);
                g.place = j.optString("place", null);
                g.brand = j.optString("brand", null);
                // has() is needed because save() leaves null fields out, so an absent key reads
                // back as null rather than 0.
                g.price = j.has("price") ? Integer.valueOf(j.getInt("price")) : null;
                g.bought = j.has("bought") ? Long.valueOf(j.getLong("bought")) : null;
                g.hang = j.has("hang") ? Float.valueOf((float) j.getDouble("hang")) : null;
                clothes.add(g);
            }
            places.addAll(strings(o.getJSONArray("places")));
            JSONObject w = o.getJSONObject("worn");
            for (var it = w.keys(); it.hasNext(); ) {
                String day = it.next();
                worn.put(day, strings(w.getJSONArray(day)));
            }
            dayPhotos.addAll(strings(o.getJSONArray("dayPhotos")));
        } catch (Exception e) {
            // 처음 켰거나 읽을 수 없으면 빈 옷장으로 시작한다.
        }
        // Runs after a successful load too, so the place list is never empty once the store is
        // constructed.
        if (places.isEmpty()) places.add("옷장");
    }

    File file() { return new File(dir, "store.json"); }

    static List<String> strings(JSONArray a) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    /**
     * Writes the whole store at once; put() with a null value leaves that key out, which the
     * loader's has() checks and optString fallbacks turn back into null. Any failure reaches the
     * caller as an unchecked IllegalStateException.
     */
    void save() {
        try {
            JSONArray a = new JSONArray();
            for (Garment g : clothes)
                a.put(new JSONObject().put("id", g.id).put("kind", g.kind).put("color", g.color)
                        .put("season", g.season).put("place", g.place).put("brand", g.brand)
                        .put("price", g.price).put("bought", g.bought).put("hang", g.hang));
            JSONObject w = new JSONObject();
            for (Map.Entry<String, List<String>> e : worn.entrySet()) w.put(e.getKey(), new JSONArray(e.getValue()));
            JSONObject o = new JSONObject().put("clothes", a).put("places", new JSONArray(places))
                    .put("worn", w).put("dayPhotos", new JSONArray(dayPhotos));
            Files.write(file().toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("could not save", e);
        }
    }

    File imageFile(Garment g) { return new File(dir, g.id + ".png"); }

    File dayPhotoFile(String key) { return new File(dir, "day-" + key + ".png"); }

    /**
     * decodeFile returns null for a missing or undecodable file, so callers get null rather than
     * an exception.
     */
    Bitmap image(Garment g) { return BitmapFactory.decodeFile(imageFile(g).getPath()); }

    /** yyyy-MM-dd, zero-padded, so string order is date order. */
    static String key(Calendar c) {
        // Calendar.MONTH is zero-based, so month index 2 is written as 03; with four-digit years,
        // comparing keys as strings orders them by date.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static String today() { return key(Calendar.getInstance()); }

    // 하의 — 추천에서 상의와 짝을 짓는다.
    static boolean bottom(String kind) { return kind.equals("바지") || kind.equals("치마"); }

    void wear(Garment g, String day) {
        // Creates the day's list on first use; the contains check keeps an id from appearing twice
        // when a garment is marked worn again.
        List<String> ids = worn.computeIfAbsent(day, k -> new ArrayList<>());
        if (!ids.contains(g.id)) ids.add(g.id);
        save();
    }

    void setWorn(List<String> ids, String day) {
        // Replaces the day's whole list, so passing an empty list keeps the day key with no ids.
        worn.put(day, ids);
        save();
    }

    /** The days g was worn, newest first. */
    List<String> days(Garment g) {
        List<String> out = new ArrayList<>();
        // Reverse string order is reverse date order only because key() zero-pads every part.
        for (Map.Entry<String, List<String>> e : worn.entrySet()) if (e.getValue().contains(g.id)) out.add(e.getKey());
        out.sort(Collections.reverseOrder());
        return out;
    }

    /** That day's garments, in the order they were marked worn. */
    List<Garment> wornOn(String day) {
        List<Garment> out = new ArrayList<>();
        // Order follows the day's id list; an id with no matching garment adds nothing, and an
        // unknown day gives an empty list.
        for (String id : worn.getOrDefault(day, List.of()))
            for (Garment g : clothes) if (g.id.equals(id)) out.add(g);
        return out;
    }

    void delete(Garment g) {
        clothes.remove(g);
        // The id is dropped from every day, but a day left with no ids keeps its empty list in
        // worn.
        for (List<String> ids : worn.values()) ids.remove(g.id);
        imageFile(g).delete();
        save();
    }
}
