/*
 * Builds signed POST requests to the SDK gateway for login authentication, order placement and
 * role reporting, and routes each asynchronous reply back to DralelinSdk callbacks. Every request
 * carries appid, channel-id and channel-name headers plus a signature header. The signature is
 * made by sorting the parameters by key, joining them as k=v pairs with '&', appending the app
 * key, and lowercasing the MD5 of that string. The three request methods return at once, and
 * results arrive later through the IHttpClientListener handed to HttpClient. Login replies go
 * through setLoginResult, which stores the result in DralelinSdk before notifying anyone; order
 * replies fill in AimiPayParams and then pass them to an AimiIPay.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.http.HttpClient;
import com.dralelin.sdk.http.IHttpClientListener;
import com.dralelin.sdk.utils.AimiLogToFileUtil;
import com.dralelin.sdk.utils.AimiMD5Util;
import com.dralelin.sdk.utils.AimiStringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AimiProxy {
    private static final String TAG = "MTZXSDK";
    /**
     * Shared instance; it stays null until getInstance is first called.
     */
    private static AimiProxy mComponent = null;

    /**
     * Returns the shared instance, creating it on first use and returning the same object
     * afterwards.
     */
    public static AimiProxy getInstance() {
        if (mComponent == null) {
            mComponent = new AimiProxy();
        }

        return mComponent;
    }

    /**
     * Sends the caller's login parameters to gateUrl/Mtapp/login and returns null immediately,
     * with the outcome delivered by the listener. type selects the callback path: "login" reports
     * through onResult and, on success, the full login chain, while "switch_login" reports through
     * onSwitchAccountResult. Any other type gets neither a success nor a failure callback.
     */
    protected String auth(Map<String, String> param, Activity activity, String type) {
        String gateUrl = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl + "/Mtapp/login";
        Map<String, String> header = new HashMap<String, String>();
        header.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);
        header.put("channel-id", DralelinSdk.getInstance().getCurrChannel());
        header.put("channel-name", DralelinSdk.getInstance().getCurrChannelName());
        // Signature: MD5 of the key-sorted "k=v&..." parameter string followed by the app key
        Map<String, String> treeMap = new TreeMap<>(param);
        // param must hold at least one entry: with none, the builder stays empty and the substring
        // below is called with end index -1, which throws.
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = treeMap.keySet().iterator();

        // TreeMap iterates keys in natural String order, so {uid=7, appid=3} becomes
        // "appid=3&uid=7&"; a null value is appended as the text "null".
        while(iterator.hasNext()) {
            String key = iterator.next();
            sb.append(key).append("=").append(treeMap.get(key)).append("&");
        }

        // Dropping the last character removes the trailing '&'; the app key is then appended with
        // no separator, giving "appid=3&uid=7" + appkey.
        String sign = sb.toString().substring(0, sb.toString().length() - 1) + DralelinSdk.getInstance().getSDKVersionInfo().appkey;
        header.put("signature", AimiMD5Util.getMD5String(sign).toLowerCase());
        HttpClient.getInstance().post(gateUrl, param, header, new IHttpClientListener() {
            public void onSuccess(String result) {
                AimiLogToFileUtil.writeLog(TAG, "auth 登录获取成功！");

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only code 0 counts as success; any other code takes the failure branch,
                    // which quotes the server's msg text for a login.
                    if (jsonObject.getInt("code") == 0) {
                        AimiLogToFileUtil.writeLog(TAG, "auth 登录结果成功！");
                        // A url key takes precedence over data: the login result then carries only
                        // the url, with every other field empty.
                        if (jsonObject.has("url")) {
                            setLoginResult(type, "", "", "", "", "", "", jsonObject.getString("url"));
                        } else {
                            // Each getString throws if its key is missing, which lands in the
                            // catch below and is reported as a failure rather than a partial
                            // login.
                            JSONObject data = jsonObject.getJSONObject("data");
                            String appid = data.getString("appid");
                            String uid = data.getString("uid");
                            String username = data.getString("username");
                            String token = data.getString("token");
                            String channelID = data.getString("channel_id");
                            String channelName = data.getString("channel_name");
                            setLoginResult(type, appid, uid, username, channelID, channelName, token, "");
                        }

                    } else {
                        // The return only ends this callback early; the switch_login check below
                        // could not match a login type anyway.
                        if (type.equals("login")) {
                            DralelinSdk.getInstance().onResult(5, "登录失败 error=" + jsonObject.getString("msg"));
                            return;
                        }

                        if (type.equals("switch_login")) {
                            DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号重新登录失败");
                        }

                    }
                } catch (Exception e) {
                    // Exceptions thrown inside setLoginResult and the callbacks it triggers are
                    // caught here too, not only JSON errors, and are reported with code 5 or 29
                    // depending on type.
                    if (type.equals("login")) {
                        DralelinSdk.getInstance().onResult(5, "登录失败 出错啦 请联系管理员 -1");
                    } else if (type.equals("switch_login")) {
                        DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号重新登录出错");
                    }

                    Log.e(TAG, "登录报错", e);
                    AimiLogToFileUtil.writeLog(TAG, "auth 登录报错！" + e.toString());
                }
            }

            // Called when the HTTP request itself fails; it uses the same codes as the parse-error
            // path but a distinct message, so the two cases can be told apart in logs.
            public void onFail() {
                Log.e(TAG, "auth onFail");
                if (type.equals("login")) {
                    DralelinSdk.getInstance().onResult(5, "登录请求失败 " + " 请联系管理员 -2");
                } else if (type.equals("switch_login")) {
                    DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号重新登录请求失败");
                }

                AimiLogToFileUtil.writeLog(TAG, "auth 接口请求失败 -2！");
            }
        });
        // Always null; callers must rely on the callbacks, not on the return value.
        return null;
    }

    /**
     * Builds an AimiLoginResult and stores it through DralelinSdk.setLoginResult before any
     * notification. For login the order is: store, onResult(4), onLoginResult, then
     * AimiSdkAccount. A switch only stores the result and calls onSwitchAccountResult(27), so
     * AimiSdkAccount is not updated on that path.
     */
    private void setLoginResult(String type, String appid, String uid, String username, String channelid, String channelName, String token, String url) {
        if (type.equals("login")) {
            AimiLoginResult loginResult = new AimiLoginResult(appid, uid, username, channelid, channelName, token, url);
            DralelinSdk.getInstance().setLoginResult(loginResult);
            DralelinSdk.getInstance().onResult(4, "登录成功");
            DralelinSdk.getInstance().onLoginResult(loginResult);
            AimiSdkAccount.getInstance().setLoginResult(loginResult);
        } else if (type.equals("switch_login")) {
            AimiLoginResult loginResult = new AimiLoginResult(appid, uid, username, channelid, channelName, token, url);
            DralelinSdk.getInstance().setLoginResult(loginResult);
            DralelinSdk.getInstance().onSwitchAccountResult(27, loginResult, "切换账号重新登录成功");
        }
    }

    /**
     * Requests a server-side order from chargeUrl/Mtapp/placeOrderV1 and, on success, hands the
     * completed payParams to pay. Requires a stored login result, because username and channel are
     * read from it without a null check. Returns null, and the order outcome arrives through the
     * listener.
     */
    protected String getOrderAndPay(AimiRoleData roleData, Activity activity, final AimiPayParams payParams, String chargeUrl, final AimiIPay pay) {
        String gateUrl = chargeUrl + "/Mtapp/placeOrderV1";

        final Map<String, String> header = new HashMap<>();
        header.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);
        header.put("channel-id", DralelinSdk.getInstance().getCurrChannel());
        header.put("channel-name", DralelinSdk.getInstance().getCurrChannelName());
        final Map<String, String> param = new HashMap<>();
        param.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);
        param.put("username", DralelinSdk.getInstance().getLoginResult().getUsername());
        param.put("channel", DralelinSdk.getInstance().getLoginResult().getChannelid());
        param.put("amount", payParams.getAmount());
        param.put("roleid", payParams.getRoleid());
        param.put("rolename", payParams.getRolename());
        param.put("serverid", payParams.getServerid());
        param.put("servername", payParams.getServername());
        param.put("productid", payParams.getProductid());
        param.put("productname", payParams.getProductname());
        param.put("remarks", payParams.getRemarks());
        param.put("paytoken", payParams.getPaytoken());
        param.put("role_create_time", payParams.getRoleCreateTime());
        // Same signing scheme as auth: with amount=6 and appid=3, the signed string begins
        // "amount=6&appid=3&" and ends with the app key. The map always has 13 entries here, so
        // the trim below cannot hit an empty string.
        Map<String, String> treeMap = new TreeMap<>(param);
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = treeMap.keySet().iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();
            sb.append(key).append("=").append(treeMap.get(key)).append("&");
        }

        String sign = sb.toString().substring(0, sb.toString().length() - 1) + DralelinSdk.getInstance().getSDKVersionInfo().appkey;
        header.put("signature", AimiMD5Util.getMD5String(sign).toLowerCase());
        HttpClient.getInstance().post(gateUrl, param, header, new IHttpClientListener() {
            public void onSuccess(String result) {
                Log.e(TAG, "getOrderAndPay1:" + result);
                Log.e(TAG, "下单获取结果成功");
                AimiLogToFileUtil.writeLog(TAG, "getOrderAndPay 下单获取结果成功！");

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // On code 0, the server's timestamp, orderid and sign are written into the
                    // caller's payParams object, so that object is changed before pay sees it.
                    if (jsonObject.getInt("code") == 0) {
                        Log.e(TAG, "下单获取成功");
                        AimiLogToFileUtil.writeLog(TAG, "getOrderAndPay 下单获取成功！");
                        JSONObject data = jsonObject.getJSONObject("data");
                        payParams.setTimestamp(data.getString("timestamp"));
                        payParams.setOrderid(data.getString("orderid"));
                        payParams.setSign(data.getString("sign"));
                        // pay.pay is posted through DralelinSdk.runMainThread instead of being
                        // called directly inside the HTTP callback.
                        DralelinSdk.getInstance().runMainThread(new Runnable() {
                            public void run() {
                                pay.pay(payParams);
                            }
                        });
                    } else {
                        // Every failure path reports pay result code 11; only the message differs
                        // between a non-zero code, a parse error and a failed request.
                        DralelinSdk.getInstance().onPayResult(new AimiPayResult(11, "下单获取失败"));
                    }
                } catch (Exception e) {
                    // A missing data object or a missing timestamp, orderid or sign key throws
                    // before runMainThread, so pay is never started with a partly filled
                    // payParams.
                    DralelinSdk.getInstance().onPayResult(new AimiPayResult(11, "下单获取出错 请联系管理员"));
                    Log.e(TAG, "下单获取解析出错", e);
                    AimiLogToFileUtil.writeLog(TAG, "下单获取解析出错！" + e.toString());
                    e.printStackTrace();
                }

            }

            public void onFail() {
                Log.e(TAG, "auth onFail");
                // A failed request means no order exists, so pay is never called on this path.
                DralelinSdk.getInstance().onPayResult(new AimiPayResult(11, "下单请求出错啦 请联系管理员"));
            }
        });
        return null;
    }

    /**
     * Reports role data to chargeUrl/Mtapp/reportRole. Returns "" when a precondition fails and
     * nothing is sent, and null once the request is posted. The server reply is only logged, and
     * no callback is made.
     */
    protected String submitRole(AimiRoleData roleData, Activity activity, String chargeUrl) {
        String gateUrl = chargeUrl + "/Mtapp/reportRole";

        // Guards are checked in order: a stored login result with a non-empty uid, then a
        // non-empty current channel, then a non-empty current channel name. The first guard that
        // fails is logged and ends the call.
        if (DralelinSdk.getInstance().getLoginResult() != null && !AimiStringUtils.isEmpty(DralelinSdk.getInstance().getLoginResult().getUid())) {
            if (AimiStringUtils.isEmpty(DralelinSdk.getInstance().getCurrChannel())) {
                Log.e(TAG, "角色上报失败,channelID为空");
                AimiLogToFileUtil.writeLog(TAG, "角色上报失败,channelID为空");
                return "";
            } else if (AimiStringUtils.isEmpty(DralelinSdk.getInstance().getCurrChannelName())) {
                Log.e(TAG, "角色上报失败,channelName为空");
                AimiLogToFileUtil.writeLog(TAG, "角色上报失败,channelName为空");
                return "";
            } else {
                final Map<String, String> header = new HashMap<>();
                header.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);
                header.put("channel-id", DralelinSdk.getInstance().getCurrChannel());
                header.put("channel-name", DralelinSdk.getInstance().getCurrChannelName());
                // The headers use the current channel from DralelinSdk, while the channel and
                // channel_name parameters come from the stored login result; the two are read from
                // different sources and not checked to match.
                Map<String, String> param = new HashMap<>();
                param.put("app_id", DralelinSdk.getInstance().getSDKVersionInfo().appid);
                param.put("type", roleData.getRoleType());
                param.put("uid", DralelinSdk.getInstance().getLoginResult().getUid());
                param.put("username", DralelinSdk.getInstance().getLoginResult().getUsername());
                param.put("channel", DralelinSdk.getInstance().getLoginResult().getChannelid());
                param.put("channel_name", DralelinSdk.getInstance().getLoginResult().getChannelName());
                param.put("role_create_time", roleData.getRoleCreateTime());
                param.put("role_id", roleData.getRoleId());
                param.put("role_name", roleData.getRoleName());
                param.put("server_id", roleData.getServerId());
                param.put("server_name", roleData.getServerName());
                param.put("level", roleData.getLevel());
                param.put("zs", roleData.getZs());
                param.put("vip", roleData.getVip());
                param.put("power", roleData.getPower());
                param.put("job", roleData.getJob());
                param.put("sex", roleData.getSex());
                param.put("balance", roleData.getBalance());
                param.put("party_name", roleData.getPartyName());
                // Same signing scheme as the other requests over 19 keys sorted from app_id and
                // balance through to zs. The unkeyed string is logged before the app key is
                // appended, so the key itself does not appear in that log line.
                Map<String, String> treeMap = new TreeMap<>(param);
                StringBuilder sb = new StringBuilder();
                Iterator<String> iterator = treeMap.keySet().iterator();

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    sb.append(key).append("=").append(treeMap.get(key)).append("&");
                }

                String sign = sb.toString().substring(0, sb.toString().length() - 1);
                String appkey = DralelinSdk.getInstance().getSDKVersionInfo().appkey;
                Log.e(TAG, "submitRole sign：" + sign);
                header.put("signature", AimiMD5Util.getMD5String(sign + appkey).toLowerCase());
                HttpClient.getInstance().post(gateUrl, param, header, new IHttpClientListener() {
                    public void onSuccess(String result) {
                        Log.e(TAG, "submitRole:" + result);

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // The response code only changes what is logged; callers learn nothing
                            // of the outcome.
                            if (jsonObject.getInt("code") == 0) {
                                Log.e(TAG, "角色上报成功");
                                AimiLogToFileUtil.writeLog(TAG, "角色上报成功！");
                            } else {
                                Log.e(TAG, "角色上报失败");
                                AimiLogToFileUtil.writeLog(TAG, "角色上报失败！");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "角色上报解析报错", e);
                            AimiLogToFileUtil.writeLog(TAG, "角色上报解析报错！" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    public void onFail() {
                        Log.e(TAG, "submitRole onFail");
                        AimiLogToFileUtil.writeLog(TAG, "角色上报请求失败！");
                    }
                });
                // null marks a request that was sent, as distinct from "" for a guard failure.
                return null;
            }
        } else {
            Log.e(TAG, "角色上报失败 ,uid为空");
            AimiLogToFileUtil.writeLog(TAG, "角色上报失败,uid为空");
            return "";
        }
    }
}
