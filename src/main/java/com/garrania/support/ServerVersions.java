package com.garrania.support;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The server version file: one item per target, resolution and tag, e.g.
 * {@code <item target="android" resolution="800x480" tag="release" version="2" apk="..." res="..."/>}.
 */
public class ServerVersions {
	public static class VersionItem {
		String target;
		String resolution;
		String tag;
		/** The newest APK's version code. */
		public int versin;
		public String APKUrl;
		/** The resource root, ending with a separator. */
		public String ResUrl;
	}

	private final List<VersionItem> items = new ArrayList<VersionItem>();

	public boolean loadFromFile(String path) {
		try {
			NodeList nodes = elements(new FileInputStream(path), "item");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				VersionItem vi = new VersionItem();
				vi.target = e.getAttribute("target");
				vi.resolution = e.getAttribute("resolution");
				vi.tag = e.getAttribute("tag");
				vi.versin = Integer.parseInt(e.getAttribute("version"));
				vi.APKUrl = e.getAttribute("apk");
				vi.ResUrl = e.getAttribute("res");
				items.add(vi);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public VersionItem findItem(String target, String resolution, String tag) {
		for (VersionItem vi : items) {
			if (vi.target.equals(target) && vi.resolution.equals(resolution) && vi.tag.equals(tag)) {
				return vi;
			}
		}
		return null;
	}

	/** The elements of one name in an XML stream, which it closes. */
	static NodeList elements(InputStream in, String name) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(name);
		} finally {
			in.close();
		}
	}
}
