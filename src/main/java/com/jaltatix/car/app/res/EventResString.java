/*
 * The position of each string ID in the array is the only link to its event, so reordering changes
 * which message each index gives.
 */
package com.jaltatix.car.app.res;

import com.jaltatix.car.R;

public class EventResString {
	// 各事件对应的字符串资源ID
	public static final int[] Res={
		R.string.eventBadRequest, R.string.eventNoCode, R.string.eventWrongCode, R.string.eventNotRegistered,
		R.string.eventWrongPassword, R.string.eventOrderInProgress, R.string.eventNoOrder,
		R.string.eventNotAccepted, R.string.eventBadStar, R.string.eventCodeTooOften
    };
}
