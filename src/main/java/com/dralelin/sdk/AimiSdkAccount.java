/*
 * Wraps the login plugin made by AimiReflectFactory in a lazily created singleton and forwards
 * account actions to it. init must run after the factory's map is filled, otherwise iAccount stays
 * null and each forwarding method returns early. Most actions are posted through
 * DralelinSdk.runMainThread and check isFunctionSupport inside the posted task; logout and
 * isFunctionSupport run on the caller's thread. submitData also keeps the latest role, which
 * AimiSdkPay uses for orders, and may report it to the gate server through AimiProxy.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.utils.AimiArrays;
import com.dralelin.sdk.utils.AimiStringUtils;

import java.util.Map;

public class AimiSdkAccount {

    private static AimiSdkAccount account;
    private AimiIAccount iAccount;
    private AimiRoleData roleData;
    /**
     * When true, the default, submitData also sends role data through AimiProxy; setNeedSubmitRole
     * switches that off.
     */
    private Boolean needSubmitRole = true;

    public static AimiSdkAccount getInstance() {
        if (account ==null) {
            account = new AimiSdkAccount();
        }
        return account;
    }

    public void init(){
        // A null result casts without error and leaves iAccount null; a configured class that does
        // not implement AimiIAccount throws ClassCastException here.
        iAccount = (AimiIAccount) AimiReflectFactory.getInstance().initComponent(DralelinSdk.TYPE_LOGIN);
        Log.e("MTZXSDK","iAccount 初始化成功！");
    }

    public void login(final Activity activity){
        Log.e("MTZXSDK","iAccount 点击login");
        if (iAccount==null) {
            return;
        }
        // The activity argument is not passed on; the plugin's login takes none.
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                Log.e("MTZXSDK","iAccount 调用点击login");
                iAccount.login();
            }
        });
    }


    public boolean isFunctionSupport(String funcitonName) {
        // Also called inside posted tasks, so there the support check happens when the task runs,
        // not when it is posted.
        if (iAccount==null) return false;

        return iAccount.isFuncitonSupport(funcitonName);
    }

    /**
     * Unlike most forwarders, no isFunctionSupport check is made, so the plugin receives every
     * login result.
     */
    public void setLoginResult(AimiLoginResult loginResult) {
        if (iAccount != null) {
            DralelinSdk.getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    iAccount.setLoginResult(loginResult);
                }
            });
        }
    }


    public void showFloatWindow(final Activity activity) {
        if (iAccount==null) {
            return;
        }

        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("showFloatWindow")) {
                    iAccount.showFloatWindow(activity);
                }
            }
        });

    }

    public void hideFloatWindow(final Activity activity) {
        if (iAccount==null) {
            return;
        }

        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("hideFloatWindow")) {
                    iAccount.hideFloatWindow(activity);
                }
            }
        });

    }

    public void destoryFloatWindow(final Activity activity) {
        if (iAccount==null) {
            return;
        }

        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("destoryFloatWindow")) {
                    iAccount.destoryFloatWindow(activity);
                }
            }
        });

    }

    public void logout(final Activity activity) {
        // Runs synchronously on the caller's thread, unlike the other actions, which are posted to
        // the main thread.
        if (iAccount !=null && isFunctionSupport("logout")) {
            iAccount.logout(activity);
        }

    }

    public void accountSwitch(final Activity activity) {
        if (iAccount==null) {
            return;
        }

        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("accountSwitch")) {
                    iAccount.accountSwitch(activity);
                }
            }
        });

    }

    public void exit(final Activity activity) {
        if (iAccount==null) {
            return;
        }

        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("exit")) {
                    iAccount.exit(activity);
                }
            }
        });

    }

    public void pause(final Activity activity) {
        if (iAccount==null) {
            return;
        }

        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("pause")) {
                    iAccount.pause(activity);
                }
            }
        });

    }

    public void submitData(final AimiRoleData data, final Activity activity){
        if (iAccount==null) {
            return;
        }
        // Stored before posting and whether or not the plugin supports submitData, so getRoleData
        // returns this role at once.
        roleData = data;
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("submitData")) {
                    iAccount.submitData(data, activity);
                }

                // Read when the task runs, so a setNeedSubmitRole call made between posting and
                // running still takes effect.
                if (needSubmitRole) {
                    String gateUrl = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl;
                    if (!AimiStringUtils.isEmpty(gateUrl)) {
                        // Only role types "1", "2" and "3" are reported; e.g. "4" is skipped with
                        // no log, while an empty gateUrl is logged.
                        if (AimiArrays.contain(new String[]{"1", "2", "3"}, data.getRoleType())) {
                            AimiProxy.getInstance().submitRole(data, activity, gateUrl);
                        }
                    }else {
                        Log.e("MTZXSDK","submitData gateUrl is null");
                    }
                }
            }
        });

    }

    public void showBindAccount(final Activity activity) {
        if (iAccount==null) {
            return;
        }

        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFunctionSupport("showBindAccount")) {
                    iAccount.showBindAccount(activity);
                }
            }
        });

    }

    /**
     * 协议
     */
    public void onProtocol(final Activity activity) {
        if (iAccount==null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            @Override
            public void run() {
                // No isFunctionSupport check, so onProtocol always reaches the plugin.
                iAccount.onProtocol(activity);
            }
        });

    }

    public AimiRoleData getRoleData(){
        return roleData;
    }

    /**
     * Needs no plugin: it delegates straight to AimiProxy, even when iAccount is null.
     */
    public String getSDKLoginApi(Map<String, String> map, Activity activity, String type) {
        return AimiProxy.getInstance().auth(map, activity, type);
    }

    public void setNeedSubmitRole(Boolean need) {
        needSubmitRole = need;
    }

}
