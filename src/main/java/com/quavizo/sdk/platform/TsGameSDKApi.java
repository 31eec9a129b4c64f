/*
 * Drives the channel flow through one lazily created instance and the shared SDKModel. init tries
 * the servers in ApiConfig.baseUrls one after another; the first code-0 answer stores its
 * settings, records that server as ApiConfig.sdkId and marks SDKModel initialized. login, pay and
 * exit check that state, build page URLs from the stored settings plus a game-id and orientation
 * query, and hand them to LoginWebActivity with the caller's callback. gameRole and
 * reFreshGameData post forms to ApiConfig.sdkId and read the answer through failureOf.
 */
package com.quavizo.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import app.sdk.ApiConfig;
import app.sdk.TtDataReportAgency;
import app.sdk.base.net.HttpManager;
import com.lzy.okhttputils.callback.StringCallback;
import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.callback.GameDataReFreshCallBack;
import com.quavizo.sdk.callback.GameRoleCallBack;
import com.quavizo.sdk.callback.InitCallBack;
import com.quavizo.sdk.callback.InstructionCallBack;
import com.quavizo.sdk.callback.LoginCallBack;
import com.quavizo.sdk.callback.PayCallBack;
import com.quavizo.sdk.callback.ReLoginCallBack;
import com.quavizo.sdk.model.GameDataParams;
import com.quavizo.sdk.model.PayParams;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.model.SdkConfigModel;
import com.quavizo.sdk.ui.HeartBeatService;
import com.quavizo.sdk.ui.LoginWebActivity;
import com.quavizo.sdk.utils.logger.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The TSGame channel SDK's entry point. init asks the channel server for the channel's settings;
 * login, pay and exit open the channel's pages from those settings in LoginWebActivity; role data
 * goes to the server. Callbacks come on the main thread.
 */
public class TsGameSDKApi {

    private static TsGameSDKApi instance;
    /**
     * Each registration replaces the previous one; getReLoginCallBack returns it as is.
     */
    private ReLoginCallBack reLoginCallBack;
    /**
     * The last lifecycle event recorded, e.g. "pause MainActivity".
     */
    private String lastStat;

    public static TsGameSDKApi getInstance() {
        if (instance == null) {
            instance = new TsGameSDKApi();
        }
        return instance;
    }

