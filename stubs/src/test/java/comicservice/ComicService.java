// Stand-in for the comic web service that the app posts its requests to (the "ws" endpoint) and for
// the images its answers link. The real service can't be had here, so this small replacement runs
// on 127.0.0.1 with the JDK's HTTP server, answers each "api" the app sends from the catalogue in
// comic-service/catalogue.json, computing every answer from the request, and serves a plain
// solid-colour PNG for every image it links. Only the tests and the start runner start it.
package comicservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicService {
	public static final int PAGE_SIZE = 9;
	public static final int RELATED_COUNT = 4;

	private final HttpServer server;
	private final JSONObject config;
	/** Komik of the catalogue, oldest first. */
	private final List<JSONObject> komiks = new CopyOnWriteArrayList<JSONObject>();
	/** Coretan of the catalogue, oldest first. */
	private final List<JSONObject> coretans = new CopyOnWriteArrayList<JSONObject>();
	/** The form of every request to the ws endpoint, in the order received. */
	public final List<Map<String, List<String>>> requests = new CopyOnWriteArrayList<Map<String, List<String>>>();

	public ComicService() throws IOException, JSONException {
		this(0);
	}

	/** A service on the given port of 127.0.0.1, or on a free one for 0. */
	public ComicService(int port) throws IOException, JSONException {
		JSONObject catalogue = new JSONObject(read(ComicService.class.getResourceAsStream("/comic-service/catalogue.json")));
		config = catalogue.getJSONObject("config");
		for (int i = 0; i < catalogue.getJSONArray("komik").length(); i++) {
			komiks.add(catalogue.getJSONArray("komik").getJSONObject(i));
		}
		for (int i = 0; i < catalogue.getJSONArray("coretan").length(); i++) {
			coretans.add(catalogue.getJSONArray("coretan").getJSONObject(i));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/ws/", this::handleApi);
		server.createContext("/img/", this::handleImage);
	}

	public ComicService start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The address the app's saved config names as its "basic url". */
	public String getApiUrl() {
		return getBaseUrl() + "ws/";
	}

	/** The forms of the requests made to the given api, in the order received. */
	public List<Map<String, List<String>>> requests(String api) {
		List<Map<String, List<String>>> found = new ArrayList<Map<String, List<String>>>();
		for (Map<String, List<String>> request : requests) {
			if (api.equals(first(request, "api"))) {
				found.add(request);
			}
		}
		return found;
	}

	/** Adds a komik newer than every other, as the service does when an episode is published. */
	public void publishKomik(String subtitle, int pages) throws JSONException {
		int id = Integer.parseInt(komiks.get(komiks.size() - 1).getString("id")) + 1;
		komiks.add(new JSONObject().put("id", String.valueOf(id)).put("vol", String.valueOf(id))
				.put("title", "DravoTor").put("subtitle", subtitle).put("author", "Tim DravoTor")
				.put("description", subtitle).put("pages", pages).put("date", "2026-12-12 08:00:00"));
	}

	// --- the API ---

	private void handleApi(HttpExchange exchange) throws IOException {
		Map<String, List<String>> form = parseForm(read(exchange.getRequestBody()));
		requests.add(form);
		JSONObject answer;
		try {
			answer = answer(form);
		} catch (Exception e) {
			answer = error(500, e.toString(), "Terjadi kesalahan pada server");
		}
		send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(Map<String, List<String>> form) throws JSONException {
		String api = first(form, "api");
		if (api == null) {
			return error(400, "missing field api", "Permintaan tidak lengkap");
		}
		switch (api) {
			case "config": {
				JSONObject answer = new JSONObject(config.toString()).put("basic url", getApiUrl());
				answer.remove("system");
				return ok(answer);
			}
			case "get-katalog":
				return ok(new JSONObject().put("komik", toKomikArray(katalog(first(form, "top_id"), first(form, "bottom_id")))));
			case "get-komik": {
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (String id : all(form, "komik_vol[]")) {
					JSONObject komik = findKomik(id);
					if (komik != null) {
						found.add(komik);
					}
				}
				return ok(new JSONObject().put("komik", toKomikArray(found)));
			}
			case "related": {
				String komikId = first(form, "komik_id");
				if (komikId == null) {
					return error(400, "missing field komik_id", "Permintaan tidak lengkap");
				}
				return ok(new JSONObject().put("related", toKomikArray(related(komikId, all(form, "read_episodes[]")))));
			}
			case "coretan": {
				String limit = first(form, "limit");
				List<JSONObject> page = newestFirst(coretans, first(form, "top_id"), first(form, "bottom_id"),
						limit == null ? PAGE_SIZE : Integer.parseInt(limit));
				JSONArray array = new JSONArray();
				for (JSONObject coretan : page) {
					array.put(toCoretan(coretan));
				}
				return ok(new JSONObject().put("coretan", array));
			}
			case "get-update":
				return ok(new JSONObject().put("komik", toKomik(newest(komiks)))
						.put("coretan", toCoretan(newest(coretans))));
			case "update":
				return ok(toV3Komik(newest(komiks)));
			case "system":
				return ok(new JSONObject().put("system", config.has("system") ? config.get("system") : JSONObject.NULL));
			case "sync-komik":
			case "sync-pages": {
				String lastId = first(form, "device_last_id");
				long last = lastId == null ? 0 : Long.parseLong(lastId);
				JSONArray rows = new JSONArray();
				for (JSONObject komik : komiks) {
					if (api.equals("sync-komik")) {
						if (id(komik) > last) {
							rows.put(toKomikRow(komik));
						}
					} else {
						for (JSONObject page : toPages(komik)) {
							if (page.getLong("id") > last) {
								rows.put(page);
							}
						}
					}
				}
				return ok(new JSONObject().put(api.equals("sync-komik") ? "komik" : "pages", rows));
			}
			default:
				return error(404, "unknown api " + api, "Permintaan tidak dikenal");
		}
	}

	/** Newer than topId (all of them), else a page older than bottomId, else the newest page. */
	private List<JSONObject> katalog(String topId, String bottomId) throws JSONException {
		if (topId != null) {
			return newestFirst(komiks, topId, null, Integer.MAX_VALUE);
		}
		return newestFirst(komiks, null, bottomId, PAGE_SIZE);
	}

	private List<JSONObject> related(String komikId, List<String> readIds) throws JSONException {
		final long id = Long.parseLong(komikId);
		List<JSONObject> candidates = new ArrayList<JSONObject>();
		for (JSONObject komik : komiks) {
			if (id(komik) != id && !readIds.contains(komik.getString("id"))) {
				candidates.add(komik);
			}
		}
		// the episodes nearest to the one read come first
		Collections.sort(candidates, (a, b) -> {
			try {
				return Long.compare(Math.abs(id(a) - id), Math.abs(id(b) - id));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
		return candidates.subList(0, Math.min(RELATED_COUNT, candidates.size()));
	}

	private static List<JSONObject> newestFirst(List<JSONObject> items, String topId, String bottomId, int limit)
			throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = items.size() - 1; i >= 0 && result.size() < limit; i--) {
			long id = id(items.get(i));
			if ((topId == null || id > Long.parseLong(topId)) && (bottomId == null || id < Long.parseLong(bottomId))) {
				result.add(items.get(i));
			}
		}
		return result;
	}

	private JSONObject findKomik(String id) throws JSONException {
		for (JSONObject komik : komiks) {
			if (komik.getString("id").equals(id)) {
				return komik;
			}
		}
		return null;
	}

	private static JSONObject newest(List<JSONObject> items) {
		return items.get(items.size() - 1);
	}

	private static long id(JSONObject item) throws JSONException {
		return Long.parseLong(item.getString("id"));
	}

	// --- the shapes the app parses ---

	private JSONArray toKomikArray(List<JSONObject> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject komik : list) {
			array.put(toKomik(komik));
		}
		return array;
	}

	/** A komik as com.dravotor.data.Komik.parse reads it: page "0" carries the cover. */
	private JSONObject toKomik(JSONObject komik) throws JSONException {
		JSONObject result = toKomikRow(komik);
		JSONArray pages = new JSONArray();
		for (JSONObject page : toPages(komik)) {
			pages.put(page);
		}
		return result.put("pages", pages);
	}

	/** A t_komik row. */
	private JSONObject toKomikRow(JSONObject komik) throws JSONException {
		return new JSONObject().put("id", komik.getString("id")).put("type", "komik").put("featured", "0")
				.put("title", komik.getString("title")).put("subtitle", komik.getString("subtitle"))
				.put("vol", komik.getString("vol")).put("author", komik.getString("author"))
				.put("description", komik.getString("description")).put("active", "1")
				.put("share_url", getBaseUrl() + "komik/" + komik.getString("id"))
				.put("date_added", komik.getString("date")).put("date_published", komik.getString("date"))
				.put("date_modified", komik.getString("date")).put("is_read", "0");
	}

	/** The t_komik_pages rows of a komik: page "0" (the cover), then its pages. */
	private List<JSONObject> toPages(JSONObject komik) throws JSONException {
		List<JSONObject> pages = new ArrayList<JSONObject>();
		String id = komik.getString("id");
		for (int page = 0; page <= komik.getInt("pages"); page++) {
			String images = getBaseUrl() + "img/komik/" + id + "/" + page + "/";
			pages.add(new JSONObject().put("id", String.valueOf(id(komik) * 100 + page)).put("komik_id", id)
					.put("page_id", String.valueOf(page)).put("img_small", images + "small.png")
					.put("img_med", images + "medium.png").put("img_large", images + "large.png")
					.put("img_thumb", images + "thumb.png").put("img_thumb_website", images + "thumb.png")
					.put("date_added", komik.getString("date")).put("date_modified", komik.getString("date")));
		}
		return pages;
	}

	/** A komik as the v3 Komik (UpdateModel) reads it. */
	private JSONObject toV3Komik(JSONObject komik) throws JSONException {
		JSONArray pages = new JSONArray();
		List<JSONObject> rows = toPages(komik);
		for (JSONObject row : rows.subList(1, rows.size())) {
			pages.put(new JSONObject().put("page id", row.getString("page_id")).put("thumb", row.getString("img_thumb"))
					.put("thumb website", row.getString("img_thumb_website")).put("image", row.getString("img_large")));
		}
		return new JSONObject().put("id", komik.getString("id")).put("title", komik.getString("title"))
				.put("subtitle", komik.getString("subtitle")).put("volume", komik.getString("vol"))
				.put("author", komik.getString("author")).put("description", komik.getString("description"))
				.put("published", komik.getString("date")).put("share", getBaseUrl() + "komik/" + komik.getString("id"))
				.put("featured", "0").put("latest", "1").put("thumb", rows.get(0).getString("img_thumb"))
				.put("thumb website", rows.get(0).getString("img_thumb_website")).put("total page", komik.getInt("pages"))
				.put("pages", pages);
	}

	private JSONObject toCoretan(JSONObject coretan) throws JSONException {
		String id = coretan.getString("id");
		return new JSONObject().put("coretan_id", id).put("active", "1")
				.put("share_url", getBaseUrl() + "coretan/" + id)
				.put("date_added", coretan.getString("date")).put("date_published", coretan.getString("date"))
				.put("date_modified", coretan.getString("date"))
				.put("image_url", new JSONObject().put("original", getBaseUrl() + "img/coretan/" + id + "/0/original.png"));
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("status", 1).put("data", data);
	}

	private static JSONObject error(int code, String technical, String message) {
		try {
			return new JSONObject().put("status", 0)
					.put("data", new JSONObject().put("code", code).put("error", technical).put("message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// --- images ---

	/** /img/{komik|coretan}/{id}/{page}/{size}.png: a solid picture whose colour tells items apart. */
	private void handleImage(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		if (parts.length != 6 || !parts[5].endsWith(".png")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String size = parts[5].substring(0, parts[5].length() - 4);
		int width = size.equals("small") ? 240 : size.equals("medium") ? 360 : size.equals("thumb") ? 120 : 480;
		int height = parts[2].equals("coretan") ? width : width * 17 / 12;
		int rgb = (parts[2] + "/" + parts[3] + "/" + parts[4]).hashCode() & 0xffffff;
		send(exchange, "image/png", png(width, height, rgb));
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(row);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// --- plumbing ---

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// Each answer ends its connection, so no client reuses one that the server has dropped.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, List<String>> parseForm(String body) {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
		return form;
	}

	public static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static List<String> all(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null ? Collections.<String>emptyList() : values;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
