/*
 * Builds SDK plugin objects by reflection from a map of plugin type numbers to class names, and
 * reads the SDK's asset configuration. init parses the plugin XML asset into that map (debug puts
 * two fixed entries instead), then initComponent looks a type up and constructs the class, with no
 * arguments for the application type and with an Activity for the others. init and getSDKJsonData
 * both store the Context that initComponent checks and getSDKConfigData reads, so one of them must
 * run before those calls. getSDKConfigData, initChannelData and getSDKConfigXml read properties,
 * application meta-data and the XML asset without touching the map.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.utils.AimiJsonUtils;
import com.dralelin.sdk.utils.AimiMetaDataUtils;
import com.dralelin.sdk.utils.AimiSDKConfigData;
import com.dralelin.sdk.utils.AimiSDKUtils;
import com.dralelin.sdk.utils.AimiStringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 反射工厂 用来调用所有反射的方法
 */
public class AimiReflectFactory {

    private static final String TAG = "MTZXSDK";

    private Context context;

    //插件的map key是插件类型 value是插件类全名
    private Map<Integer, String> mPluginConfigMap = new HashMap<>();

    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static AimiReflectFactory mComponent;

    private AimiReflectFactory() {
    }

    public static AimiReflectFactory getInstance() {
        if (mComponent == null) {
            mComponent = new AimiReflectFactory();
        }
        return mComponent;
    }

    /**
     * put overwrites, so calling this after init replaces whatever the XML configured for login
     * and pay, while calling it before lets init's plugin entries overwrite these two.
     */
    public void debug() {
        //测试帐号 TEST
        mPluginConfigMap.put(DralelinSdk.TYPE_LOGIN, "com.dralelin.sdk.debug.AimiDebugUser");
        //测试支付 PAY
        mPluginConfigMap.put(DralelinSdk.TYPE_PAY, "com.dralelin.sdk.debug.AimiDebugPay");
    }

