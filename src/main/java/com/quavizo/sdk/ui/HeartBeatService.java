/*
 * Runs a repeating heartbeat on the service's Handler. Each start command with heartbeats enabled
 * cancels any pending run, reads the interval in seconds and posts the task at once. Each run
 * sends the current user's heartbeat through HttpManager and reschedules itself. A successful
 * response whose state isn't "ok" opens an exit page and stops the service, and onDestroy removes
 * the pending task.
 */
package com.quavizo.sdk.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.sdk.ApiConfig;
import app.sdk.base.net.HttpManager;
import com.lzy.okhttputils.callback.StringCallback;
import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.model.HeartBeatConfig;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.model.UserInfo;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatService extends Service {
	
	/**
	 * Set only in onStartCommand; the task waits 1000 times this in milliseconds, so 30 gives
	 * 30000 ms, and 0 reposts with no delay.
	 */
	private long heartBeatIntervalSeconds;
	
	private Handler handler;
	private Runnable heartBeatTask;
	
	@Override
	public void onCreate() {
		handler = new Handler();
		heartBeatTask = new Runnable() {
			@Override
			public void run() {
				UserInfo userInfo = SDKModel.getInstance().getUserInfo();
				sendHeartBeat(userInfo);
				
				// Reposts even when heartbeats are off, in which case sendHeartBeat sends nothing,
				// so the loop lasts until onDestroy removes it.
				handler.postDelayed(this, 1000 * heartBeatIntervalSeconds);
			}
		};

		Log.d("HeartBeatService", "HeartBeatService onCreate");
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(heartBeatTask);
		handler = null;
		Log.d("HeartBeatService", "HeartBeatService onDestroy");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("HeartBeatService", "HeartBeatService onStartCommand");
		if(SDKModel.getInstance().isSendHeartBeat()){
			// Removing first keeps repeated start commands from running two loops at once.
			handler.removeCallbacks(heartBeatTask);
			heartBeatIntervalSeconds = SDKModel.getInstance().getUserInfo().getHeartBeatConfig().getInterval();
			handler.post(heartBeatTask);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendHeartBeat(UserInfo userInfo) {
		if (SDKModel.getInstance().isSendHeartBeat()) {
			HeartBeatConfig heartBeatConfig = userInfo.getHeartBeatConfig();

			String userId = userInfo.getUserId();
			String userName = userInfo.getUserName();
			final String exitUrl = ApiConfig.sdkId + heartBeatConfig.getExitPath();
			// 登录状态
			int loginState = heartBeatConfig.getLoginState();

			HttpManager
					.getInstance()
					.sendHeartBeat(heartBeatConfig.getHeartBeatUrl(), userId, userName, loginState,
							new StringCallback() {

								@Override
								public void onSuccess(String result, Call call,
										Response response) {

									Log.d("HeartBeatService",
											"sendHeartBeat result = " + result);

									try {
										if (response.isSuccessful()) {
											JSONObject obj = new JSONObject(
													result);
											String state = obj.optString(
													"state", "");

											// A missing state defaults to the empty string and
											// also triggers the exit; a body that isn't JSON lands
											// in the catch and leaves the loop running.
											if (!"ok".equals(state)) {
												openExitPage(exitUrl);
												stopSelf();
											}
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
		}

	}

	private void openExitPage(String exitUrl) {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, ExitWebActivity.class);

		// Stored in a static field before the activity starts so ExitWebActivity can reach it;
		// onExit ends the process.
		ExitWebActivity.exitCallback = new ExitCallBack() {
			@Override
			public void onExit() {
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			@Override
			public void onContinueGame() {

			}

			@Override
			public void onCancel() {

			}
		};
		// The application context is not an activity, so starting an activity from it needs a new
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 必须设置此项
		intent.putExtra("url", exitUrl);
		intent.putExtra("forbid_Go_Back", true);
		startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