    /**
     * The user agreement; agreeing gives onInstructionSuccess, disagreeing onInstructionCancel.
     */
    public void showInstructionDialog(Activity activity, String appid, String appkey, final InstructionCallBack callBack) {
        // Not cancelable, so Back or an outside tap can't close the dialog without a choice; each
        // button dismisses it before calling back.
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意《用户协议》与《隐私政策》后进入游戏。")
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callBack.onInstructionSuccess();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callBack.onInstructionCancel();
                    }
                })
                .show();
    }

    /**
     * Asks the channel servers in ApiConfig.baseUrls in turn until one answers; onInitFailure when
     * none does or the answer refuses.
     */
    public void init(Activity activity, String appid, String appkey, InitCallBack callBack) {
        // LinkedHashMap keeps appid, appkey, package_name in this order, and the same map is
        // reused for every server tried.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appid", appid);
        params.put("appkey", appkey);
        params.put("package_name", activity.getPackageName());
        requestInit(activity, params, 0, callBack);
    }

    /**
     * Recursive over ApiConfig.baseUrls. A network error or unparsable body moves on to index + 1,
     * while an answer that parses but refuses ends at once with onInitFailure. Example: with three
     * URLs where the first errors and the second answers code 0, the second becomes sdkId and the
     * third is never asked.
     */
    private void requestInit(final Activity activity, final Map<String, String> params, final int index, final InitCallBack callBack) {
        // Reached after every URL has failed, or at once when the list is empty.
        if (index >= ApiConfig.baseUrls.length) {
            callBack.onInitFailure("渠道服务器无应答");
            return;
        }
        final String baseUrl = ApiConfig.baseUrls[index];
        HttpManager.getInstance().post(baseUrl + ApiConfig.initPath, params, new StringCallback() {
            @Override
            public void onSuccess(String result, Call call, Response response) {
                JSONObject answer;
                try {
                    answer = new JSONObject(result);
                } catch (JSONException e) {
                    // An unparsable body counts as a network error, so the next server is tried.
                    onError(call, response, e);
                    return;
                }
                // A missing code counts as -1, so only an explicit 0 together with a data object
                // is success; a refusal does not fall through to the next server.
                if (answer.optInt("code", -1) != 0 || answer.optJSONObject("data") == null) {
                    callBack.onInitFailure(answer.optString("msg"));
                    return;
                }
                // All state is stored before onInitSuccess, so login, pay and exit already see
                // isInit true and the settings when the game reacts.
                SdkConfigModel config = new SdkConfigModel(answer.optJSONObject("data"));
                SDKModel.getInstance().setSDKInfo(config);
                SDKModel.getInstance().setIsShowFloat("1".equals(config.getShowFloat()));
                // Role posts are later built on the server that answered, not on the first in the
                // list.
                ApiConfig.sdkId = baseUrl;
                ApiConfig.initialized = true;
                SDKModel.getInstance().setInit(true);
                SdkConfigModel.ExtendInfo extend = config.getExtend();
                // AppLog is set up only when extend.applog carries a non-empty aid, which is
                // parsed to an int, e.g. "1234" gives 1234.
                if (extend != null && extend.getAppLogConfig() != null && !TextUtils.isEmpty(extend.getAppLogConfig().getAid())) {
                    String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
                    TtDataReportAgency.getInstance().setTeaAgentConfig(appName, Integer.parseInt(extend.getAppLogConfig().getAid()));
                    TtDataReportAgency.getInstance().initAppLog(activity);
                }
                callBack.onInitSuccess();
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // The failure is only logged, so the game hears nothing until every URL has been
                // tried.
                SdkLogger.log("init " + baseUrl + " failed: " + e);
                requestInit(activity, params, index + 1, callBack);
            }
        });
    }

    public void registerReLoginCallBack(ReLoginCallBack callBack) {
        this.reLoginCallBack = callBack;
    }

    public ReLoginCallBack getReLoginCallBack() {
        return reLoginCallBack;
    }

    public void login(Activity activity, LoginCallBack callBack) {
        // Without init there are no stored settings to build the page URL from.
        if (!SDKModel.getInstance().isInit()) {
            callBack.onLoginFailure("SDK未初始化");
            return;
        }
        SdkConfigModel info = SDKModel.getInstance().getSDKInfo();
        String url = pageUrl(info.getLoginUrl(), pageQuery(activity, null));
        LoginWebActivity.goToWebActivity(activity, url, 1, info.getKefuInfo(), callBack);
    }

    /**
     * Ends the logged-in user's session and its heartbeat; false when no one is logged in.
     */
    public boolean logout(Activity activity) {
        if (SDKModel.getInstance().getUserInfo() == null) {
            return false;
        }
        // Clearing userInfo also makes SDKModel.isSendHeartBeat false, and stopping the service
        // ends the heartbeat already running.
        SDKModel.getInstance().setUserInfo(null);
        activity.stopService(new Intent(activity, HeartBeatService.class));
        return true;
    }

    public void pay(Activity activity, PayParams params, PayCallBack callBack) {
        if (!SDKModel.getInstance().isInit()) {
            callBack.onPayFailure("SDK未初始化");
            return;
        }
        SdkConfigModel info = SDKModel.getInstance().getSDKInfo();
        // The common gameid and orientation come first, then the order fields; pageUrl drops null
        // values, so unset string fields are left out of the URL.
        Map<String, String> query = pageQuery(activity, null);
        query.put("username", params.username);
        query.put("token", params.token);
        // serverid is an int, so an unset one goes out as "0".
        query.put("serverid", String.valueOf(params.serverid));
        query.put("servername", params.servername);
        query.put("role_id", params.role_id);
        query.put("role_name", params.role_name);
        query.put("product_name", params.product_name);
        // Two decimals with Locale.US so the separator is '.', e.g. 6.0f gives "6.00" and 0.1f
        // gives "0.10".
        query.put("amount", String.format(Locale.US, "%.2f", params.amount));
        query.put("out_trade_no", params.out_trade_no);
        query.put("sign", params.sign);
        query.put("extendsinfo", params.extendsinfo);
        LoginWebActivity.goToWebActivity(activity, pageUrl(info.getPayUrl(), query), 1, info.getKefuInfo(), callBack);
    }

    /**
     * Without init there is no exit page to ask on, so the exit goes ahead.
     */
    public void exit(Activity activity, Integer orientation, ExitCallBack callBack, String exitInfo) {
        if (!SDKModel.getInstance().isInit()) {
            callBack.onExit();
            return;
        }
        SdkConfigModel info = SDKModel.getInstance().getSDKInfo();
        // Unlike login and pay, an orientation passed by the caller overrides the screen's.
        String url = pageUrl(info.getExitUrl(), pageQuery(activity, orientation));
        LoginWebActivity.goToWebActivity(activity, url, 1, info.getKefuInfo(), callBack);
    }

    public void gameRole(Activity activity, GameDataParams params, final GameRoleCallBack callBack) {
        // Posted to the server init recorded in ApiConfig.sdkId.
        HttpManager.getInstance().post(ApiConfig.sdkId + ApiConfig.gameRolePath, roleForm(params), new StringCallback() {
            @Override
            public void onSuccess(String result, Call call, Response response) {
                String failure = failureOf(result);
                if (failure == null) {
                    callBack.reFreshOk();
                } else {
                    callBack.reFreshFailure(failure);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // String.valueOf turns a null message into "null" instead of passing null on.
                callBack.reFreshFailure(String.valueOf(e.getMessage()));
            }
        });
    }

    public void reFreshGameData(Activity activity, GameDataParams params, final GameDataReFreshCallBack callBack) {
        Map<String, String> form = roleForm(params);
        // A null game_level stays null in the form, the same as roleForm's serverid.
        form.put("game_level", params.getGame_level() == null ? null : String.valueOf(params.getGame_level()));
        // op is an int, so an unset one goes out as "0".
        form.put("op", String.valueOf(params.getOp()));
        HttpManager.getInstance().post(ApiConfig.sdkId + ApiConfig.gameDataPath, form, new StringCallback() {
            @Override
            public void onSuccess(String result, Call call, Response response) {
                String failure = failureOf(result);
                if (failure == null) {
                    callBack.reFreshOk();
                } else {
                    callBack.reFreshFailure(failure);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                callBack.reFreshFailure(String.valueOf(e.getMessage()));
            }
        });
    }

    /**
     * Only records and logs the event; getLastStat returns whichever of pause or resume came last.
     */
    public void onStatPause(Activity activity) {
        lastStat = "pause " + activity.getClass().getSimpleName();
        SdkLogger.log(lastStat);
    }

    public void onStatResume(Activity activity) {
        lastStat = "resume " + activity.getClass().getSimpleName();
        SdkLogger.log(lastStat);
    }

    public String getLastStat() {
        return lastStat;
    }

    /**
     * The query every page gets: the game id and the orientation (0 landscape, 1 portrait, as
     * LoginWebActivity rewrites it on rotation); the current one when none is given.
     */
    private static Map<String, String> pageQuery(Activity activity, Integer orientation) {
        // With no orientation given, landscape maps to 0 and any other configuration, portrait or
        // undefined, maps to 1.
        if (orientation == null) {
            orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
        }
        Map<String, String> query = new LinkedHashMap<>();
        // Reads the stored settings; login, pay and exit call this only after their isInit check.
        query.put("gameid", SDKModel.getInstance().getSDKInfo().getGameId());
        query.put("orientation", String.valueOf(orientation));
        return query;
    }

    /**
     * Null values are skipped so they don't appear as "null", and appendQueryParameter encodes
     * each key and value.
     */
    private static String pageUrl(String url, Map<String, String> query) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    private static Map<String, String> roleForm(GameDataParams params) {
        Map<String, String> form = new LinkedHashMap<>();
        // Guarded because gameRole and reFreshGameData don't check isInit, so the settings may be
        // absent here.
        if (SDKModel.getInstance().getSDKInfo() != null) {
            form.put("gameid", SDKModel.getInstance().getSDKInfo().getGameId());
        }
        form.put("username", params.getUsername());
        form.put("token", params.getToken());
        // A null serverid stays null in the form instead of becoming "null".
        form.put("serverid", params.getServerid() == null ? null : String.valueOf(params.getServerid()));
        form.put("servername", params.getServername());
        form.put("role_id", params.getRole_id());
        form.put("role_name", params.getRole_name());
        return form;
    }

    /**
     * Null when the server's answer is code 0, else its msg (or the answer itself when it isn't
     * JSON).
     */
    private static String failureOf(String result) {
        try {
            JSONObject answer = new JSONObject(result);
            // A missing code counts as -1 and is a failure, e.g. {"code":0} gives null and
            // {"code":3,"msg":"x"} gives "x".
            return answer.optInt("code", -1) == 0 ? null : answer.optString("msg");
        } catch (JSONException e) {
            // A non-JSON body becomes the failure text itself.
            return result;
        }
    }
}
