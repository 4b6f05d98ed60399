/*
 * Covers two ImageHelper paths. One is the sample size picked for a wide image. The other is
 * loadPageImage against a local HTTP server that answers 300, which must give no image and leave
 * the page without a local large image.
 */
package com.dravotor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dravotor.data.KomikPages;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

	@Test
	public void aWideImageIsHalvedUntilItFitsTheContentWidth() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 3000;
		options.outHeight = 2000;
		// A width of 3000 against 1080 halves to 1500, which is still too wide, then to 750, which
		// fits, giving 4; against 3000 it already fits, giving 1, and the 10000 height never
		// binds.
		assertEquals(4, ImageHelper.calculateInSampleSize(options, 1080, 10000));
		assertEquals(1, ImageHelper.calculateInSampleSize(options, 3000, 10000));
	}

	@Test
	public void aPageAnswerOutsideTwoHundredsIsNeitherShownNorSaved() throws Exception {
		// Marks external storage as mounted so that only the status code can keep the page from
		// being saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "moved".getBytes();
			// 300 lies outside 200 to 299, so the answer must be refused even though a body is
			// sent.
			exchange.sendResponseHeaders(300, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		KomikPages page = new KomikPages();
		page.setKomikId("7");
		page.setPageId("1");
		page.setImageLargeUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/7/1/large.png");
		try {
			assertNull(ImageHelper.loadPageImage(RuntimeEnvironment.getApplication(), page));
		} finally {
			server.stop(0);
		}
		assertNull(page.getImageLargeLocal());
	}
}
