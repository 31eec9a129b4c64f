/*
 * Contract for an account backend covering login, account switch, logout, protocol and bind
 * screens, role data submission, storing the login result, pause, exit and float-window control.
 * Most calls take the current Activity, and isFuncitonSupport checks support by function name.
 */
package com.dralelin.sdk;

import android.app.Activity;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiRoleData;

public interface AimiIAccount {
    boolean isFuncitonSupport(String funcName);

    void login();

    void accountSwitch(Activity activity);

    void logout(Activity activity);

    void onProtocol(Activity activity);

    void showBindAccount(Activity activity);

    void submitData(AimiRoleData roleData, Activity activity);

    void setLoginResult(AimiLoginResult loginResult);

    void pause(Activity activity);

    void exit(Activity activity);

    void showFloatWindow(Activity activity);

    void hideFloatWindow(Activity activity);

    void destoryFloatWindow(Activity activity);
}
