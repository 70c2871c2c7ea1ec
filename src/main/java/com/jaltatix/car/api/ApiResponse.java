package com.jaltatix.car.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * One answer of the taxi server, from its JSON: {"success": true|false, "event": failure or push
 * event number, "msg": the server's own text, "obj": one object, "objList": a list of them}.
 */
public class ApiResponse<T> {
	private boolean success;
	private String event;
	private String msg;
	private T obj;
	private List<T> objList;

	public static <T> ApiResponse<T> parse(String json, Class<T> type) {
		// Text that is not JSON makes fastjson throw out of parse.
		JSONObject object = JSON.parseObject(json);
		ApiResponse<T> response = new ApiResponse<T>();
		// A missing success field reads as false.
		response.success = object.getBooleanValue("success");
		// A numeric event arrives here as its string, e.g. 1 as "1".
		response.event = object.getString("event");
		response.msg = object.getString("msg");
		// obj and objList are null when absent; each is converted to type.
		response.obj = object.getObject("obj", type);
		JSONArray list = object.getJSONArray("objList");
		response.objList = list == null ? null : list.toJavaList(type);
		return response;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getEvent() {
		return event;
	}

	public String getMsg() {
		return msg;
	}

	public T getObj() {
		return obj;
	}

	public List<T> getObjList() {
		return objList;
	}
}
