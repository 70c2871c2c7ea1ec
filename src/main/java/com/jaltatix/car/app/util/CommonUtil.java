package com.jaltatix.car.app.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CommonUtil {
	/**
	 * The text's UTF-8 bytes as a stream.
	 */
	public static InputStream getStringStream(String text) {
		// UTF-8, the encoding UpdateParser declares when it reads such a stream.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
