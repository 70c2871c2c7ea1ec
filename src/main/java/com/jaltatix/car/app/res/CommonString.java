/*
 * String constants naming stored values and the settings file. Code that saves and code that reads
 * an entry must use the same constant. Changing a value here means entries saved under the old
 * text are no longer found. Each value is plain text, and none are derived from one another.
 */
package com.jaltatix.car.app.res;

/**
 * Keys for settings and stored values; JaltatixCarSettingFile names the settings file itself.
 */
public class CommonString {
	public static final String PASSWORD="password";
	public static final String DRIVERNUM="driver_num";
	public static final String STARTADDR="start_addr";
	public static final String ENDADDR="end_addr";
	public static final String FEE="fee";
	public static final String IP="ip";
	public static final String PORT="port";
	public static final String DRIVERCNT="driver_cnt";
	public static final String TIME="time";
	public static final String DISTANT="distant";
	public static final String MODE="mode";
	public static final String ORDERID="order_id";
	public static final String HEART="heart";
	public static final String RECEIVETIME="receiveTime";
	public static final String JaltatixCarSettingFile="JaltatixCarSettingFile";
	public static final String CARLICENCE="car_licence";
	public static final String CARTYPE="car_type";
	public static final String CARDESC="car_desc";//备注
	public static final String CITY="city";// 城市
	public static final String PROVINCE="province";// 省
	public static final String PHONE_NUMBER="phoneNum";
	public static final String IGNOREVERSIONCODE="ignoreVersionCode";


}
