// Stand-in for the ads conversion SDK (BDConvert): keeps the AppLog instance it is bound to.
package com.bytedance.ads.convert;

import android.content.Context;
import android.util.Log;

import com.bytedance.applog.AppLog;

public class BDConvert {
    private static final BDConvert instance = new BDConvert();
    private AppLog appLog;

    public static BDConvert getInstance() {
        return instance;
    }

    public void init(Context context, AppLog appLog) {
        this.appLog = appLog;
        Log.d("BDConvert", "bound to AppLog for " + context.getPackageName());
    }
}
