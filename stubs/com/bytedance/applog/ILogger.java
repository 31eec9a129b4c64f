// Stand-in for the analytics SDK (AppLog): where AppLog sends its own log lines.
package com.bytedance.applog;

public interface ILogger {
    void log(String message, Throwable throwable);
}
