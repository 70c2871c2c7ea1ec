package com.jaltatix.car.api;

import com.jaltatix.car.api.net.HttpEngine;
import com.jaltatix.car.api.net.UdpEngine;
import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.UserBO;
import com.jaltatix.car.entity.VoiceBO;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The taxi server's calls. Parameters go as request headers (HttpEngine sends paramsMap so), voice
 * and the new password as the body; TelNum and Password let HttpEngine answer the server's 401
 * challenge, and the password goes no other way. Pushes come
 * over UDP from the ip and port that the server gave with the order.
 */
public class Api {
	/**
	 * The system property that holds the server's address, if not the taxi server stand-in's on this machine.
	 */
	public static final String SERVER = "com.jaltatix.car.server";

	/**
	 * Read once per Api instance; a property set later affects only new instances.
	 */
	private final String server = System.getProperty(SERVER, "http://localhost:8080");

	private final HttpEngine engine = HttpEngine.getInstance();

	/**
	 * Takes names and values in turn; an odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated name keeps its last value.
	 */
	private static Map<String, String> params(String... namesAndValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return params;
	}

	private String post(String path, Map<String, String> params, byte[] data, int length) {
		// The method follows the body: with no bytes the call goes as GET. So /register with an
		// empty password goes as GET, and /exception with an empty text too.
		return engine.postHandle(new String[] { server + path }, length > 0 ? "POST" : "GET", params, data, length);
	}

	private <T> ApiResponse<T> call(String path, Class<T> type, Map<String, String> params, byte[] data, int length) {
		String json = post(path, params, data, length);
		// No answer from the engine gives null, not a failed response.
		return json == null ? null : ApiResponse.parse(json, type);
	}

	public ApiResponse<Void> sendSmsCode4Register(String phoneNum) {
		return call("/code", Void.class, params("TelNum", phoneNum), null, 0);
	}

	public ApiResponse<UserBO> registerByPhone(String phoneNum, String code, String password) {
		// The password travels only as the body here, not as a header.
		byte[] secret = password.getBytes(StandardCharsets.UTF_8);
		return call("/register", UserBO.class, params("TelNum", phoneNum, "Code", code), secret, secret.length);
	}

	/**
	 * Answers the passenger's unfinished order, if any.
	 */
	public ApiResponse<OrderBO> LoginPhoneBackground(String loginName, String password) {
		return call("/login", OrderBO.class, params("TelNum", loginName, "Password", password), null, 0);
	}

	public ApiResponse<UserBO> listNearbyCar(double lat, double lng) {
		return call("/nearby", UserBO.class, params("Lat", String.valueOf(lat), "Lng", String.valueOf(lng)), null, 0);
	}

	public ApiResponse<OrderBO> rentCarRequest(String phoneNum, String password, double lat, double lng, String startPos,
			String endPos, int carType, double mileage, double price) {
		return call("/order", OrderBO.class, params("TelNum", phoneNum, "Password", password, "Lat", String.valueOf(lat),
				"Lng", String.valueOf(lng), "StartPos", startPos, "EndPos", endPos, "CarType", String.valueOf(carType),
				"Mileage", String.valueOf(mileage), "Price", String.valueOf(price)), null, 0);
	}

	public ApiResponse<OrderBO> rentCarByVoiceRequest(String phoneNum, String password, double lat, double lng,
			int carType, byte[] data, int dataLen) {
		return call("/voiceOrder", OrderBO.class, params("TelNum", phoneNum, "Password", password, "Lat",
				String.valueOf(lat), "Lng", String.valueOf(lng), "CarType", String.valueOf(carType)), data, dataLen);
	}

	public ApiResponse<Void> sendVoice(String TelNum, String OrderId, byte[] data, int dataLen) {
		return call("/voice", Void.class, params("TelNum", TelNum, "OrderId", OrderId), data, dataLen);
	}

	/**
	 * The driver's next voice for the passenger, or null when there is none.
	 */
	public VoiceBO requestVoice(String TelNum, String OrderId) {
		// This answer is read by postVoiceHandle into a VoiceBO, not through ApiResponse.
		return engine.postVoiceHandle(new String[] { server + "/driverVoice" }, "GET",
				params("TelNum", TelNum, "OrderId", OrderId), null, 0);
	}

	public ApiResponse<Void> CancelOrder(String orderId) {
		return call("/cancel", Void.class, params("OrderId", orderId), null, 0);
	}

	/**
	 * Waits for the server's next push: the order once a driver has it, or event 1 (driver voice
	 * waits) or 2 (order finished).
	 */
	public ApiResponse<OrderBO> RecvUdpData() {
		// Null from UdpEngine passes on as null.
		String json = UdpEngine.getInstance().recvUdpData();
		return json == null ? null : ApiResponse.parse(json, OrderBO.class);
	}

	public void sendUdpHeartBeat(String orderId, String serverIp, int serverPort) {
		// The heartbeat is nothing but the order id's UTF-8 bytes, sent to the ip and port that
		// came with the order.
		UdpEngine.getInstance().sendUdpData(serverIp, serverPort, orderId.getBytes(StandardCharsets.UTF_8));
	}

	public ApiResponse<OrderBO> getOrderList(String phoneNum, String password) {
		return call("/orders", OrderBO.class, params("TelNum", phoneNum, "Password", password), null, 0);
	}

	public String getPhoneList() {
		// Raw text, not parsed as an ApiResponse.
		return post("/phones", null, null, 0);
	}

	public ApiResponse<Void> commentDriver(String orderId, String star) {
		return call("/comment", Void.class, params("DriverId", orderId, "Star", star), null, 0);
	}

	public ApiResponse<Void> submitSuggest(String telNum, String data) {
		return call("/suggest", Void.class, params("TelNum", telNum, "Content", data), null, 0);
	}

	/**
	 * The update XML that UpdateParser reads.
	 */
	public String getServerVersion() {
		return post("/version", null, null, 0);
	}

	public String sendException(String exception) {
		byte[] data = exception.getBytes(StandardCharsets.UTF_8);
		// Has a body, so it goes as POST unless the text is empty.
		return post("/exception", null, data, data.length);
	}
}
