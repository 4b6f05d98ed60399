/*
 * Exercises the app's older network and storage layers against a local ComicService, which records
 * each request it receives. retrieve drives a DModel the way callers do and waits for its success
 * callback. send posts a BaseRequest synchronously and returns the response body. The tests cover
 * the update and system-message models, sync requests and their storage in DatabaseHelper, the
 * notification path to the viewer, and KomikModel persistence. They also cover Logger's size cap,
 * multipart bodies from three senders, the callback thread of an async fetch, helper reuse after a
 * failure, and a Komik's active flag through JSON.
 */
package com.aldadex.app.dravotor.v3.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.util.DravoTorUtil;
import com.aldadex.app.dravotor.v3.ds.Komik;
import com.aldadex.http.DHTTPConnection;
import com.aldadex.http.DHTTPConnectionCallback;
import com.aldadex.http.DHTTPRequest;
import com.dravotor.AppStart;
import com.dravotor.MainActivity;
import com.dravotor.helper.APIHelper;
import com.dravotor.helper.DatabaseHelper;
import com.dravotor.helper.HTTPConnectHelper;
import com.dravotor.model.BaseRequest;
import com.dravotor.model.GetUpdateRequest;
import com.dravotor.model.SyncKomikRequest;
import com.dravotor.model.SyncPagesRequest;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import comicservice.ComicService;
import dhttp.DHttpConnection;
import dhttp.DHttpConnectionDelegate;
import dhttp.DHttpRequest;
import dhttp.DUrl;
import dmodel.DModel;
import dmodel.DModelDelegate;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ComicService service;

	@Before
	public void startService() throws Exception {
		service = AppStart.startService(context);
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Retrieves the model's answer as its callers do, through DModel.retrieve. */
	private <T> BDBModelResponse<T> retrieve(DModel<DHttpRequest, BDBModelResponse<T>, String> model) {
		List<BDBModelResponse<T>> answers = new CopyOnWriteArrayList<BDBModelResponse<T>>();
		model.retrieve(0, new DModelDelegate<DHttpRequest, BDBModelResponse<T>, String>() {
			@Override
			public void starting(DHttpRequest request) {
			}

			@Override
			public void success(BDBModelResponse<T> results) {
				answers.add(results);
			}

			@Override
			public void failed(String error) {
				// A failure is never expected here, so it is raised as an AssertionError inside
				// the delegate.
				throw new AssertionError(error);
			}
		});
		// Polls the main looper, so a success posted there is delivered.
		AppStart.waitUntil(() -> !answers.isEmpty(), 10000);
		return answers.get(0);
	}

	private byte[] send(BaseRequest request) {
		DHTTPConnection connection = new DHTTPConnection();
		// connectSync returns the HTTP status; the body is only used after a 200.
		assertEquals(200, connection.connectSync(request));
		return connection.getResultData();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void updateAndSystemMessageModelsAnswerThroughRetrieve() {
		BDBModelResponse<Komik> update = retrieve(new UpdateModel(context));
		assertEquals(1, update.getStatusCode());
		// The service's newest komik is id 20 with four pages.
		assertEquals("20", update.getData().getId());
		assertEquals("Angkot", update.getData().getSubtitle());
		assertEquals(4, update.getData().getPages().length);

		assertEquals("Selamat datang di DravoTor!", retrieve(new SystemMessageModel(context)).getData().getMessage());
		// The first system-message request gets the welcome message and the second gets null data,
		// so the service answers with the message only once.
		assertNull(retrieve(new SystemMessageModel(context)).getData());
	}

	@Test
	public void syncRequestsSendTheLastIdsAndTheirAnswersAreStoredAndGetUpdateNotifies() throws Exception {
		// The sync requests take an Activity, and a plain created one is enough.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		assertTrue(APIHelper.insertSyncResult(context, send(new SyncKomikRequest(activity))));
		assertTrue(APIHelper.insertSyncResult(context, send(new SyncPagesRequest(activity))));
		// The first two syncs insert new rows and return true; the third komik sync sends the last
		// stored id, gets nothing new and returns false.
		assertFalse(APIHelper.insertSyncResult(context, send(new SyncKomikRequest(activity))));
		assertNull(ComicService.first(service.requests.get(0), "device_last_id"));
		// Request 0 is the first komik sync, sent with no stored id; request 2 is the third sync,
		// which carries 20, the newest id stored by the first.
		assertEquals("20", ComicService.first(service.requests.get(2), "device_last_id"));

		DatabaseHelper db = new DatabaseHelper(context);
		db.open();
		assertEquals(20, db.getKomiks().length);
		assertEquals(4, db.getKomikPages("20").length);
		assertEquals("2004", db.getLastKomikPagesId());
		db.close();
		// a failed komik insert fails the sync even when its pages go in
		assertFalse(APIHelper.insertSyncResult(context, ("{\"status\":\"1\",\"data\":{\"komik\":[],"
				+ "\"pages\":[{\"id\":\"9001\",\"komik_id\":\"20\",\"page_id\":\"9\"}]}}").getBytes()));

		// Parses the update answer and posts the notification for komik 20.
		APIHelper.handleGetUpdateRequest(context, send(new GetUpdateRequest(context)));
		assertEquals("#20 Angkot", shadowOf(notifications().get(0)).getContentText());
	}

	@Test
	public void v3KomikNotificationOpensTheViewer() {
		Komik komik = retrieve(new UpdateModel(context)).getData();
		// Notifies from a v3 Komik, and the tap intent is then used to open MainActivity.
		DravoTorUtil.triggerNotification(context, komik);
		Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		// The viewer's view may not exist yet, so the wait checks for null before reading the
		// title.
		AppStart.waitUntil(() -> AppStart.shown(main).getView() != null && "#20 Angkot".equals(
				((TextView) AppStart.shown(main).getView().findViewById(R.id.title_textView)).getText().toString()), 10000);
	}

	@Test
	public void komikModelAddsUpdatesSortsSavesAndLoadsAgain() throws Exception {
		Komik older = new Komik();
		older.setId("9");
		older.setSubtitle("Lama");
		Komik newer = new Komik();
		newer.setId("10");
		newer.setSubtitle("Baru");
		KomikModel model = new KomikModel(context);
		// Both ids are new, so addOrUpdate returns true.
		assertTrue(model.addOrUpdate(new Komik[] { older, newer }));
		Komik renamed = new Komik();
		renamed.setId("9");
		renamed.setSubtitle("Lama sekali");
		// The same id 9 replaces the stored subtitle, but the call returns false because nothing
		// was added.
		assertFalse(model.addOrUpdate(new Komik[] { renamed }));
		// Sorting puts id 10 before 9, which is numeric descending order; as strings "9" would
		// come first.
		model.reSort();
		assertTrue(model.save());

		// A new KomikModel reads back what save wrote.
		Komik[] loaded = new KomikModel(context).get();
		assertEquals(2, loaded.length);
		assertEquals("10", loaded[0].getId());
		assertEquals("Lama sekali", loaded[1].getSubtitle());
	}

	@Test
	public void loggerKeepsTheLastTwentyEntries() throws Exception {
		// Twenty-five entries against a cap of twenty drop the first five, so index 0 holds entry
		// 6 and index 19 holds entry 25.
		for (int i = 1; i <= 25; i++) {
			Logger.d(context, "entry " + i, null);
		}
		JSONArray log = new JSONArray(Logger.load(context));
		assertEquals(20, log.length());
		assertEquals("entry 6", log.getJSONObject(0).getString("message"));
		assertEquals("entry 25", log.getJSONObject(19).getString("message"));
	}

	@Test
	public void multipartBodiesEndWithTheClosingDelimiter() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port; bodies are read as ISO-8859-1 so each byte maps
		// to one char.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Only the content type is overridden, so the body goes out as multipart with the
		// request's own boundary.
		DHTTPRequest request = new DHTTPRequest(url) {
			@Override
			public String getContentType() {
				return "multipart/form-data; boundary=" + getBoundary();
			}
		};
		request.addStringPost("a", "1");
		request.addMultipartPost("f", "f.txt", "text/plain", "xyz".getBytes());
		String boundary = request.getBoundary();
		// Each part opens with --boundary and CRLF, then its headers, a blank line, the value and
		// CRLF; the body ends with --boundary-- and CRLF.
		String expected = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\nContent-Type: text/plain\r\n\r\nxyz\r\n--"
				+ boundary + "--\r\n";

		assertEquals(200, new DHTTPConnection().connectSync(request));
		// The same request goes out async as well, and its body must match the sync one.
		DHTTPConnection.connectAsync(request, new DHTTPConnectionCallback() {
			@Override
			public void httpConnectionFailed(DHTTPRequest request, IOException exception) {
			}

			@Override
			public void httpConnectionSuccess(DHTTPRequest request, byte[] data) {
			}
		});
		AppStart.waitUntil(() -> bodies.size() == 2, 10000);
		// A BaseRequest pointed at the local server, with the same multipart content type.
		BaseRequest helperRequest = new BaseRequest(context) {
			@Override
			protected String getApiName() {
				return "upload";
			}

			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public String getContentType() {
				return "multipart/form-data; boundary=" + getBoundary();
			}
		};
		new Thread(() -> new HTTPConnectHelper().connectSync(helperRequest, null)).start();
		// The helper's request is sent on its own thread, and the main thread polls until the
		// server has a third body.
		AppStart.waitUntil(() -> bodies.size() == 3, 10000);
		server.stop(0);
		assertEquals(expected, bodies.get(0));
		assertEquals(expected, bodies.get(1));
		// The helper adds its own fields, so only the start and the closing delimiter are checked;
		// the boundary string is the same as the other request's.
		assertTrue(bodies.get(2).startsWith("--" + boundary + "\r\nContent-Disposition"));
		assertTrue(bodies.get(2).endsWith("\r\n--" + boundary + "--\r\n"));
	}

	@Test
	public void asyncFetchReportsItsConnectOnTheMainThread() {
		List<Thread> connectedOn = new CopyOnWriteArrayList<Thread>();
		// A dhttp connection to the service's API URL, separate from the DHTTP classes tested
		// above.
		DHttpConnection connection = new DHttpConnection(new DHttpRequest(new DUrl(service.getApiUrl())));
		connection.setDelegate(new DHttpConnectionDelegate() {
			@Override
			public void onConnect(DHttpRequest request) {
				connectedOn.add(Thread.currentThread());
			}

			@Override
			public void onProgress(long read, long total) {
			}

			@Override
			public void onStart(DHttpRequest request) {
			}

			@Override
			public void onFailed(DHttpRequest request, String data) {
			}

			@Override
			public void onFinished(DHttpRequest request, byte[] data) {
			}

			@Override
			public void onCanceled(DHttpRequest request) {
			}
		});
		connection.fetchAsync();
		AppStart.waitUntil(() -> !connectedOn.isEmpty(), 10000);
		// The fetch runs asynchronously, yet onConnect must arrive on the main looper's thread.
		assertEquals(Looper.getMainLooper().getThread(), connectedOn.get(0));
	}

	@Test
	public void aReusedHelperReportsALaterSuccessAfterAFailure() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		List<String> outcomes = new CopyOnWriteArrayList<String>();
		DHTTPConnectionCallback callback = new DHTTPConnectionCallback() {
			@Override
			public void httpConnectionFailed(DHTTPRequest request, IOException exception) {
				outcomes.add("failed");
			}

			@Override
			public void httpConnectionSuccess(DHTTPRequest request, byte[] data) {
				outcomes.add("success");
			}
		};
		HTTPConnectHelper helper = new HTTPConnectHelper();
		// With the service stopped, the first call on the helper fails.
		service.stop();
		helper.connectSync(new GetUpdateRequest(activity), callback);
		// Restarting on the old port keeps the saved address the same, so the second call on the
		// same helper reaches it.
		service = AppStart.startService(context, service.getPort());
		helper.connectSync(new GetUpdateRequest(activity), callback);
		AppStart.waitUntil(() -> outcomes.size() == 2, 10000);
		assertEquals(List.of("failed", "success"), outcomes);
	}

	@Test
	public void anActiveKomikStaysActiveThroughItsJson() throws Exception {
		// The com.dravotor.data Komik, not the v3 one; toString gives the JSON that parse reads
		// back.
		com.dravotor.data.Komik komik = new com.dravotor.data.Komik();
		komik.setActive(true);
		com.dravotor.data.Komik again = new com.dravotor.data.Komik();
		again.parse(new JSONObject(komik.toString()));
		assertTrue(again.isActive());
	}
}
