/*
 * Drives a full app start under Robolectric with native graphics: a ComicService is started for
 * the application context and MainActivity is launched through AppStart. The run waits until the
 * catalogue list's adapter holds more than one row, then settles. It then forces a 1080 by 1920
 * measure and layout on the decor view, prints every non-empty shown TextView, and renders the
 * same decor into a PNG. The service is stopped in the finally block whichever step throws.
 */
package com.dravotor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import comicservice.ComicService;

/**
 * The README's start command, not a test: launches the app as the launcher would against the comic
 * service stand-in, lets the home list load, prints what the screen shows and writes a screenshot.
 * Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ComicService service = AppStart.startService(RuntimeEnvironment.getApplication());
		System.out.println("comic service stand-in at " + service.getBaseUrl());
		try {
			MainActivity activity = AppStart.launch(MainActivity.class);
			System.out.println("started " + activity.getClass().getName());
			ListView list = (ListView) activity.findViewById(R.id.cataloge_listView);
			// A count above 1 is the condition, so an adapter with a single row still waits; the
			// second argument is the 30000 limit handed to waitUntil.
			AppStart.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 30000);
			AppStart.settle(3000);
			View decor = activity.getWindow().getDecorView();
			// Measuring and laying out at exactly 1080 by 1920 gives every view a size that
			// matches the bitmap drawn below, so findShown and draw see the same screen the
			// picture holds.
			decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 1080, 1920);
			System.out.println("the screen shows:");
			for (TextView text : AppStart.findShown(decor, TextView.class)) {
				if (text.getText().length() > 0) {
					System.out.println("  " + text.getText());
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			// In NATIVE graphics mode, drawing onto the ARGB_8888 bitmap through a Canvas produces
			// real pixels.
			decor.draw(new Canvas(bitmap));
			// The relative path resolves against the working directory, and FileOutputStream
			// throws if the target directory does not exist.
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			service.stop();
		}
	}
}
