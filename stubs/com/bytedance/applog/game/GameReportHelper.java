// Stand-in for the analytics SDK (AppLog) game events: records and logs each event it is given.
package com.bytedance.applog.game;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameReportHelper {
    private static final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    public static void onEventRegister(String method, boolean isSuccess) {
        record("register", "method", method, "is_success", isSuccess);
    }

    public static void onEventLogin(String method, boolean isSuccess) {
        record("login", "method", method, "is_success", isSuccess);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNum,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        record("purchase", "content_type", contentType, "content_name", contentName, "content_id", contentId,
                "content_num", contentNum, "payment_channel", paymentChannel, "currency", currency,
                "is_success", isSuccess, "currency_amount", currencyAmount);
    }

    /** The events reported so far, oldest first; each holds "event" and its parameters. */
    public static List<Map<String, Object>> getEvents() {
        return events;
    }

    private static void record(String event, Object... params) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("event", event);
        for (int i = 0; i < params.length; i += 2) {
            entry.put((String) params[i], params[i + 1]);
        }
        // Events are only kept in this list and written to Logcat; the SDK instead passes them to
        // AppLog to report.
        events.add(entry);
        Log.d("GameReportHelper", entry.toString());
    }
}
