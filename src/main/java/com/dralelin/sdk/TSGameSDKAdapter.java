/*
 * Bridges the Dralelin SDK layer to TsGameSDKApi through one shared instance. initSDK stores the
 * activity and runs initApp. initApp reads appid, appkey and orientation from DralelinSdk config
 * and shows the instruction dialog; once that is accepted, it initializes the channel SDK and
 * registers the relogin callback. login keeps the channel username and sign in fields, and
 * submitData and toSdkPay send them with each role report and payment, so those calls depend on an
 * earlier successful login. Init, login, logout, relogin and payment outcomes go to DralelinSdk as
 * numeric codes, while role reports are only logged.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.utils.AimiSDKConfigData;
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
import com.quavizo.sdk.platform.TsGameSDKApi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter between the Dralelin layer and TsGameSDKApi; results go back through
 * DralelinSdk.onResult codes (1 init ok, 2 init failed, 5 login failed, 8/9 logout, 28 relogin).
 */
public class TSGameSDKAdapter {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TSGameSDKAdapter instance;
    /**
     * A successful login sets this pair, and strToken holds the login sign rather than the token
     * argument. Both stay null until then and are sent by submitData and toSdkPay.
     */
    private String strUsername;
    private String strToken;
    private String appid;
    private String appkey;
    /**
     * Activity from initSDK. login passes this one, not its own activity argument, to the account
     * login, so initSDK must run first.
     */
    private Activity context;
    /**
     * Read in initApp and passed to the channel exit dialog, so exit relies on initApp having run.
     */
    private Integer orientation;

    public static TSGameSDKAdapter getInstance() {
        if (null == instance) {
            instance = new TSGameSDKAdapter();
        }
        return instance;
    }

    /**
     * The config parameter is unused; initApp reads appid, appkey and orientation from
     * DralelinSdk's own config data instead.
     */
    protected void initSDK(Activity activity, AimiSDKConfigData aimiSDKConfigData) {
        this.context = activity;
        initApp(activity);
    }

