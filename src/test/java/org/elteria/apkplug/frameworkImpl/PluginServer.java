/*
 * Serves fixed responses on a loopback port the system picks, from a cached thread pool so a held
 * /slow.apk request blocks no other. A test may change json while the server runs; /framework.jar
 * serves the version-1 plugin APK and /object.json a fixed JSON object.
 */
package org.elteria.apkplug.frameworkImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A plugin server on 127.0.0.1 for the tests: /plugins.json (the list set in json), the test
 * plugin's APKs, /slow.apk (held until release), /error (500); anything else is 404.
 */
public class PluginServer {

	/**
	 * volatile because handler threads read it while the test thread sets it.
	 */
	public volatile String json = "[]";
	public final CountDownLatch release = new CountDownLatch(1);
	private final HttpServer server;

	public PluginServer() throws IOException {
		// Port 0 lets the system choose a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		// Releases any held slow request first so it does not keep waiting.
		release.countDown();
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = new byte[0];
		int code = 200;
		try {
			if (path.equals("/plugins.json")) {
				body = json.getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/object.json")) {
				body = "{\"name\":\"plugin\"}".getBytes(StandardCharsets.UTF_8);
			} else if (path.matches("/plugin-v[12]\\.apk|/framework\\.jar")) {
				body = resource(path.equals("/framework.jar") ? "/plugin/plugin-v1.apk" : "/plugin" + path);
			} else if (path.equals("/slow.apk")) {
				// Waits for release for ten seconds at most, then serves version 2 either way.
				release.await(10, TimeUnit.SECONDS);
				body = resource("/plugin/plugin-v2.apk");
			} else if (path.equals("/error")) {
				code = 500;
			} else {
				code = 404;
			}
			// An empty body is sent with length -1, meaning no response body.
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (InterruptedException e) {
			// An interrupted wait sends no response; the exchange is only closed.
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = PluginServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}
}
