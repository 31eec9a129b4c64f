/*
 * Static logging facade that writes to android.util.Log under BASE_TAG and also forwards to an
 * optional LogListener. Nothing is logged or forwarded until setDebug(true) is called, and the
 * flag and listener are process-wide statics. d, v, w and e prefix the message with the calling
 * method's name and append the current thread. fe and fi instead log the caller's simple class
 * name, method, file and line under a tag the caller gives.
 */
package com.bytedance.vemsgchannel.utils;

import android.util.Log;

public class Logger {

    private static LogListener sLogListener;

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    private static boolean DEBUG = false;

    public static final String BASE_TAG = "VeMessageChannelClient";

    public static void setLogListener(LogListener logListener) {
        sLogListener = logListener;
    }

    public static void d(String message) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onDebug(BASE_TAG, message);
            }
            Log.d(BASE_TAG, getMethodName() + ": " + message + " [" + Thread.currentThread() + "]");
        }
    }

    /**
     * Verbose messages go to the listener's onDebug, since nothing here calls onVerbose.
     */
    public static void v(String message) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onDebug(BASE_TAG, message);
            }
            Log.v(BASE_TAG, getMethodName() + ": " + message + " [" + Thread.currentThread() + "]");
        }
    }

    public static void w(String message) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onWarn(BASE_TAG, message);
            }
            Log.w(BASE_TAG, getMethodName() + ": " + message + " [" + Thread.currentThread() + "]");
        }
    }

    public static void e(String message) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onError(BASE_TAG, message);
            }
            Log.e(BASE_TAG, getMethodName() + ": " + message + " [" + Thread.currentThread() + "]");
        }
    }

    /**
     * Unlike d, v, w and e, this method and fi never notify the LogListener.
     */
    public static void fe(String tag, String message) {
        if (DEBUG) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // offset is the index of the last Logger frame, so offset+1 is the code that called
            // this method.
            int offset = getStackOffset(stack);

            int pos = offset + 1;
            // In the usual case offset+1 fits inside the stack and maxDepth is 1, so one line is
            // logged for the caller's frame.
            int maxDepth = pos > stack.length ? stack.length - offset - 1 : 1;

            for (int index = maxDepth; index > 0; index--) {
                int positionAtStack = index + offset;
                // Skips any index past the end of the array.
                if (positionAtStack < stack.length) {
                    StackTraceElement ste = stack[positionAtStack];
                    String log = getSimpleClassName(ste.getClassName()) + "." + ste.getMethodName() +
                            " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")" + " | " + message;
                    Log.e(tag, log);
                }
            }
        }
    }

    public static void fi(String tag, String message) {
        if (DEBUG) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int offset = getStackOffset(stack);

            int pos = offset + 1;
            int maxDepth = pos > stack.length ? stack.length - offset - 1 : 1;

            for (int index = maxDepth; index > 0; index--) {
                int positionAtStack = index + offset;
                if (positionAtStack < stack.length) {
                    StackTraceElement ste = stack[positionAtStack];
                    String log = getSimpleClassName(ste.getClassName()) + "." + ste.getMethodName() +
                            " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")" + " | " + message;
                    Log.i(tag, log);
                }
            }
        }
    }

    private static String getMethodName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // frame of the code that called the logging method
        return stack[4].getMethodName();
    }

    /**
     * Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; a name with no dot gives
     * lastIndexOf -1 and is returned whole.
     */
    private static String getSimpleClassName(String name) {
        int lastIndex = name.lastIndexOf(".");
        return name.substring(lastIndex + 1);
    }

    /**
     * Scans from index 2 for the first frame outside Logger and returns the index just before it;
     * if index 3 is the first outside frame, it returns 2. Returns -1 when every frame belongs to
     * Logger.
     */
    private static int getStackOffset(StackTraceElement[] trace) {
        for (int i = 2; i < trace.length; i++) {
            String name = trace[i].getClassName();
            if (!name.equals(Logger.class.getName())) {
                return --i;
            }
        }
        return -1;
    }


    /**
     * Only onDebug, onWarn and the two-argument onError are called by this class.
     */
    public interface LogListener {
        void onDebug(String tag, String msg);

        void onError(String tag, String msg);

        void onError(String tag, String msg, Throwable tr);

        void onInfo(String tag, String msg);

        void onVerbose(String tag, String msg);

        void onWarn(String tag, String msg);
    }
}
