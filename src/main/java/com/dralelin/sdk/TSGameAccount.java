/*
 * Account module for the TSGame channel. Construction registers a TSGameActivityListener as the
 * facade's activity listener, replacing any earlier one, and then initializes TSGameSDKAdapter
 * with the facade's config. Login, logout, exit, switch and role-data submission forward to the
 * adapter, while the pause, login-result, bind, float-window and protocol calls do nothing.
 */
package com.dralelin.sdk;

import android.app.Activity;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.utils.AimiArrays;

public class TSGameAccount implements AimiIAccount{

    /**
     * isFuncitonSupport checks names against this list. "accountSwitch" is absent: switching goes
     * through the channel's relogin callback instead.
     */
    private String[] supportedMethods= new String[]{"login","exit","logout","submitData"};

    private Activity mActivity;

    /**
     * The listener is registered before initSDK, so lifecycle events from the facade reach the
     * channel listener from construction on.
     */
    public TSGameAccount(Activity mActivity){

        this.mActivity=mActivity;
        TSGameActivityListener listener=new TSGameActivityListener();
        DralelinSdk.getInstance().setActivityListener(listener);

        initSDK();
    }

    private void initSDK(){
        // Reads the config from the facade, which is null if DralelinSdk.init stopped early.
        TSGameSDKAdapter.getInstance().initSDK(mActivity, DralelinSdk.getInstance().getConfigData());
    }

    @Override
    public void login() {
        // Config is re-read on each login, so it reflects whatever the facade holds at call time.
        TSGameSDKAdapter.getInstance().login(mActivity, DralelinSdk.getInstance().getConfigData());
    }

    @Override
    public void pause(Activity activity) {

    }

    @Override
    public void setLoginResult(AimiLoginResult loginResult) {

    }

    @Override
    public void logout(Activity activity) {
        TSGameSDKAdapter.getInstance().logout(activity);
    }

    @Override
    public void exit(Activity activity) {
        TSGameSDKAdapter.getInstance().exit(activity);
    }

    @Override
    public void accountSwitch(Activity activity) {
        TSGameSDKAdapter.getInstance().switchAccount(activity);
    }

    @Override
    public void submitData(AimiRoleData data,Activity activity) {
        TSGameSDKAdapter.getInstance().submitData(data, activity);
    }

    @Override
    public boolean isFuncitonSupport(String methodName) {
        return AimiArrays.contain(supportedMethods,methodName);
    }

    @Override
    public void showBindAccount(Activity activity) {

    }

    @Override
    public void showFloatWindow(Activity activity) {

    }

    @Override
    public void hideFloatWindow(Activity activity) {

    }

    @Override
    public void destoryFloatWindow(Activity activity) {

    }

    @Override
    public void onProtocol(Activity activity) {

    }
}
