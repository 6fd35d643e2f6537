/*
 * Launches the app at TowerActivity under Robolectric, with an UpdateServer serving
 * stubs/server/www, and steps the main looper by hand for up to 20 seconds. After each step it
 * prints the visible texts of the screen, or of a showing dialog, whenever they change, and
 * presses OK on any showing dialog. It stops once TowerActivity starts GameActivity, which it then
 * creates. The server is stopped in every case.
 */
package com.cn.garrania.sanguo.qq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrania.support.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.UpdateServer;

/**
 * The start (see README): TowerActivity under Robolectric, its host, against the server stand-in
 * of stubs/ with its data in stubs/server/www. Prints what the screen shows each time it changes,
 * presses OK on an update dialog as the user would, and saves a picture of the loading screen with
 * its tip to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		UpdateServer server = new UpdateServer(new File("stubs/server/www"));
		try {
			Activity screen = Robolectric.buildActivity(TowerActivity.class).setup().get();
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			String shown = "";
			// When the 20 seconds run out, the loop ends and the method returns without failing.
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
				// When the looper is idle, a 20 ms sleep gives background threads time to post
				// work; otherwise tasks run one at a time so each intermediate screen state can be
				// seen.
				if (main.isIdle()) {
					Thread.sleep(20);
				} else {
					main.runOneTask();
				}
				Dialog dlg = ShadowDialog.getLatestDialog();
				// getLatestDialog can return a dialog that has already been dismissed, so
				// isShowing decides whether it counts.
				boolean dialog = dlg != null && dlg.isShowing();
				// A line reads like "TowerActivity + dialog: [text] [OK] ", taking texts from the
				// dialog's views while one shows.
				String now = screen.getClass().getSimpleName() + (dialog ? " + dialog: " : ": ")
						+ texts(dialog ? dlg.getWindow().getDecorView() : screen.getWindow().getDecorView());
				if (!now.equals(shown)) {
					System.out.println(now);
					shown = now;
					// The picture is retaken on every change while the tip has text, so the file
					// keeps the last such state.
					TextView tip = (TextView) screen.findViewById(R.id.tipTex);
					if (tip != null && tip.getText().length() > 0) {
						picture(screen.getWindow().getDecorView(), new File("target/screen.png"));
					}
				}
				if (dialog) {
					System.out.println("  [the user presses OK]");
					// OK is clicked on each pass for as long as a dialog shows.
					dlg.getWindow().findViewById(R.id.btn_ok).performClick();
				}
				// getNextStartedActivity consumes the intent, so a start of any other activity is
				// dropped.
				Intent next = shadowOf(screen).getNextStartedActivity();
				if (next != null && next.getComponent() != null
						&& next.getComponent().getClassName().equals(GameActivity.class.getName())) {
					// The activity is built with the started intent so it receives that intent's
					// extras.
					screen = Robolectric.buildActivity(GameActivity.class, next).setup().get();
					System.out.println("GameActivity: the game screen (the engine is a stand-in and draws nothing)");
					return;
				}
			}
		} finally {
			server.stop();
		}
	}

	/** The texts of the visible text views and buttons under view. */
	private static String texts(View view) {
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Buttons are TextViews, so they are caught here before the ViewGroup case.
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			return text.isEmpty() ? "" : "[" + text + "] ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static void picture(View view, File file) throws Exception {
		// The view is measured and laid out at its current size before drawing; a zero width or
		// height makes createBitmap throw.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getWidth(), view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target folder must already exist.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
