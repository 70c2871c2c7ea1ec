/*
 * Background service that keeps receiving UDP data through AppAction once an activity has been
 * registered with setConnectActivity. An order object is posted to that activity's handler with
 * what 0, and event "2" is posted with what 2. Event "1" starts a chained voice download: each
 * piece is played, and the next is requested while remain equals 1. A Timer sends heartbeats for
 * the connected activity's current order at its heart interval. Activities reach the instance
 * through MainBinder, and suggestionInfoList is a cache written and read by the suggestion screen.
 */
package com.jaltatix.car.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.jaltatix.car.api.ActionCallbackListener;
import com.jaltatix.car.api.ApiResponse;
import com.jaltatix.car.api.AppAction;
import com.jaltatix.car.app.activity.BaseActivity;
import com.jaltatix.car.app.activity.MapActivity;
import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.VoiceBO;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * APP主要的服务，接收UDP数据并发送UDP心跳
 * 
 */
public class MainService extends Service{
	private static final String TAG = "MainService";

	private AppAction action = null;
	
	/**
	 * Volatile because the receive loop reads it on a pool thread while a bound activity sets it
	 * on the main thread.
	 */
	private volatile BaseActivity connectActivity = null;
	
	private RecvUdpMessageTask recvUdpTask = null;
	/**
	 * Set to false when the service is destroyed; the receive loop then ends after its current
	 * receive, which waits at most UdpEngine's time-out.
	 */
	private volatile boolean flagRecvingUdp = true;
	private Timer timer = null;
	
	private VoiceActionCallbackListener voiceActionCallbackListener = null;
	
	public ArrayList<SuggestionResult.SuggestionInfo> suggestionInfoList=null;

	@Override
	public void onCreate() {
		super.onCreate();

		// 语音对讲的回调监听
		voiceActionCallbackListener = new VoiceActionCallbackListener();

		action = new AppAction(this);
		recvUdpTask = new RecvUdpMessageTask();
		// The thread pool keeps this never-ending task off the serial default executor that other
		// AsyncTasks share.
		recvUdpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "Service onDestroy");
		flagRecvingUdp = false;
		stopUdpHeartbeatTimer();
		super.onDestroy();
	}

	/**
	 * 建立UDP异步线程，不断监听UDP数据
	 * 
	 *
	 */
	private class RecvUdpMessageTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			while(flagRecvingUdp){
				
				// Nothing is received until an activity is connected.
				if (connectActivity != null) {
					ApiResponse<OrderBO> apiResponse = action.RecvUdpData();
					
					if(apiResponse != null && apiResponse.isSuccess() && apiResponse.getObj()!= null){
						if(connectActivity.handler != null){
							Message msg = new Message();
							msg.obj = apiResponse.getObj();
							msg.what = 0;
							connectActivity.handler.sendMessage(msg);
						}
						// A delivered order skips the event checks below.
						continue;
					}
					
					if( apiResponse != null && "1".equals(apiResponse.getEvent())){
						action.requestVoice(connectActivity.currentUser.getPhoneNum(), connectActivity.currentOrder.getOrder_id(), voiceActionCallbackListener);
					}else if( apiResponse != null && "2".equals(apiResponse.getEvent())){
						Message msg = new Message();
						msg.obj = apiResponse.getObj();
						msg.what = 2;
						connectActivity.handler.sendMessage(msg);
					}
					
				}
			}
			
			return null;
		}
		
	}
	
	/**
	 * 语音对讲后台操作
	 * 
	 */
	class VoiceActionCallbackListener implements ActionCallbackListener<VoiceBO>{

		@Override
		public void onSuccess(VoiceBO currentVoice) {
			((MapActivity)connectActivity).voice.StartPlay(currentVoice.getVoiceData());
			// A remain of 1 means more pieces follow, so the next request is chained from this
			// callback.
			if(currentVoice.getRemain() == 1){
				action.requestVoice(connectActivity.currentUser.getPhoneNum(), connectActivity.currentOrder.getOrder_id(), voiceActionCallbackListener);
			}
		}

		/**
		 * Both callbacks cast the connected activity to MapActivity, so they need it to be one.
		 */
		@Override
		public void onFailure(String errorEvent) {
			((MapActivity)connectActivity).showToast(errorEvent);
		}
		
	}
	
	/**
	 * Needs a connected activity and does nothing without a current order. The first beat goes at
	 * once, then one every getHeart() milliseconds. A period of zero or less makes Timer.schedule
	 * throw; that is caught and logged, and no heartbeat runs. Each call creates a new Timer in
	 * the field.
	 */
	public void startUdpHeartbeatTimer(){
		if (connectActivity.currentOrder != null) {
			timer = new Timer();
			final String order_id = connectActivity.currentOrder.getOrder_id();
			final int port = connectActivity.currentOrder.getPort();
			final String ip = connectActivity.currentOrder.getIp();
			try{
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					action.sendUdpHeartBeat(order_id, ip, port);
				}
			}, 0, connectActivity.currentOrder.getHeart());
			}catch(Exception e){
				Log.e(TAG, "startUdpHeartbeatTimer: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Cancels only the Timer currently in the field; cancelling an already cancelled timer has no
	 * effect.
	 */
	public void stopUdpHeartbeatTimer(){
		if(timer != null){
			timer.cancel();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every binder returned here gives back this same service instance.
		return new MainBinder();
	}
	
	public void setConnectActivity(BaseActivity connectActivity) {
		this.connectActivity = connectActivity;
	}

	public class MainBinder extends Binder{
		public MainService getService(){
			return MainService.this;
		}
	}
}
