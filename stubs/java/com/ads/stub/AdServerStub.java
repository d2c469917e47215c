/*
 * Stand-in for the ad server (not rebuilt here): a small HTTP server for tests and the example.
 * It answers the SDK's ad request from stubs/ad-server/inventory.json, checking the request's sign,
 * serves the zips (built from the folders in stubs/ad-server), pictures and APK the answer names,
 * and records every tracking request it gets.
 */
package com.ads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdServerStub {

	private final File root;
	private final HttpServer server;
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	private volatile boolean trackingDown = false;
	private boolean held = false;

	public AdServerStub(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			awaitRelease();
			String path = ex.getRequestURI().getPath();
			if (trackingDown && path.startsWith("/track/")) {
				ex.close();
				return;
			}
			hits.add(ex.getRequestURI().toString());
			if (path.equals("/bid")) {
				bid(ex);
			} else if (path.startsWith("/zip/")) {
				zip(ex);
			} else if (path.startsWith("/file/")) {
				file(ex);
			} else {
				send(ex, 200, new byte[0]);
			}
		});
		server.start();
	}

	/** The stub's folder: the stubs.dir system property, or stubs/ under the working directory. */
	public static AdServerStub start() throws IOException {
		return new AdServerStub(new File(System.getProperty("stubs.dir", "stubs"), "ad-server"));
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String bidUrl() {
		return baseUrl() + "/bid";
	}

	/** Every URL requested so far, as path and query. */
	public List<String> hits() {
		synchronized (hits) {
			return new ArrayList<String>(hits);
		}
	}

	/** Tracking URLs requested so far. */
	public List<String> tracked() {
		List<String> tracked = new ArrayList<String>();
		for (String hit : hits()) {
			if (hit.startsWith("/track/")) {
				tracked.add(hit);
			}
		}
		return tracked;
	}

	/** Ad request bodies received so far. */
	public List<JSONObject> requests() {
		synchronized (requests) {
			return new ArrayList<JSONObject>(requests);
		}
	}

	/** While down, tracking requests are dropped without an answer. */
	public void setTrackingDown(boolean down) {
		trackingDown = down;
	}

	/** While held, every request waits unanswered until it is released. */
	public synchronized void setHeld(boolean held) {
		this.held = held;
		notifyAll();
	}

	private synchronized void awaitRelease() {
		while (held) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void stop() {
		setHeld(false);
		server.stop(0);
	}

	private void bid(HttpExchange ex) throws IOException {
		try {
			JSONObject body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			requests.add(body);
			JSONObject inventory = new JSONObject(read("inventory.json").replace("{base}", baseUrl()));
			JSONObject mobileApp = body.getJSONObject("mobile").getJSONObject("mobile_app");
			JSONObject app = findApp(inventory.getJSONArray("apps"), mobileApp.getInt("app_id"));
			if (app == null || !md5(app.getString("publisher") + app.getString("secret")
					+ body.getLong("detected_time")).equals(mobileApp.getString("sign"))) {
				send(ex, 403, "wrong sign".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String key = String.valueOf(body.getJSONArray("adslot").getJSONObject(0).getInt("ad_block_key"));
			JSONObject slot = inventory.getJSONObject("slots").optJSONObject(key);
			JSONObject answer = new JSONObject();
			answer.put("id", ex.getRequestURI().getPath() + "-" + body.getLong("detected_time"));
			answer.put("result", slot == null ? inventory.getInt("empty_result") : slot.getInt("result"));
			answer.put("ads", slot == null ? new JSONArray() : slot.getJSONArray("ads"));
			send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject findApp(JSONArray apps, int appId) {
		for (int i = 0; i < apps.length(); i++) {
			if (apps.optJSONObject(i).optInt("app_id") == appId) {
				return apps.optJSONObject(i);
			}
		}
		return null;
	}

	/** /zip/NAME.zip: the folder stubs/ad-server/NAME, zipped. */
	private void zip(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/zip/".length()).replaceAll("\\.[a-z]+$", "");
		File folder = new File(root, name);
		if (!folder.isDirectory()) {
			send(ex, 404, new byte[0]);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			for (File f : folder.listFiles()) {
				zos.putNextEntry(new ZipEntry(f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
		send(ex, 200, bytes.toByteArray());
	}

	/** /file/NAME: stubs/ad-server/files/NAME as it is. */
	private void file(HttpExchange ex) throws IOException {
		File f = new File(new File(root, "files"), ex.getRequestURI().getPath().substring("/file/".length()));
		send(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(String src) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
