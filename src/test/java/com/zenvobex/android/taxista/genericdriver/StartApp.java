/*
 * Follows the app from its launcher through every screen it forwards to. Each intent is built as
 * an activity until none is left, and then the main looper is idled. The test prints every visible
 * text in the last window and draws its decor view into a PNG. Native graphics mode makes that
 * drawing produce real pixels.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host: the stand-in server, then the launcher activity
 * and each screen it leads to. Prints the screen reached and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// reset starts the server if it is not running; its HTTP port is printed so it can be
		// reached while the test runs.
		System.out.println("Server: " + TestHost.reset().httpPort());
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next;
		// Each started intent is built as its activity with that intent, so screens that start
		// another screen right away are passed through until one starts nothing.
		while ((next = shadowOf(TestHost.app()).getNextStartedActivity()) != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		TestHost.idle();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out width and height.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The relative path resolves against the directory the test runs in.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}

	private static void print(View view) {
		// isShown also checks the ancestors, so a hidden view and everything under it is skipped.
		if (!view.isShown()) return;
		// Any non-empty TextView, buttons included, is printed on its own line, indented by two
		// spaces.
		if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
