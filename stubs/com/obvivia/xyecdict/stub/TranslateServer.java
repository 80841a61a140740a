/*
 * Stand-in for the translate web service that NetworkTask.ROOTURL names, which this machine can't
 * reach. It translates nothing: each sentence of q comes back as "[tl] sentence", in the JSON that
 * the app reads, {"sentences":[{"trans":...},...]}. The JVM maps the service's host name to this
 * machine (stubs/hosts, given by -Djdk.net.hosts.file) and the server listens on 127.0.0.1:80.
 */
package com.obvivia.xyecdict.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslateServer {

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/translate_a/t", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1
						? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			JSONArray sentences = new JSONArray();
			try {
				for (String sentence : query.get("q").split("(?<=[.!?。！？])")) {
					sentences.put(new JSONObject().put("trans",
							sentence.replaceFirst("^(\\s*)", "$1[" + query.get("tl") + "] ")));
				}
				byte[] body = new JSONObject().put("sentences", sentences).toString()
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.start();
		return server;
	}
}
