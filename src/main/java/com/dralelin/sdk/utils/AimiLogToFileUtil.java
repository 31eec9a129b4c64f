package com.dralelin.sdk.utils;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the SDK's log lines to aimi_sdk_log.txt in the app's own files folder. Lines written
 * before init are dropped.
 */
public class AimiLogToFileUtil {

    public static final String LOG_FILE = "aimi_sdk_log.txt";

    private static File logFile;

    public static void init(Application application) {
        logFile = new File(application.getFilesDir(), LOG_FILE);
    }

    /**
     * One dated line per call, e.g. "2024-05-01 12:00:00.000 MTZXSDK: auth 登录获取成功！". Called
     * from the HTTP pool threads too, hence synchronized.
     */
    public static synchronized void writeLog(String tag, String msg) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("MTZXSDK", "write log file failed", e);
        }
    }
}
