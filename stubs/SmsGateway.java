// Stand-in for the SMS gateway's HTTP API, for local runs and tests: it sends nothing, it checks
// the form that Main.sendSms posts and answers as the gateway's plain-text API does.
// java stubs/SmsGateway.java PORT LOGIN PASSWD  ->  POST http://127.0.0.1:PORT/api/http

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		String login = args[1];
		String passwd = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod()) || !"/api/http".equals(exchange.getRequestURI().getPath())) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			Map<String, String> fields = new HashMap<String, String>();
			List<String> dests = new ArrayList<String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
				if ("dest".equals(kv[0]))
					dests.add(value);
				else
					fields.put(kv[0], value);
			}
			reply(exchange, answer(fields, dests, login, passwd));
		});
		server.start();
	}

	private static String answer(Map<String, String> fields, List<String> dests, String login, String passwd) {
		if (!login.equals(fields.get("login")) || !passwd.equals(fields.get("passwd")))
			return "ERROR errNum:20";
		String msg = fields.getOrDefault("msg", "");
		if (msg.isEmpty())
			return "ERROR errNum:17";
		if (dests.isEmpty())
			return "ERROR errNum:15";
		for (String dest : dests)
			if (!dest.matches("[0-9]+"))
				return "ERROR errNum:10";
		if (new HashSet<String>(dests).size() < dests.size())
			return "ERROR errNum:16";
		String answer = "";
		for (String dest : dests) {
			System.out.println("SMS from " + fields.get("senderId") + " to " + dest + ": " + msg);
			answer += "OK dest:" + dest + "\n";
		}
		return answer;
	}

	private static void reply(HttpExchange exchange, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
