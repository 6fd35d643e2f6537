package com.garrania.support;

public class Content {
	/** The app's QQ id, kept as a placeholder. */
	public static final String APP_ID = "YOUR_APP_ID";
}
