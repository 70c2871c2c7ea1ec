package com.jaltatix.car.app.res;

/**
 * The values are generated resource IDs and go stale when the resources are rebuilt.
 */
public class EventResString {
	// 各事件对应的字符串资源ID
	public static final int[] Res={
		2131427432, 2131427433, 2131427434, 2131427435, 2131427436,
		2131427437, 2131427438, 2131427439, 2131427440, 2131427441
    };
}
