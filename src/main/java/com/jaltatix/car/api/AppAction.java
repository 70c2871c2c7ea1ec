/*
 * Runs the app's server requests through Api inside Android background tasks and reports each
 * outcome to an ActionCallbackListener. Several methods first check their inputs on the calling
 * thread and report a bad value through onFailure with a localized message, without starting any
 * network work. Valid requests run the matching Api call in doInBackground, and onPostExecute
 * turns the result into onSuccess or onFailure. A failed ApiResponse is mapped through its event
 * code into EventResString.Res, falling back to the server's message. Two UDP methods skip the
 * background task and call Api directly on the caller's thread.
 */
package com.jaltatix.car.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.jaltatix.car.R;
import com.jaltatix.car.app.res.EventResString;
import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.UserBO;
import com.jaltatix.car.entity.VoiceBO;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppAction {
	/**
	 * Used only to resolve string resources for the failure messages.
	 */
	private Context context;

	/**
	 * One Api instance per AppAction, shared by every background task this object starts.
	 */
	private Api api;

	public AppAction(Context context) {
		this.context = context;

		this.api = new Api();
	}

	/**
	 * Asks the server to send a registration code. When listener is null the method does nothing
	 * at all, not even the request; the same holds for every method here that guards on listener.
	 */
	public void sendSmsCode4Register(final String phoneNum, final ActionCallbackListener<Void> listener) {
		if (listener != null) {
			if (TextUtils.isEmpty(phoneNum)) {
				listener.onFailure(context.getString(R.string.errorPhoneNumEmpty));
				return;
			}
			// The number must be exactly 11 digits starting with 1, because matches() tests the
			// whole string: "12345678901" passes, while the 10-digit "2345678901" and
			// "1234567890a" fail.
			Pattern p = Pattern.compile("1\\d{10}");
			Matcher m = p.matcher(phoneNum);
			if (!m.matches()) {
				listener.onFailure(context.getString(R.string.errorPhoneNum));
				return;
			}

			// doInBackground runs off the main thread and onPostExecute runs on it, so the
			// listener is called on the main thread.
			new AsyncTask<Void, Void, ApiResponse<Void>>() {
				protected ApiResponse<Void> doInBackground(Void... args) {

					return api.sendSmsCode4Register(phoneNum);
				}

				protected void onPostExecute(ApiResponse<Void> response) {
					// A null response means the Api call produced no reply, and it gets a generic
					// message.
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(null);
					} else {
						// The event string is parsed as an index into EventResString.Res, so event
						// "3" yields the string for Res[3]. A null or non-numeric event, an index
						// out of range or a bad resource id throws, and the catch passes the
						// server's own message instead.
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * The password is not validated here and is sent as given; the new user comes back through
	 * onSuccess.
	 */
	public void registerByPhone(final String phoneNum, final String code, final String password, final ActionCallbackListener<UserBO> listener) {
		if (listener != null) {
			if (TextUtils.isEmpty(phoneNum)) {
				listener.onFailure(context.getString(R.string.errorPhoneNumEmpty));
				return;
			}
			Pattern p = Pattern.compile("1\\d{10}");
			Matcher m = p.matcher(phoneNum);
			if (!m.matches()) {
				listener.onFailure(context.getString(R.string.errorPhoneNum));
				return;
			}
			// The checks run in order, so a bad phone number is reported before an empty code.
			if (TextUtils.isEmpty(code)) {
				listener.onFailure(context.getString(R.string.errorCodeEmpty));
				return;
			}

			new AsyncTask<Void, Void, ApiResponse<UserBO>>() {
				protected ApiResponse<UserBO> doInBackground(Void... args) {

					return api.registerByPhone(phoneNum, code, password);
				}

				protected void onPostExecute(ApiResponse<UserBO> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(response.getObj());
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Applies the same 11-digit rule to the login name, then requires a non-empty password;
	 * success delivers the OrderBO returned by the login call.
	 */
	public void loginByApp(final String loginName, final String password, final ActionCallbackListener<OrderBO> listener) {
		if (listener != null) {
			if (TextUtils.isEmpty(loginName)) {
				listener.onFailure(context.getString(R.string.errorPhoneNumEmpty));
				return;
			}
			Pattern p = Pattern.compile("1\\d{10}");
			Matcher m = p.matcher(loginName);
			if (!m.matches()) {
				listener.onFailure(context.getString(R.string.errorPhoneNum));
				return;
			}
			if (TextUtils.isEmpty(password)) {
				listener.onFailure(context.getString(R.string.errorPassword));
				return;
			}

			new AsyncTask<Void, Void, ApiResponse<OrderBO>>() {
				protected ApiResponse<OrderBO> doInBackground(Void... args) {
					return api.LoginPhoneBackground(loginName, password);
				}

				protected void onPostExecute(ApiResponse<OrderBO> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(response.getObj());
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * No input checks; the coordinates go straight to the server, and success hands the response's
	 * object list, not its single object, to the listener.
	 */
	public void listNearbyCar(final double lat, final double lng, final ActionCallbackListener<List<UserBO>> listener) {
		if (listener != null) {
			new AsyncTask<Void, Void, ApiResponse<UserBO>>() {
				protected ApiResponse<UserBO> doInBackground(Void... args) {

					return api.listNearbyCar(lat, lng);
				}

				protected void onPostExecute(ApiResponse<UserBO> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(response.getObjList());
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Only a null phone number is rejected here, not an empty one; password, carType, mileage and
	 * price are forwarded unchecked.
	 */
	public void rentCarRequest(final String phoneNum, final String password, final double lat, final double lng,
							   final String startPos, final String endPos, final int carType, final double mileage, final double price,
							   final ActionCallbackListener<OrderBO> listener) {
		if (listener != null) {
			if (phoneNum == null) {
				listener.onFailure(context.getString(R.string.noPhoneNum));
				return;
			}
			// A position within 0.00001 degrees of 0,0 on both axes counts as unknown: lat
			// 0.000005 with lng 0 is rejected, while lat 0 with lng 116 passes because only one
			// axis is near zero.
			if (Math.abs(lat) < 0.00001 && Math.abs(lng) < 0.00001) {
				listener.onFailure(context.getString(R.string.noStartPos));
				return;
			}
			if (TextUtils.isEmpty(startPos)) {
				listener.onFailure(context.getString(R.string.errorStartPosEmpty));
				return;
			}
			if (TextUtils.isEmpty(endPos)) {
				listener.onFailure(context.getString(R.string.errorEndPosEmpty));
				return;
			}

			new AsyncTask<Void, Void, ApiResponse<OrderBO>>() {
				protected ApiResponse<OrderBO> doInBackground(Void... args) {

					return api.rentCarRequest(phoneNum, password, lat, lng, startPos, endPos, carType,mileage,price);
				}

				protected void onPostExecute(ApiResponse<OrderBO> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(response.getObj());
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Applies the same phone and position checks as rentCarRequest but has no address strings; the
	 * recorded bytes and their length go to the server as given.
	 */
	public void rentCarByVoiceRequest(final String phoneNum, final String password, final double lat, final double lng, final int carType, final byte[] data, final int dataLen,
									  final ActionCallbackListener<OrderBO> listener) {
		if (listener != null) {
			if (phoneNum == null) {
				listener.onFailure(context.getString(R.string.noPhoneNum));
				return;
			}
			if (Math.abs(lat) < 0.00001 && Math.abs(lng) < 0.00001) {
				listener.onFailure(context.getString(R.string.noStartPos));
				return;
			}

			new AsyncTask<Void, Void, ApiResponse<OrderBO>>() {
				protected ApiResponse<OrderBO> doInBackground(Void... args) {

					return api.rentCarByVoiceRequest(phoneNum,password, lat, lng, carType, data, dataLen);
				}

				protected void onPostExecute(ApiResponse<OrderBO> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(response.getObj());
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Uploads voice bytes for an order with no input checks; dataLen is passed alongside the array
	 * unchanged.
	 */
	public void sendVoice(final String TelNum, final String OrderId, final byte[] data, final int dataLen,
			final ActionCallbackListener<Void> listener) {
		if (listener != null) {

			new AsyncTask<Void, Void, ApiResponse<Void>>() {
				protected ApiResponse<Void> doInBackground(Void... args) {

					return api.sendVoice(TelNum, OrderId, data, dataLen);
				}

				protected void onPostExecute(ApiResponse<Void> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(null);
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Api returns a VoiceBO directly rather than an ApiResponse, so null is the only failure
	 * signal and no event mapping applies.
	 */
	public void requestVoice(final String TelNum, final String OrderId, final ActionCallbackListener<VoiceBO> listener) {
		if (listener != null) {

			new AsyncTask<Void, Void, VoiceBO>() {
				protected VoiceBO doInBackground(Void... args) {

					return api.requestVoice(TelNum, OrderId);
				}

				protected void onPostExecute(VoiceBO currentVoiceBO) {
					if (currentVoiceBO == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else {
						listener.onSuccess(currentVoiceBO);
					}
				}
			}.execute();
		}
	}

	
	/**
	 * A null order id is rejected, while an empty one is still sent.
	 */
	public void CancelOrder(final String orderId, final ActionCallbackListener<Void> listener) {
		if (listener != null) {
			if (orderId == null) {
				listener.onFailure(context.getResources().getString(R.string.invalidOrder));
				return;
			}
			
			new AsyncTask<Void, Void, ApiResponse<Void>>() {
				protected ApiResponse<Void> doInBackground(Void... args) {
					return api.CancelOrder(orderId);
				}
				protected void onPostExecute(ApiResponse<Void> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(null);
					} else {
						// Unlike the other methods, a non-null server message takes precedence
						// over the event lookup, and the event index is tried only when the
						// message is null.
						try {							
							if(response.getMsg()!=null)
								listener.onFailure(response.getMsg());
							else
								listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Runs synchronously on the calling thread with no callback; the caller chooses the thread and
	 * receives the ApiResponse as Api returns it.
	 */
	public ApiResponse<OrderBO> RecvUdpData()
	{
		return api.RecvUdpData();
	}
	/**
	 * Also synchronous on the calling thread; nothing is returned or reported back.
	 */
	public void sendUdpHeartBeat(String orderId,String serverIp,int serverPort)
	{
		api.sendUdpHeartBeat(orderId, serverIp,serverPort);
	}
	
	/**
	 * No input checks; success delivers the list of orders from getObjList.
	 */
	public void getOrderList(final String phoneNum, final String password,final ActionCallbackListener<List<OrderBO>> listener) {
		if (listener != null) {

			new AsyncTask<Void, Void, ApiResponse<OrderBO>>() {
				protected ApiResponse<OrderBO> doInBackground(Void... args) {
					return api.getOrderList(phoneNum,password);
				}

				protected void onPostExecute(ApiResponse<OrderBO> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(response.getObjList());
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Api returns a plain string here, so null is reported as failure and any other value, an
	 * empty string included, counts as success.
	 */
	public void getPhoneList(final ActionCallbackListener<String> listener)
	{
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... args) {
				return api.getPhoneList();
			}

			protected void onPostExecute(String response) {
				if (response == null) {
					listener.onFailure(context.getString(R.string.errorResponseFailed));
				}
				else
					listener.onSuccess(response);
			}
		}.execute();
	}

	/**
	 * An empty order id is reported with the empty-phone-number message. The star value is
	 * forwarded unchecked.
	 */
	public void commentDriver(final String orderId, final String star, final ActionCallbackListener<Void> listener) {
		if (listener != null) {
			if (TextUtils.isEmpty(orderId)) {
				listener.onFailure(context.getString(R.string.errorPhoneNumEmpty));
				return;
			}

			new AsyncTask<Void, Void, ApiResponse<Void>>() {
				protected ApiResponse<Void> doInBackground(Void... args) {

					return api.commentDriver(orderId, star);
				}

				protected void onPostExecute(ApiResponse<Void> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(null);
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * No input checks; the phone number and suggestion text go to the server as given, with the
	 * usual event-index failure mapping.
	 */
	public void SubmitSuggest(final String telNum, final String data, final ActionCallbackListener<Void> listener) {
		if (listener != null) {

			new AsyncTask<Void, Void, ApiResponse<Void>>() {
				protected ApiResponse<Void> doInBackground(Void... args) {
					return api.submitSuggest(telNum, data);
				}

				protected void onPostExecute(ApiResponse<Void> response) {
					if (response == null) {
						listener.onFailure(context.getString(R.string.errorResponseFailed));
					} else if (response.isSuccess()) {
						listener.onSuccess(null);
					} else {
						try {
							listener.onFailure(context.getString(EventResString.Res[Integer.parseInt(response.getEvent())]));
						} catch (Exception e) {
							listener.onFailure(response.getMsg());
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Same null-or-success handling as getPhoneList, applied to the version string from Api.
	 */
	public void getServerVersion(final ActionCallbackListener<String> listener) {

		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... args) {
				return api.getServerVersion();
			}

			protected void onPostExecute(String response) {
				if (response == null) {
					listener.onFailure(context.getString(R.string.errorResponseFailed));
				}
				else
					listener.onSuccess(response);
			}
		}.execute();
	}
	
	/**
	 * Sends the exception text in the background and ignores the reply, so the listener receives
	 * no callback.
	 */
	public void sendException(final String exception,final ActionCallbackListener<String> listener) {
		
		// The try only covers creating and starting the task on this thread; errors inside
		// doInBackground are not caught here.
		try {		
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... args) {
				return api.sendException(exception);
			}

			protected void onPostExecute(String response) {
			}
		}.execute();
		
		}catch(Exception e)
		{
			Log.e("sendException", e.getMessage());
		}
	}
	
	

}
