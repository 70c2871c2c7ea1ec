/*
 * Stand-in for the taxi dispatch server behind Api (HttpEngine and UdpEngine). It keeps its own
 * passengers, codes, orders and drivers (drivers from stubs/taxi/drivers.txt), answers each Api call
 * over HTTP (parameters in headers, voice and the new password in the body; login, orders and the
 * order list behind the 401 Rand challenge, which refuses a password sent in plain) and pushes
 * order news over UDP to the sender of each order's heartbeats.
 * A run or a test plays the drivers through accept, speak, move and finish; main() reads them
 * from the console.
 */
package dispatch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TaxiServer {
	static final double NEAR_KM = 2;
	static final int HEART_MS = 3000;
	static final int VERSION = 2;
	static final String UPDATE = "JaltatixCar-" + VERSION + ".apk";
	static final int WAIT = 0, RECEIVED = 1, FINISHED = 2, CANCELLED = 3;
	static final int TEXT = 0, VOICE = 1;

	/** A failed call: the answer carries the event number and this text. */
	static class Failure extends RuntimeException {
		final int event;

		Failure(int event, String message) {
			super(message);
			this.event = event;
		}
	}

	/** A call answered with this HTTP status and no body. */
	static class Status extends RuntimeException {
		final int code;

		Status(int code) {
			this.code = code;
		}
	}

	static class Driver {
		String phone, name, car, licence;
		double lat, lng, starSum;
		int stars = 1;
		Order order;
	}

	static class Order {
		int id, type, status = WAIT;
		String tel, start, end, time;
		double lat, lng;
		Driver driver;
		SocketAddress passenger;
		final List<String> pushes = new ArrayList<>();
		final Deque<byte[]> toPassenger = new ArrayDeque<>();
		final List<byte[]> toDriver = new ArrayList<>();
	}

	/** One HTTP call: its parameters (URL-encoded headers) and body. */
	class Call {
		final HttpExchange exchange;
		final byte[] body;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			body = exchange.getRequestBody().readAllBytes();
		}

		String get(String name) {
			String value = exchange.getRequestHeaders().getFirst(name);
			return value == null ? null : URLDecoder.decode(value, UTF_8);
		}

		String need(String name) {
			String value = get(name);
			if (value == null || value.isEmpty()) {
				throw new Failure(0, "no " + name);
			}
			return value;
		}

		double number(String name) {
			try {
				return Double.parseDouble(need(name));
			} catch (NumberFormatException e) {
				throw new Failure(0, "bad " + name);
			}
		}
	}

	private final HttpServer http;
	private final DatagramSocket udp;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Driver> drivers = new LinkedHashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Long> codeTimes = new HashMap<>();
	private final Map<String, String> rands = new HashMap<>();
	private final Map<Integer, Order> orders = new LinkedHashMap<>();
	private final List<String> suggestions = new ArrayList<>();
	private final List<String> reports = new ArrayList<>();

	/**
	 * Starts on the loopback address: HTTP and UDP on port (0: each on a free port).
	 */
	public TaxiServer(int port, Path driversFile) throws IOException {
		for (String line : Files.readAllLines(driversFile, UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			Driver d = new Driver();
			d.phone = f[0];
			d.name = f[1];
			d.starSum = Double.parseDouble(f[2]);
			d.car = f[3];
			d.licence = f[4];
			d.lat = Double.parseDouble(f[5]);
			d.lng = Double.parseDouble(f[6]);
			drivers.put(d.phone, d);
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		udp = new DatagramSocket(new InetSocketAddress(loopback, port));
		http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		http.createContext("/", this::exchange);
		http.start();
		Thread heartbeats = new Thread(this::heartbeats, "taxi-udp");
		heartbeats.setDaemon(true);
		heartbeats.start();
	}

	/** The address for Api's setting, such as http://127.0.0.1:8080. */
	public String url() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	public void stop() {
		http.stop(0);
		udp.close();
	}

	private static void log(String line) {
		System.out.println("[taxi] " + line);
	}

	private static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String sha1(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	private List<Driver> freeNear(double lat, double lng) {
		List<Driver> near = new ArrayList<>();
		for (Driver d : drivers.values()) {
			if (d.order == null && km(lat, lng, d.lat, d.lng) <= NEAR_KM) {
				near.add(d);
			}
		}
		return near;
	}

	private static byte[] answer(boolean success, Object event, String msg, Object obj, List<?> objList) {
		JSONObject json = new JSONObject();
		json.put("success", success);
		json.put("event", event == null ? null : String.valueOf(event));
		json.put("msg", msg);
		json.put("obj", obj);
		json.put("objList", objList);
		return json.toJSONString().getBytes(UTF_8);
	}

	private static byte[] ok(Object obj) {
		return answer(true, null, null, obj, null);
	}

	private JSONObject json(Order o) {
		JSONObject j = new JSONObject();
		j.put("order_id", String.valueOf(o.id));
		j.put("status", o.status);
		j.put("type", o.type);
		j.put("start", o.start);
		j.put("end", o.end);
		j.put("time", o.time);
		j.put("driver_cnt", freeNear(o.lat, o.lng).size());
		j.put("ip", udp.getLocalAddress().getHostAddress());
		j.put("port", udp.getLocalPort());
		j.put("heart", HEART_MS);
		Driver d = o.driver;
		if (d != null) {
			j.put("name", d.name);
			j.put("star", star(d));
			j.put("car_desc", d.car);
			j.put("car_licence", d.licence);
			j.put("driver_num", d.phone);
			j.put("lat", d.lat);
			j.put("lng", d.lng);
		}
		return j;
	}

	private static String star(Driver d) {
		return String.format("%.1f", d.starSum / d.stars);
	}

	private void exchange(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			Call call = new Call(exchange);
			synchronized (this) {
				body = answer(call, exchange.getRequestURI().getPath());
			}
		} catch (Failure f) {
			body = answer(false, f.event, f.getMessage(), null, null);
		} catch (Status s) {
			status = s.code;
			body = new byte[0];
		} catch (RuntimeException e) {
			body = answer(false, 0, e.toString(), null, null);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private byte[] answer(Call c, String path) {
		switch (path) {
		case "/code":
			return sendCode(c.need("TelNum"));
		case "/register":
			return register(c);
		case "/login": {
			Order o = openOrderOf(signIn(c));
			return ok(o == null ? null : json(o));
		}
		case "/nearby": {
			List<JSONObject> cars = new ArrayList<>();
			for (Driver d : freeNear(c.number("Lat"), c.number("Lng"))) {
				JSONObject car = new JSONObject();
				car.put("lat", d.lat);
				car.put("lng", d.lng);
				cars.add(car);
			}
			return answer(true, null, null, null, cars);
		}
		case "/order":
			return order(c, TEXT);
		case "/voiceOrder":
			return order(c, VOICE);
		case "/voice": {
			Order o = passengersOrder(c, true);
			if (o.status != RECEIVED) {
				throw new Failure(7, "order " + o.id + " has no driver yet");
			}
			if (c.body.length == 0) {
				throw new Failure(0, "no voice");
			}
			o.toDriver.add(c.body);
			log("order " + o.id + ": " + c.body.length + " bytes of voice for the driver");
			return ok(null);
		}
		case "/driverVoice": {
			Order o;
			try {
				o = passengersOrder(c, false);
			} catch (Failure f) {
				throw new Status(404); // a refusal is no voice: only a status other than 200 fails the call
			}
			byte[] voice = o.toPassenger.poll();
			if (voice == null) {
				throw new Status(404);
			}
			c.exchange.getResponseHeaders().set("Remain", o.toPassenger.isEmpty() ? "0" : "1");
			return voice;
		}
		case "/cancel": {
			Order o = open(c.need("OrderId"));
			o.status = o.driver == null ? CANCELLED : FINISHED;
			if (o.driver != null) {
				o.driver.order = null;
			}
			log("order " + o.id + (o.driver == null ? " cancelled" : " ended by the passenger"));
			return ok(null);
		}
		case "/orders": {
			String tel = signIn(c);
			List<JSONObject> list = new ArrayList<>();
			for (Order o : orders.values()) {
				if (o.tel.equals(tel)) {
					list.add(json(o));
				}
			}
			return answer(true, null, null, null, list);
		}
		case "/phones":
			return new JSONArray(new ArrayList<Object>(drivers.keySet())).toJSONString().getBytes(UTF_8);
		case "/comment":
			return comment(c);
		case "/suggest": {
			String suggestion = c.get("TelNum") + ": " + c.need("Content");
			suggestions.add(suggestion);
			log("suggestion from " + suggestion);
			return ok(null);
		}
		case "/version":
			return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n\t<version>" + VERSION + "</version>\n\t<name>"
					+ UPDATE + "</name>\n\t<url>http://" + c.exchange.getRequestHeaders().getFirst("Host") + "/download/"
					+ UPDATE + "</url>\n\t<title>Jaltatix Car " + VERSION + "</title>\n\t<info>A new version is ready."
					+ "</info>\n</update>\n").getBytes(UTF_8);
		case "/download/" + UPDATE:
			return ("Jaltatix Car " + VERSION + " update package (taxi server stand-in)\n").getBytes(UTF_8);
		case "/exception": {
			String report = new String(c.body, UTF_8);
			reports.add(report);
			log("exception report: " + report);
			return ok(null);
		}
		default:
			throw new Failure(0, "unknown call " + path);
		}
	}

	private byte[] sendCode(String tel) {
		if (!tel.matches("1\\d{10}")) {
			throw new Failure(0, "not a phone number: " + tel);
		}
		Long last = codeTimes.get(tel);
		if (last != null && System.currentTimeMillis() - last < 60000) {
			throw new Failure(9, "a code went to " + tel + " less than a minute ago");
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(tel, code);
		codeTimes.put(tel, System.currentTimeMillis());
		log("SMS to " + tel + ": your verification code is " + code);
		return ok(null);
	}

	private byte[] register(Call c) {
		String tel = c.need("TelNum"), code = codes.get(tel);
		if (code == null) {
			throw new Failure(1, "no code went to " + tel);
		}
		if (!code.equals(c.get("Code"))) {
			throw new Failure(2, "wrong code for " + tel);
		}
		String password = new String(c.body, UTF_8);
		if (password.isEmpty()) {
			throw new Failure(0, "no Password");
		}
		passwords.put(tel, password);
		codes.remove(tel);
		log(tel + " registered");
		JSONObject user = new JSONObject();
		user.put("phoneNum", tel);
		return ok(user);
	}

	/**
	 * The caller's phone number once its auth answers this number's last Rand; else a new Rand
	 * with 401.
	 */
	private String signIn(Call c) {
		String tel = c.need("TelNum"), password = passwords.get(tel);
		if (password == null) {
			throw new Failure(3, tel + " is not registered");
		}
		if (c.get("Password") != null) {
			throw new Failure(0, "the password went in plain");
		}
		String rand = rands.remove(tel), auth = c.get("auth");
		if (rand == null || auth == null) {
			rand = Long.toString(random.nextLong() & Long.MAX_VALUE);
			rands.put(tel, rand);
			c.exchange.getResponseHeaders().set("Rand", rand);
			throw new Status(401);
		}
		if (!auth.equals(sha1(tel + password + rand))) {
			throw new Failure(4, "wrong password for " + tel);
		}
		return tel;
	}

	private Order openOrderOf(String tel) {
		for (Order o : orders.values()) {
			if (o.tel.equals(tel) && (o.status == WAIT || o.status == RECEIVED)) {
				return o;
			}
		}
		return null;
	}

	private Order open(String orderId) {
		Order o = orders.get(toInt(orderId));
		if (o == null || (o.status != WAIT && o.status != RECEIVED)) {
			throw new Failure(6, "no open order " + orderId);
		}
		return o;
	}

	private Order passengersOrder(Call c, boolean open) {
		String id = c.need("OrderId");
		Order o = open ? open(id) : orders.get(toInt(id));
		if (o == null || !o.tel.equals(c.get("TelNum"))) {
			throw new Failure(6, "no order " + id + " of " + c.get("TelNum"));
		}
		return o;
	}

	private byte[] order(Call c, int type) {
		String tel = signIn(c);
		Order o = new Order();
		o.tel = tel;
		o.type = type;
		o.lat = c.number("Lat");
		o.lng = c.number("Lng");
		if (openOrderOf(tel) != null) {
			throw new Failure(5, tel + " has an open order");
		}
		if (type == TEXT) {
			o.start = c.need("StartPos");
			o.end = c.need("EndPos");
		} else if (c.body.length == 0) {
			throw new Failure(0, "no voice");
		} else {
			o.toDriver.add(c.body);
		}
		int near = freeNear(o.lat, o.lng).size();
		if (near == 0) {
			JSONObject none = new JSONObject();
			none.put("driver_cnt", 0);
			return ok(none);
		}
		o.id = orders.size() + 1;
		o.time = LocalDateTime.now().withNano(0).toString();
		orders.put(o.id, o);
		log("order " + o.id + " from " + tel + (type == TEXT ? ": " + o.start + " -> " + o.end : ": by voice") + ", "
				+ near + " free drivers near");
		return ok(json(o));
	}

	private byte[] comment(Call c) {
		String id = c.need("DriverId");
		Order o = orders.get(toInt(id));
		if (o == null || o.driver == null) {
			throw new Failure(6, "no order " + id + " with a driver");
		}
		int star = toInt(c.need("Star"));
		if (star < 1 || star > 5) {
			throw new Failure(8, "bad star " + c.get("Star"));
		}
		o.driver.starSum += star;
		o.driver.stars++;
		log("order " + o.id + ": " + star + " stars for " + o.driver.name);
		return ok(null);
	}

	private void heartbeats() {
		byte[] buffer = new byte[64];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				Order o = orders.get(toInt(new String(packet.getData(), 0, packet.getLength(), UTF_8)));
				if (o != null) {
					o.passenger = packet.getSocketAddress();
					flush(o);
				}
			}
		}
	}

	/** Sends the message now if the order's heartbeats have come, else with the first one. */
	private void push(Order o, byte[] message) {
		o.pushes.add(new String(message, UTF_8));
		flush(o);
	}

	private void flush(Order o) {
		if (o.passenger == null) {
			return;
		}
		for (String message : o.pushes) {
			byte[] data = message.getBytes(UTF_8);
			try {
				udp.send(new DatagramPacket(data, data.length, o.passenger));
			} catch (IOException e) {
				log("push to " + o.passenger + " failed: " + e);
			}
		}
		o.pushes.clear();
	}

	// The drivers' side

	public synchronized void accept(String orderId, String driverPhone) {
		Order o = open(orderId);
		Driver d = drivers.get(driverPhone);
		if (o.driver != null || d == null || d.order != null) {
			throw new IllegalStateException("driver " + driverPhone + " cannot take order " + orderId);
		}
		o.status = RECEIVED;
		o.driver = d;
		d.order = o;
		log(d.name + " took order " + o.id);
		push(o, ok(json(o)));
	}

	/** Coded voice from the order's driver to its passenger. */
	public synchronized void speak(String orderId, byte[] voice) {
		Order o = open(orderId);
		if (o.driver == null) {
			throw new IllegalStateException("order " + orderId + " has no driver");
		}
		o.toPassenger.add(voice);
		push(o, answer(true, 1, "driver voice waits", null, null));
	}

	public synchronized void move(String driverPhone, double lat, double lng) {
		Driver d = drivers.get(driverPhone);
		d.lat = lat;
		d.lng = lng;
		if (d.order != null) {
			push(d.order, ok(json(d.order)));
		}
	}

	public synchronized void finish(String orderId) {
		Order o = open(orderId);
		if (o.driver == null) {
			throw new IllegalStateException("order " + orderId + " has no driver");
		}
		o.status = FINISHED;
		o.driver.order = null;
		log(o.driver.name + " finished order " + o.id);
		push(o, answer(true, 2, "order finished", null, null));
	}

	/** The passenger's voice for the order's driver since the last call, the voice order's first. */
	public synchronized List<byte[]> heard(String orderId) {
		Order o = orders.get(toInt(orderId));
		List<byte[]> voice = new ArrayList<>(o.toDriver);
		o.toDriver.clear();
		return voice;
	}

	/** The last code that the server would have sent by SMS. */
	public synchronized String code(String phone) {
		return codes.get(phone);
	}

	public synchronized String star(String driverPhone) {
		return star(drivers.get(driverPhone));
	}

	public synchronized List<String> suggestions() {
		return new ArrayList<>(suggestions);
	}

	public synchronized List<String> reports() {
		return new ArrayList<>(reports);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		TaxiServer server = new TaxiServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/taxi/drivers.txt"));
		log("taxi server stand-in at " + server.url() + ", UDP port " + server.udpPort() + ", drivers "
				+ server.drivers.keySet());
		log("commands: accept <order> <driver phone> | speak <order> <speex file> | move <driver phone> <lat> <lng>"
				+ " | finish <order> | heard <order> <file>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "accept":
					server.accept(w[1], w[2]);
					break;
				case "speak":
					server.speak(w[1], Files.readAllBytes(Paths.get(w[2])));
					break;
				case "move":
					server.move(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]));
					break;
				case "finish":
					server.finish(w[1]);
					break;
				case "heard": {
					ByteArrayOutputStream voice = new ByteArrayOutputStream();
					for (byte[] part : server.heard(w[1])) {
						voice.write(part);
					}
					Files.write(Paths.get(w[2]), voice.toByteArray());
					log(voice.size() + " bytes written to " + w[2]);
					break;
				}
				default:
					log("unknown command " + w[0]);
				}
			} catch (RuntimeException e) {
				log(String.valueOf(e.getMessage()));
			}
		}
	}
}
