package com.garrania.support;

import android.content.SharedPreferences;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * The resource list {@code resVersion.xml}: its version and, per file, the MD5 and size, e.g.
 * {@code <resVersion version="2"><file name="script/main.lua" md5="..." size="120"/></resVersion>}.
 */
public class ResVersions {
	private int version = 0;
	private final Map<String, String> map = new LinkedHashMap<String, String>();
	private final HashMap<String, Long> sizeMap = new HashMap<String, Long>();

	public int getVersion() {
		return version;
	}

	/** File to MD5. */
	public Map<String, String> getMap() {
		return map;
	}

	/** File to size. */
	public HashMap<String, Long> getSizeMap() {
		return sizeMap;
	}

	/** Reads resVersion.xml out of the zip that the server sends. */
	public boolean loadFromZip(String path) {
		try {
			ZipFile zip = new ZipFile(path);
			try {
				return load(zip.getInputStream(zip.getEntry("resVersion.xml")));
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Reads a list from a file, or from the app's assets. */
	public boolean loadFromFile(String path, boolean fromAssets) {
		try {
			return load(fromAssets ? App.getContext().getAssets().open(path) : new FileInputStream(path));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean load(InputStream in) throws Exception {
		NodeList root = ServerVersions.elements(in, "resVersion");
		version = Integer.parseInt(((Element) root.item(0)).getAttribute("version"));
		NodeList files = ((Element) root.item(0)).getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element e = (Element) files.item(i);
			map.put(e.getAttribute("name"), e.getAttribute("md5"));
			sizeMap.put(e.getAttribute("name"), Long.parseLong(e.getAttribute("size")));
		}
		return true;
	}

	/** Saves file to MD5, as LoadingActivity reads it back per file. */
	public void assignToSharedpreferences(SharedPreferences.Editor editor) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
}
