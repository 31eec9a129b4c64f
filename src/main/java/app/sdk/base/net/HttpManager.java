/*
 * Sends heartbeat and other form posts for the channel SDK through one shared client with
 * ten-second connect and read timeouts. post builds the form and enqueues the call on okhttp's
 * worker threads. Every outcome is handed back through deliverError or a main-thread post, so
 * callers may touch views in their callbacks: a bad URL, a network failure, an unreadable body, a
 * non-2xx status or success.
 */
package app.sdk.base.net;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The channel SDK's HTTP client: form POSTs over okhttp3, answered on the main thread.
 */
public class HttpManager {

    /**
     * Created lazily by getInstance; the synchronized accessor keeps two threads from each
     * building a separate instance and client.
     */
    private static HttpManager instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * Reports the user's login state. LinkedHashMap keeps the form fields in the order uid,
     * username, login_state. A null userId or userName is dropped by post, not sent as an empty
     * field.
     */
    public void sendHeartBeat(String url, String userId, String userName, int loginState, StringCallback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", userId);
        params.put("username", userName);
        params.put("login_state", String.valueOf(loginState));
        post(url, params, callback);
    }

    /**
     * Posts the params (null values left out) as a form; a 2xx answer goes to onSuccess, anything
     * else, a URL that can't be parsed included, to onError.
     */
    public void post(String url, Map<String, String> params, final StringCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            deliverError(null, null, e, callback);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, null, e, callback);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                final String body;
                // The body is read before the status check, so the stream is consumed in every
                // case. The string is captured for the main-thread callback because an okhttp
                // response body can be read only once.
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    deliverError(call, response, e, callback);
                    return;
                }
                if (!response.isSuccessful()) {
                    deliverError(call, response, new IOException("HTTP " + response.code()), callback);
                    return;
                }
                // Callbacks run on a Handler bound to the main looper, so onSuccess and onError
                // never run on okhttp's thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(body, call, response);
                    }
                });
            }
        });
    }

    private void deliverError(final Call call, final Response response, final Exception e, final StringCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, response, e);
            }
        });
    }
}
