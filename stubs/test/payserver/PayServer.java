/*
 * Stand-in for the game's pay server (a billing server, not rebuilt here), for the tests: a small
 * HTTP server on 127.0.0.1 that the JVM's HTTP proxy settings point pay.example at. It serves the
 * three paths KZPurchase calls and keeps every request it got (path and form fields).
 * Every order stays in progress (status 0, unpaid) until a test's own call sets another status.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayServer {

	public static class Request {
		public final String mPath;
		public final Map<String, String> mFields;

		Request(String pPath, Map<String, String> pFields) {
			mPath = pPath;
			mFields = pFields;
		}
	}

	private HttpServer mServer;
	private int mNextId = 1000;
	private final List<Request> mRequests = new ArrayList<Request>();
	private final Map<String, Integer> mStatus = new HashMap<String, Integer>();

	/** Starts listening on a free port and points the JVM's HTTP proxy at it. */
	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange pExchange) throws IOException {
				answer(pExchange);
			}
		});
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized void setStatus(String pPayId, int pStatus) {
		mStatus.put(pPayId, pStatus);
	}

	/** The requests got on a path, oldest first. */
	public synchronized List<Request> requests(String pPath) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : mRequests) {
			if (request.mPath.equals(pPath)) {
				found.add(request);
			}
		}
		return found;
	}

	private void answer(HttpExchange pExchange) throws IOException {
		String path = pExchange.getRequestURI().getPath();
		Map<String, String> fields = parseForm(pExchange.getRequestBody());
		String body;
		synchronized (this) {
			mRequests.add(new Request(path, fields));
			body = respond(path, fields);
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// No kept-alive connections, so that a stopped and restarted server is reached anew
		pExchange.getResponseHeaders().set("Connection", "close");
		pExchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = pExchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String respond(String pPath, Map<String, String> pFields) {
		try {
			if (pPath.equals("/pay/getPayid")) {
				String payId = String.valueOf(mNextId++);
				mStatus.put(payId, 0);
				return new JSONObject().put("payId", payId)
						.put("time", String.valueOf(System.currentTimeMillis() / 1000)).toString();
			}
			if (pPath.equals("/pay/queryOrdersStatus")) {
				JSONArray orders = new JSONArray();
				for (String payId : pFields.get("payIds").split(",")) {
					Integer status = mStatus.get(payId);
					orders.put(new JSONObject().put("payId", payId).put("status", status == null ? -4 : status));
				}
				return orders.toString();
			}
			if (pPath.equals("/pay/payComplete")) {
				String payId = pFields.get("payId");
				mStatus.put(payId, 2);
				return new JSONObject().put("payId", payId).put("status", 2).toString();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	/** Reads an application/x-www-form-urlencoded body. */
	public static Map<String, String> parseForm(InputStream pIn) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n = pIn.read(buf); n > 0; n = pIn.read(buf)) {
			bytes.write(buf, 0, n);
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
