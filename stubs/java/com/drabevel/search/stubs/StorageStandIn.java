/*
 * Stand-in for Google Cloud Storage: a small HTTP server on localhost that the real storage client
 * reaches through STORAGE_EMULATOR_HOST. It serves a folder: a bucket is a sub-folder, an object a
 * file under it. Only the bucket and object reads that this project's client makes are answered.
 */
package com.drabevel.search.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a local folder over HTTP in the shape of the Cloud Storage JSON API, answering only GET
 * requests for a bucket, an object listing, object metadata or an object's bytes.
 */
public class StorageStandIn {
	private static final Pattern PATH = Pattern.compile("^(/download)?/storage/v1/b/([^/]+)(/o(?:/(.+))?)?$");

	private final Path root;
	private HttpServer server;

	public StorageStandIn(Path root) {
		this.root = root;
	}

	public StorageStandIn start(int port) throws IOException {
		this.server = serve(port, this::handle);
		return this;
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Matcher m = PATH.matcher(exchange.getRequestURI().getRawPath());
		if (!m.matches() || !"GET".equals(exchange.getRequestMethod())) {
			send(exchange, 404, error(404, "Not found"));
			return;
		}
		String bucket = decode(m.group(2));
		Path bucketDir = this.root.resolve(bucket);
		if (bucket.contains("/") || !Files.isDirectory(bucketDir)) {
			send(exchange, 404, error(404, "The specified bucket does not exist."));
			return;
		}
		if (null == m.group(3)) {
			JsonObject json = new JsonObject();
			json.addProperty("kind", "storage#bucket");
			json.addProperty("name", bucket);
			send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
		} else if (null == m.group(4)) {
			String query = exchange.getRequestURI().getRawQuery();
			// Only the prefix parameter is read, so delimiter and paging are ignored and all
			// matching files come back in one response, unlike Cloud Storage.
			Matcher p = Pattern.compile("(?:^|&)prefix=([^&]*)").matcher(null == query ? "" : query);
			String prefix = p.find() ? decode(p.group(1)) : "";
			JsonArray items = new JsonArray();
			try (Stream<Path> files = Files.walk(bucketDir)) {
				List<String> names = files.filter(Files::isRegularFile)
						.map(f -> bucketDir.relativize(f).toString().replace('\\', '/')).filter(n -> n.startsWith(prefix))
						.sorted().collect(Collectors.toList());
				for (String name : names) {
					items.add(object(bucket, name));
				}
			}
			JsonObject json = new JsonObject();
			json.addProperty("kind", "storage#objects");
			json.add("items", items);
			send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String name = decode(m.group(4));
			Path file = bucketDir.resolve(name).normalize();
			if (!file.startsWith(bucketDir) || !Files.isRegularFile(file)) {
				send(exchange, 404, error(404, "No such object: " + bucket + "/" + name));
			} else if (null != m.group(1)) {
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 200, object(bucket, name).toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static JsonObject object(String bucket, String name) {
		JsonObject json = new JsonObject();
		// Metadata holds only kind, bucket and name, while Cloud Storage also returns fields such
		// as size and generation.
		json.addProperty("kind", "storage#object");
		json.addProperty("bucket", bucket);
		json.addProperty("name", name);
		return json;
	}

	private static byte[] error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject json = new JsonObject();
		json.add("error", error);
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
