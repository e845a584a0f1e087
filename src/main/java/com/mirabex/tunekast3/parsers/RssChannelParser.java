/*
 * Walks an RSS document with a namespace-aware pull parser. It opens an RssItem at each item start
 * tag and fills it from that item's direct children through readItemElement, which reads the text
 * fields and passes image elements to addImage. Only one item is open at a time, tracked by item
 * and itemDepth. Any exception is caught, so a broken document gives null, not a partial channel.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;
import android.util.Xml;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.norvazo.logging.LogFactory;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an RSS 2.0 feed: each item's title, link, guid, source, description and pubDate, and its
 * images from media:thumbnail, media:content (images) and image enclosures. Returns null for empty
 * or malformed input.
 */
public class RssChannelParser implements Parser<RssChannel> {

	/**
	 * The pubDate pattern is read in Locale.US, so English day and month names parse whatever the
	 * device locale is.
	 */
	private static final String RFC822 = "EEE, dd MMM yyyy HH:mm:ss Z";

	@Override
	public RssChannel parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, getName returns the local name and getNamespace the URI, which
			// readItemElement uses to tell plain RSS elements from media ones.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(content));

			RssChannel channel = new RssChannel();
			RssItem item = null;
			int itemDepth = -1;
			boolean sawChannel = false;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("channel".equals(name)) {
						sawChannel = true;
					} else if ("item".equals(name) && item == null) {
						item = new RssItem();
						itemDepth = parser.getDepth();
					} else if (item != null && parser.getDepth() == itemDepth + 1) {
						readItemElement(parser, name, item);
					}
				} else if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())
						&& parser.getDepth() == itemDepth) {
					channel.getItems().add(item);
					item = null;
				}
				event = parser.next();
			}
			return sawChannel ? channel : null;
		} catch (Exception e) {
			LogFactory.get().e(RssChannelParser.class, "can't parse rss", e);
			return null;
		}
	}

	private void readItemElement(XmlPullParser parser, String name, RssItem item) throws Exception {
		String namespace = parser.getNamespace();
		boolean plain = TextUtils.isEmpty(namespace);
		if (plain && "title".equals(name)) {
			// nextText leaves the parser on the element's end tag, so the main loop's next()
			// continues after that element.
			item.setTitle(parser.nextText().trim());
		} else if (plain && "link".equals(name)) {
			item.setLink(parser.nextText().trim());
		} else if (plain && "guid".equals(name)) {
			item.setGuid(parser.nextText().trim());
		} else if (plain && "source".equals(name)) {
			item.setSource(parser.nextText().trim());
		} else if (plain && "description".equals(name)) {
			item.setDescription(parser.nextText().trim());
		} else if (plain && "pubDate".equals(name)) {
			item.setPubDate(parseDate(parser.nextText().trim()));
		} else if (plain && "enclosure".equals(name)) {
			String type = parser.getAttributeValue(null, "type");
			if (type != null && type.startsWith("image/")) {
				addImage(parser, item);
			}
		} else if ("thumbnail".equals(name)) {
			addImage(parser, item);
		} else if ("content".equals(name) && !plain) {
			String medium = parser.getAttributeValue(null, "medium");
			String type = parser.getAttributeValue(null, "type");
			if ("image".equals(medium) || (type != null && type.startsWith("image/"))) {
				addImage(parser, item);
			}
		}
	}

	private void addImage(XmlPullParser parser, RssItem item) {
		String url = parser.getAttributeValue(null, "url");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		RssItem.ImageInfo image = new RssItem.ImageInfo();
		image.url = url;
		image.md5 = parser.getAttributeValue(null, "md5");
		image.width = toInt(parser.getAttributeValue(null, "width"));
		image.height = toInt(parser.getAttributeValue(null, "height"));
		item.addImage(image);
	}

	private static int toInt(String value) {
		try {
			// Trims first, so " 120 " gives 120; null or text such as "120px" gives 0.
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long parseDate(String value) {
		try {
			// An empty or differently formatted date throws ParseException and gives 0.
			return new SimpleDateFormat(RFC822, Locale.US).parse(value).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
