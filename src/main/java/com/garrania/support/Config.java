package com.garrania.support;

/** The update settings that LoadingActivity reads and writes. */
public class Config {
	public static final String TARGET_DEFAULT = "android";
	public static final String RESOLUTION_DEFAULT = "800x480";
	public static final String VER_TAG_DEFAULT = "release";
	public static final int APK_VERSION_DEFAULT = 0;

	public static String TARGET = TARGET_DEFAULT;
	public static String RESOLUTION = RESOLUTION_DEFAULT;
	public static String VER_TAG = VER_TAG_DEFAULT;
	public static int APK_VERSION = APK_VERSION_DEFAULT;

	/** The update server; LoadingActivity.init() sets it. */
	public static String URL_ROOT = "";
	/** The resource root of the server version file's item. */
	public static String URL_RESOURCE_ROOT = "";
	/** The update folder, ending with a separator. */
	public static String APP_DATA_PATH = "";
	/** The folder of the server version files, one folder a tag. */
	public static final String SERVER_VERSION_FILE_DIR = "sanguoUpgrade/cn/xml/";
	/** The server version file; init() sets it to the folder, the tag and the file name. */
	public static String SERVER_VERSION_FILE_PATH = SERVER_VERSION_FILE_DIR;
	public static final String SERVER_VERSION_FILE_NAME = "serverVersion.xml";
	/** The resource list bundled with the app, in its assets. */
	public static final String RESOURCE_VERSION_SAVE_PATH = "resVersion.xml";
	/** Where the server's resource list is saved, under APP_DATA_PATH. */
	public static final String RESOURCE_VERSION_LOAD_PATH = "resVersion.zip";
}