    private void initApp(final Activity activity) {
        try {
            appid = DralelinSdk.getInstance().getConfigData().getString("appid");
            appkey = DralelinSdk.getInstance().getConfigData().getString("appkey");
            // A missing or non-numeric key throws here; the catch below reports init failure (2).
            orientation = DralelinSdk.getInstance().getConfigData().getInt("orientation");
            // The channel init runs only after the instruction dialog succeeds, and a failure at
            // either step reports code 2.
            TsGameSDKApi.getInstance().showInstructionDialog(activity, appid, appkey, new InstructionCallBack() {
                @Override
                public void onInstructionSuccess() {
                    TsGameSDKApi.getInstance().init(activity, appid, appkey, new InitCallBack() {
                        @Override
                        public void onInitSuccess() {
                            Log.e("MTZXSDK", "init Success");
                            DralelinSdk.getInstance().onResult(1, "初始化成功");
                            // Registered only after a successful init, so no relogin event can be
                            // reported before that point.
                            TsGameSDKApi.getInstance().registerReLoginCallBack(reLoginCallBack);
                        }

                        @Override
                        public void onInitWarning(String msg) {
                            Log.e("MTZXSDK", "onInitWarning = " + msg);
                            DralelinSdk.getInstance().onResult(2, "初始化失败");
                        }

                        @Override
                        public void onInitFailure(String msg) {
                            Log.e("MTZXSDK", "onInitFailure message:" + msg);
                            DralelinSdk.getInstance().onResult(2, "初始化失败");
                        }
                    });
                }

                @Override
                public void onInstructionFailure(String msg) {
                    Log.e("MTZXSDK", "onInstructionFailure message:" + msg);
                    DralelinSdk.getInstance().onResult(2, "初始化失败");
                }

                @Override
                public void onInstructionCancel() {
                    // Cancelling the instruction dialog ends the whole process without sending any
                    // result code.
                    System.exit(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            DralelinSdk.getInstance().onResult(2, "初始化失败");
        }
    }

    /**
     * Success goes on to the Dralelin account login with username and sign; cancel reports nothing
     * to the caller.
     */
    protected void login(Activity activity, AimiSDKConfigData configData) {
        TsGameSDKApi.getInstance().login(activity, new LoginCallBack() {
            @Override
            public void onLoginSuccess(String username, String sign, int age, String phone, String token) {
                // The sign, not the token argument, is stored and then sent as the "token" entry
                // of the account login request.
                strUsername = username;
                strToken = sign;
                getLoginApi(username, sign, context, "login");
            }

            @Override
            public void onLoginFailure(String msg) {
                Log.e("MTZXSDK", "onLoginFailure message:" + msg);
                DralelinSdk.getInstance().onResult(5, "登录失败");
            }

            @Override
            public void onLoginCancel() {
            }
        });
    }


    /**
     * Logs the channel's user out: success (8), or failure (9) when no one was logged in.
     */
    protected void logout(Activity activity) {
        if (TsGameSDKApi.getInstance().logout(activity)) {
            DralelinSdk.getInstance().onResult(8, "登出成功");
        } else {
            DralelinSdk.getInstance().onResult(9, "登出失败");
        }
    }

    protected void exit(final Activity activity) {
        // Only onExit acts: it finishes the activity and then kills the process. onCancel and
        // onContinueGame do nothing here.
        TsGameSDKApi.getInstance().exit(activity, orientation, new ExitCallBack() {
            @Override
            public void onExit() {
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onContinueGame() {
            }
        }, null);
    }

    protected void switchAccount(Activity activity) {
    }

    /**
     * The channel SDK calls this when the user must log in again. It reports code 28 with no login
     * data, and its message tells the game to call login.
     */
    ReLoginCallBack reLoginCallBack = new ReLoginCallBack() {
        @Override
        public void onReLogin() {
            Log.e("MTZXSDK", "RELOGIN");
            DralelinSdk.getInstance().onSwitchAccountResult(28, null, "切换账号程序需要调用login");
        }
    };


    /**
     * Packs the channel username and sign (received here as token) into a two-entry map for
     * AimiSdkAccount. The only shown caller passes the type "login".
     */
    private void getLoginApi(String username, String token, Activity context, String type) {
        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("token", token);
        AimiSdkAccount.getInstance().getSDKLoginApi(map, context, type);
    }

    protected void submitData(final AimiRoleData aimiRoleData, final Activity activity) {
        // Only role types "1", "2" and "3" are reported. Any other type returns without calling
        // the channel SDK.
        if (!aimiRoleData.getRoleType().equals("1") && !aimiRoleData.getRoleType().equals("2") && !aimiRoleData.getRoleType().equals("3")) {
            return;
        }
        GameDataParams gameDataParams = new GameDataParams();
        // Type 1 reports role entry through gameRole with no level. Types 2 and 3 go through
        // reFreshGameData with the level, op 1 for type 2 and op 2 for type 3. Both paths only log
        // the channel result.
        if (aimiRoleData.getRoleType().equals("1")) {
            gameDataParams.setUsername(strUsername);
            gameDataParams.setToken(strToken);
            // serverId must be a decimal integer string, e.g. "12" becomes 12. Anything else
            // throws NumberFormatException out of submitData.
            gameDataParams.setServerid(Integer.valueOf(aimiRoleData.getServerId()));
            gameDataParams.setServername(aimiRoleData.getServerName());
            gameDataParams.setRole_id(aimiRoleData.getRoleId());
            gameDataParams.setRole_name(aimiRoleData.getRoleName());
            TsGameSDKApi.getInstance().gameRole(activity, gameDataParams, new GameRoleCallBack() {
                @Override
                public void reFreshOk() {
                    Log.e("MTZXSDK", "gameRole Ok !");
                }

                @Override
                public void reFreshFailure(String msg) {
                    Log.e("MTZXSDK", "gameRole failure : " + msg);
                }
            });
        } else {
            gameDataParams.setUsername(strUsername);
            gameDataParams.setToken(strToken);
            gameDataParams.setServerid(Integer.valueOf(aimiRoleData.getServerId()));
            gameDataParams.setServername(aimiRoleData.getServerName());
            gameDataParams.setRole_id(aimiRoleData.getRoleId());
            gameDataParams.setRole_name(aimiRoleData.getRoleName());
            // Level is parsed the same way as serverId, e.g. "35" becomes 35, and only types 2 and
            // 3 send it.
            gameDataParams.setGame_level(Integer.valueOf(aimiRoleData.getLevel()));//角色等级
            if (aimiRoleData.getRoleType().equals("2")) {
                gameDataParams.setOp(1);
            } else if (aimiRoleData.getRoleType().equals("3")) {
                gameDataParams.setOp(2);
            }
            TsGameSDKApi.getInstance().reFreshGameData(activity, gameDataParams, new GameDataReFreshCallBack() {
                @Override
                public void reFreshOk() {
                    Log.e("MTZXSDK", "reFreshGameData Ok !");
                }

                @Override
                public void reFreshFailure(String msg) {
                    Log.e("MTZXSDK", "reFreshGameData failure : " + msg);
                }
            });
        }
    }

    /**
     * Fills TsGameSDKApi PayParams from the Dralelin order and returns result codes 10 success, 11
     * failure, 20 cancel.
     */
    protected void toSdkPay(final AimiPayParams aimiPayParams, final Activity activity) {
        PayParams params = new PayParams();
        params.extendsinfo = aimiPayParams.getRemarks();
        // Username and token come from the last successful login and are null before one.
        params.username = strUsername;
        params.token = strToken;
        try {
            // A non-numeric server id is rethrown as a RuntimeException, so no payment is started.
            params.serverid = Integer.valueOf(aimiPayParams.getServerid());
        } catch (Exception e) {
            params.serverid = 1;
            throw new RuntimeException(e);
        }
        try {
            // The amount is rounded half up to two decimals before the float conversion, e.g.
            // "6.005" becomes 6.01 and "6" becomes 6.00. A non-numeric string is only printed, so
            // this method leaves amount unset and the payment is still sent.
            BigDecimal bigDecimal = new BigDecimal(aimiPayParams.getAmount());
            // 将BigDecimal设置为保留两位小数
            BigDecimal roundedNumber = bigDecimal.setScale(2, RoundingMode.HALF_UP);
            params.amount = roundedNumber.floatValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        params.role_id = aimiPayParams.getRoleid();
        params.role_name = aimiPayParams.getRolename();
        params.product_name = aimiPayParams.getProductname();
        params.servername = aimiPayParams.getServername();
        // The Dralelin order id becomes the channel out_trade_no and is echoed back as the
        // external trade number on success.
        params.out_trade_no = aimiPayParams.getOrderid();
        params.sign = aimiPayParams.getSign();
        TsGameSDKApi.getInstance().pay(activity, params, new PayCallBack() {
            @Override
            public void onPaySuccess(String msg) {
                AimiPayResult payResult = new AimiPayResult(10, "支付成功");//支付成功
                payResult.setExternalTradeNo(aimiPayParams.getOrderid());//您平台的订单号
                DralelinSdk.getInstance().onPayResult(payResult);
            }

            @Override
            public void onPayFailure(String msg) {
                Log.e("MTZXSDK", "onPayFailure failure : " + msg);
                // Failure and cancel results carry no order id, only the code and message.
                AimiPayResult payResult = new AimiPayResult(11, "支付失败");//支付失败
                DralelinSdk.getInstance().onPayResult(payResult);
            }

            @Override
            public void onPayCancel() {
                AimiPayResult payResult = new AimiPayResult(20, "支付取消");//支付取消
                DralelinSdk.getInstance().onPayResult(payResult);
            }
        });
    }
}
