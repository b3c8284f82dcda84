// Stand-in for the game's pay server: an in-process HTTPS server on localhost whose certificate
// is stubs/localhost.p12. It keeps orders, verifies NHN payments against the store stand-in's
// records, and records the log lines it gets.
package payserver;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PayServer {
	/** Orders by order id: {amount, mark}. */
	public final Map<String, String[]> orders = new ConcurrentHashMap<>();
	/** The action of each log line received, in order. */
	public final List<String> logs = new CopyOnWriteArrayList<>();
	private final AtomicInteger lastOrder = new AtomicInteger();
	private final HttpsServer server;

	/** Starts on a free port of localhost. */
	public PayServer() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		handle("/srv/getorder.ashx", this::getOrder);
		handle("/pay/naver/callback.ashx", this::verify);
		handle("/srv/logs.ashx", form -> {
			logs.add(form.get("action"));
			return new JSONObject().put("ret", 0);
		});
		server.start();
	}

	/** host:port for CometOptions' passport.payHost setting. */
	public String host() {
		return "localhost:" + server.getAddress().getPort();
	}

	private interface Handler {
		JSONObject answer(Map<String, String> form) throws Exception;
	}

	private void handle(String path, Handler handler) {
		server.createContext(path, exchange -> {
			byte[] answer;
			try {
				answer = handler.answer(form(exchange)).toString().getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
	}

	private static Map<String, String> form(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static JSONObject refuse(String msg) throws Exception {
		return new JSONObject().put("ret", 1).put("msg", msg);
	}

	private JSONObject getOrder(Map<String, String> form) throws Exception {
		for (String field : new String[] {"amount", "gameId", "serverId", "passportid"})
			if (form.getOrDefault(field, "").isEmpty())
				return refuse(field + " is empty");
		String id = "O" + lastOrder.incrementAndGet();
		orders.put(id, new String[] {form.get("amount"), form.getOrDefault("mark", "")});
		return new JSONObject().put("ret", 0).put("Msg", id);
	}

	private JSONObject verify(Map<String, String> form) throws Exception {
		String[] payment = NIAPActivity.payments.get(form.getOrDefault("paymentseq", ""));
		String[] order = payment == null ? null : orders.get(payment[2]);
		if (order == null)
			return refuse("unknown paymentseq");
		return new JSONObject().put("ret", 0).put("orderid", payment[2]).put("price", order[0]).put("mark", order[1]);
	}
}
