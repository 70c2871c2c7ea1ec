/*
 * A plain mutable bean that carries one taxi order between the server's JSON, CarDB rows and the
 * app's screens. fastjson binds JSON keys through the getter and setter names, so renaming an
 * accessor changes which key is read. status takes the STATUS_ values and type the TYPE_ values.
 * The driver fields and position fill in only once a driver takes the order, so code reading them
 * must allow null. data and dataLength travel together: only the first dataLength bytes are valid
 * voice.
 */
package com.jaltatix.car.entity;

/**
 * A taxi order: as the server answers it (id, driver count, UDP ip, port and heartbeat period,
 * then the driver who took it) and as CarDB keeps it (start, end, voice, time).
 */
public class OrderBO {
	/**
	 * The order's states, in the order an order passes through them. CarDB stores the number
	 * unchanged in its state column, and setLastNoteState writes these values too.
	 */
	public static final int STATUS_WAIT = 0;
	public static final int STATUS_RECEIVED = 1;
	public static final int STATUS_FINISHED = 2;

	/**
	 * How the order was placed. CarDB saves TYPE_VOICE as isaudio 1, and anything else comes back
	 * as TYPE_TEXT.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_VOICE = 1;

	/**
	 * The server's order id; for notes loaded from CarDB it is instead the table's row id, as
	 * text.
	 */
	private String order_id;
	private int status;
	private int type;
	private String ip;
	private int port;
	private int heart;
	private int driver_cnt;
	private String name;
	private String star;
	private String car_desc;
	private String car_licence;
	/**
	 * The driver's phone number, which CarDB saves as driver_tel.
	 */
	private String driver_num;
	/** The driver's position: null until it comes. */
	private Double lat;
	/**
	 * Like lat, stays null until the driver's position comes; CarDB keeps the null as SQL NULL.
	 */
	private Double lng;
	private String start;
	private String end;
	private String time;
	/**
	 * Coded voice whose array may be longer than the speech. Read only dataLength bytes; CarDB
	 * trims to that length when loading.
	 */
	private byte[] data;
	private int dataLength;

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getHeart() {
		return heart;
	}

	public void setHeart(int heart) {
		this.heart = heart;
	}

	public int getDriver_cnt() {
		return driver_cnt;
	}

	public void setDriver_cnt(int driver_cnt) {
		this.driver_cnt = driver_cnt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getCar_desc() {
		return car_desc;
	}

	public void setCar_desc(String car_desc) {
		this.car_desc = car_desc;
	}

	public String getCar_licence() {
		return car_licence;
	}

	public void setCar_licence(String car_licence) {
		this.car_licence = car_licence;
	}

	public String getDriver_num() {
		return driver_num;
	}

	public void setDriver_num(String driver_num) {
		this.driver_num = driver_num;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}
}
