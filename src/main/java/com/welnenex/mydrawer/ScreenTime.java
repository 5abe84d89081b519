package com.welnenex.mydrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

// 사용 기록 — 화면별 머문 시간과 누름·사건 횟수를 기기 안에만 남긴다. 어디로도 보내지 않는다.
final class ScreenTime {
    static SharedPreferences prefs;
    static String screen;   // 지금 보이는 화면
    static long since;      // 그 화면이 보이기 시작한 때

    static void init(Context c) {
        prefs = c.getSharedPreferences("screen_time", Context.MODE_PRIVATE);
        screen = null;
    }

    /** Adds the time on the screen shown before to its total, then starts timing name. */
    static void trackScreen(String name) {
        long now = SystemClock.elapsedRealtime();
        if (screen != null) add("screen_ms_" + screen, now - since);
        screen = name;
        since = now;
    }

    static void trackTap(String name) { add("tap_" + name, 1); }

    static void trackEvent(String name) { add("event_" + name, 1); }

    static void add(String key, long n) {
        prefs.edit().putLong(key, prefs.getLong(key, 0) + n).apply();
    }
}
