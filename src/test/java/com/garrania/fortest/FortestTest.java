/*
 * Checks that Fortest takes a configuration only when isTest is true and the given device id
 * appears in nameList, and that its URL check and tag follow from that.
 */
package com.garrania.fortest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FortestTest {
	private static final String CONFIG = "{\"isTest\":true,\"nameList\":\"d1,d2\",\"testURL\":\"http://127.0.0.1/t\",\"tag\":\"beta\"}";

	@Test
	public void onlyListedDevicesInTestModeTakeTheConfig() {
		Fortest f = new Fortest();
		f.setConfig(CONFIG, "d2");
		assertTrue(f.isValid() && f.urlIsValid());
		assertEquals("http://127.0.0.1/t", f.getURL());
		assertEquals("beta", f.getTag());

		// d3 is absent from nameList "d1,d2", so neither the configuration nor its URL counts.
		f.setConfig(CONFIG, "d3");
		assertFalse(f.isValid() || f.urlIsValid());
		// Replacing "true" turns isTest off, which alone is enough to reject the listed d2.
		f.setConfig(CONFIG.replace("true", "false"), "d2");
		assertFalse(f.isValid());
		// With no testURL or tag, even a listed device in test mode is not valid, and getTag falls
		// back to "test".
		f.setConfig("{\"isTest\":true,\"nameList\":\"d1\"}", "d1");
		assertFalse(f.isValid());
		assertEquals("test", f.getTag());
		f.setConfig("", "d1");
		assertFalse(f.isValid());
	}
}
