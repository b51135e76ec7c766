/*
 * Launches the app, opens its navigation drawer and lets the main looper run for a second so the
 * drawer settles. It then prints the text of every visible, non-empty TextView in the window and
 * saves a PNG of the window's decor view. It asserts nothing. Native graphics mode makes drawing
 * to the Canvas produce real pixels.
 */
package com.alrotec;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the app from its launcher against the server stand-in; prints what the landing page shows
 * and writes its screenshot to landing.png. Run with mvn test -Dtest=Start.
 */
@GraphicsMode(NATIVE)
public class Start extends AppRunner {
	@Test
	public void landingPage() throws Exception {
		// Prints the server address the run uses, read from the alrotec.server system property.
		System.out.println("Server stand-in at " + System.getProperty("alrotec.server"));
		LandingPageActivity landing = start();
		((DrawerLayout) landing.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = landing.getWindow().getDecorView();
		System.out.println("Landing page (" + landing.getClass().getSimpleName() + "), its drawer open, shows:");
		print(root);
		// The bitmap takes the root's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("landing.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: landing.png");
	}

	/**
	 * Depth-first walk in child order. A GONE view is skipped with its whole subtree, while
	 * INVISIBLE views are still printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() == View.GONE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
