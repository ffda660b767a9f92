package net.jalvato;

import java.io.File;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher in its host, Robolectric, as a new user would meet it,
 * then saves a screenshot of the screen reached under target/ and prints its visible texts.
 * Run it with: mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity screen = host.launch();
		View root = screen.getWindow().getDecorView();
		// The decor view holds the whole window, so the screenshot and the printed texts cover
		// everything shown, bars and dialogs' host included, not only the content view.
		File shot = Host.screenshot(root, "start");
		System.out.println("Screen reached: " + screen.getClass().getSimpleName() + ", screenshot: " + shot);
		for (String text : Host.visibleTexts(root)) System.out.println("  " + text);
		// Closed only after the views have been read, since the screenshot and texts come from the
		// live window.
		host.close();
	}
}
