package com.jaltatix.car.audio;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * The app's 4 kbit/s speech codec: each 20 ms frame of 8 kHz 16-bit mono PCM (320 bytes) becomes
 * 10 bytes of narrowband Speex at quality 1, and back. Encoder and decoder keep state between
 * frames, so calls are serialised.
 */
public class Vocoder {
	/**
	 * 20 ms at 8000 samples a second is 160 samples of 2 bytes: 320.
	 */
	public static final int FrameRawSize = 320;
	/**
	 * 4000 bit/s for 20 ms is 80 bits: 10 bytes.
	 */
	public static final int FrameCodeSize = 10;

	private static final SpeexEncoder encoder = new SpeexEncoder();
	private static final SpeexDecoder decoder = new SpeexDecoder();

	static {
		// Mode 0 is narrowband, then quality 1, 8000 Hz and one channel.
		encoder.init(0, 1, 8000, 1);
		decoder.init(0, 8000, 1, false);
	}

	/**
	 * Returns the number of code bytes written, or 0 when the frame could not be encoded.
	 */
	public static synchronized int Encode(byte[] pcm, byte[] code) {
		// Only the first FrameRawSize bytes of pcm are coded; pcm must hold at least that many.
		if (!encoder.processData(pcm, 0, FrameRawSize)) {
			return 0;
		}
		return encoder.getProcessedData(code, 0);
	}

	/**
	 * Returns the number of PCM bytes written, or 0 when the code is corrupt.
	 */
	public static synchronized int Decode(byte[] code, byte[] pcm) {
		try {
			// code must hold one whole frame of FrameCodeSize bytes.
			decoder.processData(code, 0, FrameCodeSize);
		} catch (StreamCorruptedException e) {
			return 0;
		}
		return decoder.getProcessedData(pcm, 0);
	}
}
