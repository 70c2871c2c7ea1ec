/*
 * Walks the XML with a pull parser and fills one ServerVersion from every start tag named version,
 * name, url, title or info, at any depth. Other tags are skipped, and a later tag with the same
 * name overwrites the earlier value.
 */
package com.jaltatix.car.entity;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the server's update XML: an element holding version, name, url, title and info.
 */
public class UpdateParser {
	public static ServerVersion parser(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		ServerVersion version = new ServerVersion();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if ("version".equals(tag)) {
				// parseInt throws NumberFormatException on a non-numeric version, and nextText
				// throws when an element holds child tags. Both pass to the caller.
				version.setVersion(Integer.parseInt(parser.nextText().trim()));
			} else if ("name".equals(tag)) {
				version.setName(parser.nextText().trim());
			} else if ("url".equals(tag)) {
				version.setUrl(parser.nextText().trim());
			} else if ("title".equals(tag)) {
				version.setTitle(parser.nextText().trim());
			} else if ("info".equals(tag)) {
				version.setInfo(parser.nextText().trim());
			}
		}
		// Fields whose tags never appeared stay null, and version stays 0.
		return version;
	}
}