    /**
     * 获取对应type的类
     */
    public Object initComponent(int pluginType) {
        // An unknown type returns null without any reflection; AimiSdkAccount and AimiSdkPay store
        // that null, and their forwarding methods then do nothing.
        if (!isContainClass(pluginType)) {
            Log.e(TAG, "The config of the MTZXSDK is not support plugin type:" + pluginType);
            return null;
        }
        String clsName = getMapValue(pluginType);
        Log.e(TAG, "The config of the MTZXSDK is=" + clsName);
        try {
            // 动态加载类
            Class<?> dynamicCls = Class.forName(clsName);
            // 类型3使用无参构造方法，其余类型使用Activity参数的构造方法
            if (pluginType == DralelinSdk.TYPE_APPLICATION) {
                // getDeclaredConstructor also finds a non-public no-argument constructor; if
                // newInstance may not call it, the IllegalAccessException is caught below.
                Constructor<?> constructor = dynamicCls.getDeclaredConstructor();
                // 实例化类
                return constructor.newInstance();
            } else {

                // The check is on the context stored by init() or getSDKJsonData(), but the
                // constructor receives DralelinSdk's context instead.
                if (context instanceof Activity) {
                    // 实例化类
                    return dynamicCls.getDeclaredConstructor(Activity.class)
                            .newInstance(DralelinSdk.getInstance().getContext()); // 使用Activity类型构造函数
                } else {
                    // Thrown inside the try, so the final Exception handler logs it and the method
                    // returns null instead of propagating it.
                    throw new IllegalArgumentException("传入的Context必须是Activity实例");
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "反射的类找不到 ClassNotFoundException ", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "不存在Activity参数的构造方法", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "构造方法访问权限不足", e);
        } catch (InstantiationException e) {
            Log.e(TAG, "类无法实例化（可能是抽象类）", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "构造方法内部抛出异常", e);
        } catch (ClassCastException e) {
            Log.e(TAG, "传入的Context不是Activity类型", e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "The config of the MTZXSDK is not support error", e);
        }
        // Every caught failure ends here, so callers must expect null for a configured type as
        // well as for an unknown one.
        return null;
    }


    /**
     * 通过类型判断是否包含在支持的配置文件里
     * true:包含
     * false:不包含
     */
    private boolean isContainClass(int pluginType) {
        return mPluginConfigMap.containsKey(pluginType);
    }

    private String getMapValue(int pluginType) {
        return mPluginConfigMap.get(pluginType);
    }

    /**
     * 获取配置文件里的插件类名
     */
    public void init(Context context) {
        // Stored before the asset is read, so initComponent and getSDKConfigData use this context
        // even when the XML is empty or fails to parse.
        this.context = context;
        // 获取SDK 的config 信息
        String sdkConfigXml = AimiSDKUtils.getAssetConfigs(context, "aimi_plugin_config.xml");
        if (!AimiStringUtils.isEmpty(sdkConfigXml)) {
            //创建一个xml解析器
            XmlPullParser xmlPullParser = Xml.newPullParser();
            try {
                xmlPullParser.setInput(new StringReader(sdkConfigXml));
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        // 开始元素事件    
                        case XmlPullParser.START_TAG:
                            String name = xmlPullParser.getName();
                            if ("plugin".equals(name)) {//判断开始标签元素是否是plugin
                                // Attributes are read by position, not by name: the first is the
                                // class name and the second the type, e.g. <plugin c="a.B" t="1"/>
                                // maps 1 to "a.B". A non-numeric second attribute throws
                                // NumberFormatException, which neither catch below handles, so it
                                // leaves init.
                                String value = xmlPullParser.getAttributeValue(0);
                                int type = Integer.parseInt(xmlPullParser.getAttributeValue(1));
                                // A repeated type keeps the class name of the last plugin element
                                // seen.
                                mPluginConfigMap.put(type, value);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    eventType = xmlPullParser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public AimiSDKConfigData getSDKConfigData() {
        // Uses the context stored by init or getSDKJsonData; an empty key means the properties
        // asset is read as plain text, otherwise it is decrypted with that key.
        String key = AimiSDKUtils.getKey(context);
        // 获取Properties 的 键值对信息，有Key时按加密文件读取
        Map<String, String> stringMap;
        if (AimiStringUtils.isEmpty(key)) {
            stringMap = AimiSDKUtils
                    .getAssetPropConfig(context, "aimi_config.properties");
        } else {
            stringMap = AimiSDKUtils.getAESAssetPropConfig(context, "aimi_config.properties"
                    , key);
        }
        return new AimiSDKConfigData(stringMap);
    }

    /**
     * 获取aimi_sdk.json 的解析
     */
    public AimiSDKVersionInfo getSDKJsonData(Context context) {
        // Also replaces the context that initComponent checks and getSDKConfigData reads.
        this.context = context;
        String json = AimiJsonUtils
                .readJsonFromAssets(context, "aimi_sdk.json");
        // The whole file is read once only to test it is non-empty; each field is then fetched by
        // its own getValueFromAssetsJson call.
        if (!AimiStringUtils.isEmpty(json)) {
            String appid = AimiJsonUtils
                    .getValueFromAssetsJson(context, "aimi_sdk.json",
                            "appid");
            String gateUrl = AimiJsonUtils
                    .getValueFromAssetsJson(context, "aimi_sdk.json",
                            "domain");
            // appid and domain must both be non-empty or the result is null; appkey is set to
            // whatever the lookup returns, with no emptiness check.
            if (!AimiStringUtils.isEmpty(appid) && !AimiStringUtils.isEmpty(gateUrl)) {
                AimiSDKVersionInfo info = new AimiSDKVersionInfo(appid, gateUrl);
                info.appkey = AimiJsonUtils.getValueFromAssetsJson(context, "aimi_sdk.json", "appkey");
                return info;
            }
        }
        return null;
    }

    public AimiSDKConfigData initChannelData(Application application
            , AimiSDKConfigData configData) {
        //根据game的application 获取meta_data 中value的值
        String channelId = AimiMetaDataUtils
                .getApplicationMetaData(application, "dralelin_channelid");
        String channelName = AimiMetaDataUtils
                .getApplicationMetaData(application, "dralelin_channelname");
        Log.e(TAG, "channelId:" + channelId + ",channelName:" + channelName);
        // With either value missing, a toast is shown and configData comes back unchanged, without
        // channelid or channelname.
        if (AimiStringUtils.isEmpty(channelId) || AimiStringUtils.isEmpty(channelName)) {
            Log.e(TAG, "channelID或者 channelName 不能为空 请检查！");
            Toast.makeText(application, "channelID或者 channelName 不能为空 请检查！", Toast.LENGTH_SHORT).show();
        } else {
            configData.put("channelid", channelId);
            configData.put("channelname", channelName);
        }
        return configData;
    }

    /**
     * Only tests that the plugin XML asset is non-empty; it neither parses it nor fills the map.
     */
    public Boolean getSDKConfigXml(Context context) {
        String sdkConfigXml = AimiSDKUtils.getAssetConfigs(context, "aimi_plugin_config.xml");
        if (AimiStringUtils.isEmpty(sdkConfigXml)) {
            return false;
        }
        return true;
    }
}
