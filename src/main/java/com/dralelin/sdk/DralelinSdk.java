/*
 * Central singleton facade for the SDK. The host's Application forwards attach, create,
 * configuration and terminate calls here, and its activity forwards lifecycle events; both are
 * passed on to listeners registered with this class. onAppAttachBaseContext runs first: it
 * installs MultiDex, initializes the reflection factory, HTTP client, file logging and utilities,
 * and obtains the application listener. init(activity) then loads version and config data and
 * starts the channel, account and pay modules. Results from those modules come back through
 * onResult, onLoginResult, onPayResult and onSwitchAccountResult, which post to the main thread
 * and notify the result listener and then the debug listener.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.http.HttpClient;
import com.dralelin.sdk.platform.AimiIActivityListener;
import com.dralelin.sdk.platform.AimiIApplicationListener;
import com.dralelin.sdk.platform.AimiSdkResultListener;
import com.dralelin.sdk.utils.AimiLogToFileUtil;
import com.dralelin.sdk.utils.AimiSDKConfigData;
import com.dralelin.sdk.utils.AimiSDKUtils;

public class DralelinSdk {

    /**
     * Component type codes; only TYPE_APPLICATION is used here, passed to initComponent when
     * obtaining the application listener.
     */
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_PAY = 2;
    public static final int TYPE_APPLICATION = 3;

    /**
     * Log tag shared by the channel classes in this package.
     */
    public static final String TAG="MTZXSDK";

    /**
     * Lazily created by getInstance on its first call.
     */
    private static DralelinSdk sdk;

    /**
     * Set by init and used as the target for lifecycle forwarding and for the user-info
     * preferences in setLoginResult.
     */
    private Activity mActivity;

    //调试模式
    private AimiSdkResultListener debugResultListener;

    /**
     * When this is null, the result callbacks below drop the event, and the debug listener is not
     * notified either.
     */
    private AimiSdkResultListener resultListener;
    private AimiIActivityListener activityListener;
    private AimiLoginResult mLoginResult;
    /**
     * Both stay null when init stops at the missing-version check, so getSDKVersionInfo and
     * getConfigData then return null.
     */
    private AimiSDKVersionInfo version;
    private AimiSDKConfigData configData;

    /**
     * Assigned only in onAppAttachBaseContext; init passes it to initChannelData, so that callback
     * must run before init.
     */
    private Application application;

    private AimiIApplicationListener iApplicationListener;

    /**
     * Bound to the main looper at construction, so runMainThread posts through it.
     */
    private Handler handler=new Handler(Looper.getMainLooper());

    public static DralelinSdk getInstance(){
        if(sdk==null)
            sdk=new DralelinSdk();
        return sdk;
    }

    private DralelinSdk() {

    }

    /**
     * Call with the host activity after onAppAttachBaseContext; results, including failure, arrive
     * through listener.
     */
    public void init(final Activity activity, AimiSdkResultListener listener){

        mActivity=activity;

        //设置监听结果
        setSDKListener(listener);

        // The listener is already set here, so the failure below reaches the caller. A null
        // version aborts: onResult gets code 2, and init returns before config, channel, account
        // or pay setup.
        version = AimiReflectFactory.getInstance().getSDKJsonData(mActivity);

        if(version==null){
            Log.e(TAG, "appid domain==============is null 初始化失败!!");
            DralelinSdk.getInstance().onResult(2,"初始化失败");
            return;
        }

        configData = AimiReflectFactory.getInstance().getSDKConfigData();

        // When getSDKConfigXml returns false, the factory is switched to debug mode; otherwise it
        // is initialized with the activity. Either way, channel data, utilities, account and pay
        // are initialized afterwards.
        if(!AimiReflectFactory.getInstance().getSDKConfigXml(mActivity)){
            AimiReflectFactory.getInstance().debug();
        }else{
            AimiReflectFactory.getInstance().init(activity);

        }

        AimiReflectFactory.getInstance().initChannelData(application, configData);

        AimiSDKUtils.init(activity);

        AimiSdkAccount.getInstance().init();
        AimiSdkPay.getInstance().init();


    }



    /**
     * 获取版本信息
     */
    public AimiSDKVersionInfo getSDKVersionInfo(){

        return version;
    }


    public AimiSDKConfigData getConfigData(){

        return configData;
    }

    /**
     * 设置监听器
     */
    public void setSDKListener(AimiSdkResultListener listener){
        resultListener=listener;
    }

    /**
     * 设置调试监听器
     */
    public void setDebugListener(AimiSdkResultListener listener){
        debugResultListener=listener;
    }


    public void setActivityListener(AimiIActivityListener activityListener){
        this.activityListener=activityListener;
    }

    public Activity getContext(){
        return mActivity;
    }


    /**
     * 配置文件中渠道号
     */
    public String getCurrChannel(){
        // Returns "" and logs an error when config is absent or lacks the key, rather than
        // returning null in that case.
        if(configData!=null&&configData.contains("channelid"))
            return configData.getString("channelid");
        else {
            Log.e(TAG,"channelid is null");
            return "";
        }
    }


    public String getCurrChannelName(){
        // Same lookup as getCurrChannel, but for "channelname", and the empty fallback is silent.
        if(configData!=null&&configData.contains("channelname"))
            return configData.getString("channelname");
        else
            return "";
    }


    public AimiLoginResult getLoginResult(){
        return mLoginResult;
    }

    public void setLoginResult(AimiLoginResult result){

        // Keeps the result in memory and persists its uid under "userid" in the private
        // "aimiplayer_userinfo" preferences; commit writes synchronously. Requires init to have
        // set mActivity.
        mLoginResult=result;
        SharedPreferences pf = mActivity.getSharedPreferences("aimiplayer_userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString("userid", mLoginResult.getUid());
        editor.commit();

    }



    /**
     * 成功，失败,切换账号
     * @param code 回调码
     * @param msg  信息
     */
    public void onResult(final int code, final String msg){
        // Logged even when no listener is set. The debug listener runs only inside the posted
        // runnable, after the main listener; for example, the init failure arrives here with code
        // 2.
        Log.i(" Action Result:","code:"+code+";msg:"+msg);
        if(resultListener!=null){
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    resultListener.onResult(code, msg);
                    if(debugResultListener!=null){
                        debugResultListener.onResult(code,msg);
                    }
                }
            });
        }
    }

    /**
     * Same delivery as onResult: main thread, result listener first, then the debug listener, but
     * nothing is logged.
     */
    public void onLoginResult(final AimiLoginResult result){
        if(resultListener!=null){
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    resultListener.onLoginResult(result);
                    if(debugResultListener!=null){
                        debugResultListener.onLoginResult(result);
                    }
                }
            });
        }
    }

    public void onPayResult(final AimiPayResult result){

        if(resultListener!=null){
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    resultListener.onPayResult(result);
                    if(debugResultListener!=null){
                        debugResultListener.onPayResult(result);
                    }
                }
            });
        }
    }

    /**
     * Unlike the other activity-lifecycle forwards, this one is posted to the main thread and
     * passes the stored activity.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        if(activityListener!=null){
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    activityListener.onActivityResult(requestCode,resultCode,data, mActivity);
                }
            });

        }

    }

    /**
     * Delivers resultCode, the new login result and msg the same way as onResult, with the main
     * listener before the debug listener.
     */
    public void onSwitchAccountResult(final int resultCode,final AimiLoginResult loginResult,final String msg){
        if(resultListener!=null){
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    resultListener.onSwitchAccountResult(resultCode,loginResult,msg);
                    if(debugResultListener!=null){
                        debugResultListener.onSwitchAccountResult(resultCode,loginResult,msg);
                    }
                }
            });
        }

    }

    /**
     * This and the lifecycle forwards below call the activity listener synchronously on the
     * caller's thread, passing the stored activity where the listener takes one.
     */
    public void onPause(){
        if(activityListener!=null){
            activityListener.onPause(mActivity);
        }


        // Account pause runs even when no activity listener is registered.
        AimiSdkAccount.getInstance().pause(mActivity);
    }

    public void onResume(){
        if(activityListener!=null){
            activityListener.onResume(mActivity);
        }
    }

    public void onNewIntent(Intent intent){
        if(activityListener!=null){
            activityListener.onNewIntent(intent, mActivity);
        }
    }

    public void onStop(){
        if(activityListener!=null){
            activityListener.onStop(mActivity);
        }
    }

    public void onDestroy(){
        if(activityListener!=null){
            activityListener.onDestroy(mActivity);
        }
    }

    public void onRestart(){
        if(activityListener!=null){
            activityListener.onRestart(mActivity);
        }
    }

    public void onCreate(Bundle bundle){
        if(activityListener!=null){
            activityListener.onCreate(bundle, mActivity);
        }


    }

    public void onBackPressed(){
        if(activityListener!=null){
            activityListener.onBackPressed(mActivity);
        }
    }

    public void onConfigurationChanged(Configuration config){
        if(activityListener!=null){
            activityListener.onConfigurationChanged(config);
        }
    }

    public void onStart(){
        if(activityListener!=null){
            activityListener.onStart(mActivity);
        }
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults){
        if(activityListener!=null){
            activityListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus){
        if(activityListener!=null){
            activityListener.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Handler.post queues the runnable instead of running it inline, so a caller already on the
     * main thread gets the callback after the current message finishes.
     */
    public void runMainThread(Runnable runnable){

        if(handler!=null){
            handler.post(runnable);
        }else if(mActivity!=null){
            mActivity.runOnUiThread(runnable);
        }
    }

    /****************************APPLICATION 回调**************************************/

    public void onAppCreate(Application app){

        // Forwards only to the application listener obtained in onAppAttachBaseContext; if that
        // has not run, nothing is forwarded.
        Log.e(TAG,"onAppCreate 初始化成功");
        if(iApplicationListener!=null)
            iApplicationListener.onApplicationCreate(app);
    }


    public void onAppAttachBaseContext(Application application,Context context){
        this.application=application;
        Log.e(TAG,"onAppAttachBaseContext 初始化成功");

        // MultiDex.install makes classes in secondary dex files loadable, so it comes before the
        // factory, HTTP and utility setup.
        MultiDex.install(context);

        // The factory is initialized here with the Application, and again in init with the
        // activity when the config XML check passes.
        AimiReflectFactory.getInstance().init(this.application);

        HttpClient.getInstance().init(true);

        AimiLogToFileUtil.init(application);

        AimiSDKUtils.init(context);


        // The application listener comes from the factory by type code; a null result disables the
        // application callbacks.
        iApplicationListener=(AimiIApplicationListener)AimiReflectFactory.getInstance().initComponent(TYPE_APPLICATION);

        if(iApplicationListener!=null)
            iApplicationListener.onApplicationAttachBaseContext(context);



    }
    public void onAppConfigurationChanged(Application app,Configuration config){
        if(iApplicationListener!=null)
            iApplicationListener.onApplicationConfigurationChanged(config);
    }


    public void onTerminate(){
        // The HTTP client is torn down before the listener is told of termination.
        HttpClient.getInstance().destroy();
        if(iApplicationListener!=null)
            iApplicationListener.onTerminate();
    }



}
