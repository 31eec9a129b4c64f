package com.lzy.okhttputils.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for okhttputils' StringCallback (okhttputils isn't served): receives a request's answer
 * as text. HttpManager delivers both methods on the main thread.
 */
public abstract class StringCallback {

    /** A 2xx answer and its body. */
    public abstract void onSuccess(String s, Call call, Response response);

    /** No answer, or one that isn't 2xx (response is null when none came). */
    public void onError(Call call, Response response, Exception e) {
    }
}
