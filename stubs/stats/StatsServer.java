/*
 * Stand-in for the statistics server at stats.example, on the JDK's HTTP server. receiver records
 * each daily login report; receiverProps adds each prop's count to that gpid's totals and answers
 * {"result":"ok"}, or {"result":"error"} to a body it can't read. It prints each report.
 */
package stats;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {

	private final HttpServer server;
	private final List<Map<String, String>> logins = new ArrayList<Map<String, String>>();
	private final Map<String, Map<String, Integer>> totals = new HashMap<String, Map<String, Integer>>();

	public StatsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/dcp/userInfoLog/receiver", this::receiver);
		server.createContext("/dcp/userInfoLog/receiverProps", this::receiverProps);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Map<String, String>> getLogins() {
		return new ArrayList<Map<String, String>>(logins);
	}

	public synchronized Map<String, Integer> getTotals(String gpid) {
		return new HashMap<String, Integer>(totals.getOrDefault(gpid, new HashMap<String, Integer>()));
	}

	private void receiver(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : read(exchange).split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : null);
		}
		synchronized (this) {
			logins.add(form);
		}
		System.out.println("stats: login " + form);
		answer(exchange, 200, "ok");
	}

	private void receiverProps(HttpExchange exchange) throws IOException {
		String body = read(exchange);
		String gpid;
		Map<String, Integer> sums = new HashMap<String, Integer>();
		try {
			JSONObject report = JSON.parseObject(body);
			gpid = report.getString("gpid");
			JSONArray props = report.getJSONArray("props");
			for (int i = 0; i < props.size(); i++) {
				JSONObject prop = props.getJSONObject(i);
				sums.merge(prop.getString("name"), prop.getIntValue("count"), Integer::sum);
			}
		} catch (RuntimeException e) {
			System.out.println("stats: unreadable props report " + body);
			answer(exchange, 400, "error");
			return;
		}
		String printed;
		synchronized (this) {
			Map<String, Integer> gpidTotals = totals.computeIfAbsent(gpid, key -> new HashMap<String, Integer>());
			sums.forEach((name, count) -> gpidTotals.merge(name, count, Integer::sum));
			printed = gpidTotals.toString();
		}
		System.out.println("stats: props " + body + ", totals of " + gpid + ": " + printed);
		answer(exchange, 200, "ok");
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String result) throws IOException {
		byte[] body = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
