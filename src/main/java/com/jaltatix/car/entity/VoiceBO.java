package com.jaltatix.car.entity;

/**
 * Coded speech; remain is 1 when the server holds more for the same order.
 */
public class VoiceBO {
	private int remain;
	/**
	 * From CarDB this is cut to the stored data_length.
	 */
	private byte[] voiceData;

	public int getRemain() {
		return remain;
	}

	public void setRemain(int remain) {
		this.remain = remain;
	}

	public byte[] getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(byte[] voiceData) {
		this.voiceData = voiceData;
	}
}
