// Stand-in for the game's score server, which is not part of this project: a small HTTP
// server on this machine that answers the MIDlet's score requests from what it was sent.
// Run: java stubs/ScoreServer.java [PORT]   (the port of the JAD's BaseUrl, 8642 by default)
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	private static final int TOP = 10;

	/** Each phone's best score and last name (hex-encoded as the game sends it). */
	private final Map<String, Integer> best = new HashMap<>();
	private final Map<String, String> names = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/score", scores::handle);
		server.start();
		System.out.println("score server on port " + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(query(exchange.getRequestURI().getRawQuery()));
		} catch(RuntimeException e) {
			answer = "ERROR " + e.getMessage();
		}
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> fields = new HashMap<>();
		if(raw != null) {
			for(String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if(eq > 0)
					fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return fields;
	}

	/** Keeps the phone's score and name, then lists its entry and the top ten. */
	synchronized String answer(Map<String, String> fields) {
		String phone = fields.get("phone");
		if(phone == null || fields.get("score") == null)
			throw new IllegalArgumentException("phone and score are needed");
		int score = Integer.parseInt(fields.get("score"));
		best.merge(phone, score, Math::max);
		if(fields.get("name") != null)
			names.put(phone, fields.get("name"));
		List<String> order = new ArrayList<>(best.keySet());
		order.sort((a, b) -> best.get(b) - best.get(a));
		StringBuilder text = new StringBuilder("OK|");
		entry(text, phone);
		for(int i = 0; i < Math.min(TOP, order.size()); i++)
			entry(text, order.get(i));
		return text.toString();
	}

	private void entry(StringBuilder text, String phone) {
		int rank = 1;
		for(int other : best.values()) {
			if(other > best.get(phone))
				rank++;
		}
		String name = names.containsKey(phone) ? names.get(phone) : hex("-");
		text.append(rank).append('|').append(name).append('|').append(best.get(phone)).append('|');
	}

	/** A name as the game sends it: the bytes of DataOutputStream.writeUTF in hex. */
	private static String hex(String name) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeUTF(name);
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder text = new StringBuilder();
		for(byte b : bytes.toByteArray())
			text.append(String.format("%02x", b & 0xff));
		return text.toString();
	}
}
