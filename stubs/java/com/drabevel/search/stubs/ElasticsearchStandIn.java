/*
 * Stand-in for Elasticsearch: a small HTTP server on localhost keeping JSON documents in memory under
 * /{index}/{type}/{id}. PUT stores one (as the ingestion service would), GET and DELETE answer as
 * Elasticsearch does for the calls of this project's SimpleRestClient.
 */
package com.drabevel.search.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticsearchStandIn {
	private final Map<String, String> documents = new ConcurrentHashMap<>();
	private HttpServer server;

	public ElasticsearchStandIn start(int port) throws IOException {
		this.server = StorageStandIn.serve(port, this::handle);
		return this;
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		String[] parts = path.split("/");
		JsonObject json = new JsonObject();
		if (parts.length != 3) {
			json.addProperty("error", "expected /{index}/{type}/{id}");
			StorageStandIn.send(exchange, 400, json.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		json.addProperty("_index", parts[0]);
		json.addProperty("_type", parts[1]);
		json.addProperty("_id", parts[2]);
		int status = 200;
		switch (exchange.getRequestMethod()) {
		case "PUT":
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonParser.parseString(body).getAsJsonObject();
			// A new document gets status 200 here, whereas Elasticsearch answers 201 when it
			// creates one.
			json.addProperty("result", (null == this.documents.put(path, body)) ? "created" : "updated");
			break;
		case "GET":
			String source = this.documents.get(path);
			json.addProperty("found", null != source);
			if (null != source) {
				json.add("_source", JsonParser.parseString(source));
			} else {
				status = 404;
			}
			break;
		case "DELETE":
			boolean removed = null != this.documents.remove(path);
			json.addProperty("result", removed ? "deleted" : "not_found");
			status = removed ? 200 : 404;
			break;
		default:
			status = 405;
		}
		StorageStandIn.send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
