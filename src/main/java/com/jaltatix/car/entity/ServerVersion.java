package com.jaltatix.car.entity;

/**
 * The newest version that the server offers: its code, file name, download address and notice.
 */
public class ServerVersion {
	/**
	 * 0 when the update XML has no version element.
	 */
	private int version;
	private String name;
	/**
	 * As given in the XML; nothing here checks it.
	 */
	private String url;
	private String title;
	private String info;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
