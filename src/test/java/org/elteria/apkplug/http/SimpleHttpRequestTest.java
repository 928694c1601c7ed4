/*
 * Tests SimpleHttpRequest's GET against a local PluginServer that is started for each test and
 * stopped after it. Responses arrive through handler callbacks, so each test starts a request,
 * polls with Host.idleUntil until one of the shared atomic fields changes, then asserts on it:
 * result holds the success payload, failure the code given to onFailure, and canceled whether
 * onCancel ran.
 */
package org.elteria.apkplug.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.elteria.apkplug.frameworkImpl.Host;
import org.elteria.apkplug.frameworkImpl.PluginServer;
import org.elteria.apkplug.service.Cancelable;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpRequestTest {

	PluginServer server;
	/**
	 * Written by the handler callbacks and read by the wait predicates; failure stays 0 until
	 * onFailure runs, which the failure waits rely on.
	 */
	final AtomicReference<Object> result = new AtomicReference<Object>();
	final AtomicInteger failure = new AtomicInteger();
	final AtomicBoolean canceled = new AtomicBoolean();

	@Before
	public void setUp() throws Exception {
		server = new PluginServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	class Json extends JsonHttpResponseHandler {
		Json() {
			super("utf-8");
		}

		@Override
		public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONArray response) {
			result.set(response);
		}

		@Override
		public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject response) {
			result.set(response);
		}

		@Override
		public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error) {
			failure.set(statusCode);
		}
	}

	class Text extends TextHttpResponseHandler {
		Text() {
			super(null);
		}

		@Override
		public void onSuccess(int httpCode, Map<String, List<String>> headers, String contentText) {
			// Prefixing the status code lets one assertion check both, e.g. "200 [\"text\"]".
			result.set(httpCode + " " + contentText);
		}

		@Override
		public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error) {
			failure.set(statusCode);
		}

		@Override
		public void onCancel() {
			canceled.set(true);
		}
	}

	@Test
	public void textHandlerGetsTheBody() throws Exception {
		// server.json is the body the test expects back from /plugins.json.
		server.json = "[\"text\"]";
		new SimpleHttpRequest().get(server.url("/plugins.json"), new Text());
		Host.idleUntil(() -> result.get() != null);
		assertEquals("200 [\"text\"]", result.get());
	}

	@Test
	public void jsonHandlerParsesArraysAndObjectsAndReportsBadJson() throws Exception {
		// Leading spaces before the array: the JSON handler is expected to parse it anyway.
		server.json = "  [{\"a\":1}]";
		new SimpleHttpRequest().get(server.url("/plugins.json"), new Json());
		Host.idleUntil(() -> result.get() != null);
		assertEquals(1, ((JSONArray) result.get()).getJSONObject(0).getInt("a"));

		// Cleared so the next wait does not end at once on the array from the first request.
		result.set(null);
		new SimpleHttpRequest().get(server.url("/object.json"), new Json());
		Host.idleUntil(() -> result.get() != null);
		assertEquals("plugin", ((JSONObject) result.get()).getString("name"));

		// A body that is not JSON is expected to reach onFailure with ResponseHandler.ERR_NORMAL
		// in place of an HTTP status.
		server.json = "not json";
		new SimpleHttpRequest().get(server.url("/plugins.json"), new Json());
		Host.idleUntil(() -> failure.get() != 0);
		assertEquals(ResponseHandler.ERR_NORMAL, failure.get());
	}

	@Test
	public void fileHandlerWritesTheBodyWithProgress() throws Exception {
		File file = File.createTempFile("download", ".apk");
		AtomicInteger progress = new AtomicInteger();
		new SimpleHttpRequest().get(server.url("/plugin-v1.apk"), new FileHttpResponseHandler(file) {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, File response) {
				result.set(response);
			}

			@Override
			public void onProgress(int count, int total) {
				// Stores count only when it equals total and -1 otherwise, so the final value
				// matches the file length only if the last progress call reports a complete
				// download; e.g. (512, 1024) stores -1, (1024, 1024) stores 1024.
				progress.set(count == total ? count : -1);
			}
		});
		Host.idleUntil(() -> result.get() != null);
		assertEquals(file, result.get());
		// The saved file must equal the version-1 plugin apk byte for byte.
		assertArrayEquals(Files.readAllBytes(Host.pluginApk(1).toPath()), Files.readAllBytes(file.toPath()));
		assertEquals(file.length(), progress.get());
	}

	@Test
	public void codesFrom300AreFailures() throws Exception {
		// /missing answers 404, which must reach onFailure as that code and never reach onSuccess.
		new SimpleHttpRequest().get(server.url("/missing"), new Json());
		Host.idleUntil(() -> failure.get() != 0);
		assertEquals(404, failure.get());
		assertNull(result.get());
	}

	@Test
	public void aCanceledRequestReportsOnlyTheCancel() throws Exception {
		// The request is canceled before the server's release latch lets /slow.apk finish.
		Cancelable request = new SimpleHttpRequest().get(server.url("/slow.apk"), new Text());
		request.cancel();
		Host.idleUntil(canceled::get);
		// Releasing the latch lets the server finish; the sleep and a final idle give any late
		// callback time to run, so the asserts show none did.
		server.release.countDown();
		Thread.sleep(500);
		Host.idleUntil(() -> true);
		assertNull(result.get());
		assertEquals(0, failure.get());
	}
}
