/*
 * Launches the app through Host and steps it until the top activity has stayed the same for over 3
 * s, or until 30 s have passed. It then saves the top screen as a PNG and prints the screen's
 * class and title.
 */
package com.zenmelia.im;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app the way Android does, Robolectric being its host,
 * follows it until its screen settles, prints that screen with its title and writes a screenshot
 * to target/screenshot.png. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		// One-slot arrays let the lambda update these values between steps.
		Activity[] last = { null };
		long[] since = { System.currentTimeMillis() };
		// Settled: the same screen on top for 3 s (the loading screen alone waits 2 s).
		host.await(() -> {
			if (host.top() != last[0]) {
				last[0] = host.top();
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 3000;
		}, 30000);
		// The result of await is ignored, so after 30 s the screenshot shows whatever screen is on
		// top.
		File file = new File("target/screenshot.png");
		host.screenshot(file);
		System.out.println("Screen: " + host.top().getClass().getSimpleName() + ", title: "
				+ Host.title(host.top()) + ", screenshot: " + file.getAbsolutePath());
	}
}
