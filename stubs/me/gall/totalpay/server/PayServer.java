package me.gall.totalpay.server;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the pay SDK talks to (none is available here), on one port of
 * 127.0.0.1 that TotalPaySdk.setServer(address()) points the SDK at: the pay server
 * (/totalpayserver/...), the escrow billing host (/totalpayserver/escrow/order), the Yeepay card
 * gateway (/cardpro/req.jsp), the connection probe (/) and, for a connection that opens with "{",
 * the UnionPay sign service. It keeps its own channel, payment lists, orders and results. Nothing
 * is paid unless a test adds a card to cards.
 */
public final class PayServer implements Runnable {
	/** The one channel it knows; others are missing (404). */
	public String channelId;

	/** totalpay.conf entries (mode 0), handed out per carrier. */
	public final JSONArray charges = new JSONArray();

	/** escrow.conf entries (mode 1). */
	public final JSONArray escrow = new JSONArray();

	/** Orders by id, each the billing request plus orderid, createtime, serState and the rest. */
	public final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());

	/** Uploaded charge results, "<Timestamp header> <body>". */
	public final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	/** Prepaid cards, "<card number>/<password>" to balance in yuan. */
	public final Map<String, Float> cards = Collections.synchronizedMap(new HashMap<String, Float>());

	/** Every request, "GET /path?query" or "SIGN <order id>". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** The Alipay payee's keys; its public key is the escrow entry's rsa_public. */
	public final KeyPair alipayKeys;

	private final ServerSocket socket;
	private final Thread thread;

	public PayServer(String channelId) throws Exception {
		this.channelId = channelId;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair merchantKeys = generator.generateKeyPair();
		alipayKeys = generator.generateKeyPair();
		charges.put(new JSONObject().put("TP_fid", "sms100").put("TP_carrier", "1").put("TP_price", "100")
				.put("TP_type", "sms").put("TP_remark", "激活游戏").put("address", "10658000").put("content", "TP" + channelId));
		escrow.put(new JSONObject().put("id", "e4").put("name", "充值卡支付").put("paytype", 4)
				.put("MerId", "10001").put("MerKey", "yeepay-key"));
		escrow.put(new JSONObject().put("id", "e5").put("name", "支付宝").put("paytype", 5)
				.put("partner", "2088000000000001").put("seller", "seller@127.0.0.1")
				.put("rsa_private", base64(merchantKeys.getPrivate().getEncoded()))
				.put("rsa_public", base64(alipayKeys.getPublic().getEncoded())));
		escrow.put(new JSONObject().put("id", "e1").put("name", "银联支付").put("paytype", 1)
				.put("appId", "lthj" + channelId).put("merchantName", "本地商户"));
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "PayServer");
		thread.setDaemon(true);
		thread.start();
	}

	private static String base64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** "127.0.0.1:port", for TotalPaySdk.setServer. */
	public String address() {
		return "127.0.0.1:" + socket.getLocalPort();
	}

	/**
	 * Stops listening, so the SDK finds the server away. A thread blocked in accept can still take
	 * one more connection after the socket is closed, so this waits for the thread to end.
	 */
	public void close() throws IOException, InterruptedException {
		socket.close();
		thread.join();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				serve(client);
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void serve(Socket client) throws Exception {
		InputStream in = new BufferedInputStream(client.getInputStream());
		in.mark(1);
		int first = in.read();
		in.reset();
		if (first == '{') {
			client.getOutputStream().write(sign(new JSONObject(readObject(in))).toString().getBytes("UTF-8"));
			return;
		}
		String head = readHead(in);
		String[] line = head.substring(0, head.indexOf("\r\n")).split(" ");
		URI uri = new URI(line[1]);
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getQuery() != null) {
			for (String pair : uri.getQuery().split("&")) {
				int eq = pair.indexOf('=');
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String length = header(head, "Content-Length");
		byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
		for (int n = 0; n < body.length; ) {
			n += in.read(body, n, body.length - n);
		}
		requests.add(line[0] + " " + line[1]);
		Object[] reply = answer(line[0], uri.getPath(), query, header(head, "Timestamp"), new String(body, "UTF-8"));
		byte[] data = String.valueOf(reply[1]).getBytes("UTF-8");
		client.getOutputStream().write(("HTTP/1.1 " + reply[0] + " X\r\nContent-Type: text/plain; charset=utf-8\r\n"
				+ "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		client.getOutputStream().write(data);
	}

	/** Status code and body for one request. */
	private synchronized Object[] answer(String method, String path, Map<String, String> query, String timestamp,
			String body) throws Exception {
		String[] part = path.split("/");
		if (path.equals("/")) {
			// The SDK's connection probe looks for this word in the page.
			return new Object[] { 200, "<html><title>百度</title></html>" };
		} else if (path.equals("/cardpro/req.jsp")) {
			return new Object[] { 200, cardPayment(query) };
		} else if (path.equals("/totalpayserver/result") && method.equals("POST")) {
			results.add(timestamp + " " + body);
			return new Object[] { 201, "" };
		} else if (path.equals("/totalpayserver/blacklist")) {
			return new Object[] { 200, "[]" };
		} else if (path.startsWith("/totalpayserver/escrow/order")) {
			return order(method, part.length > 4 ? part[4] : null, body);
		} else if (part.length < 4 || !part[3].equals(channelId)) {
			return new Object[] { 404, "" };
		} else if (part[2].equals("channel")) {
			return new Object[] { 200, new JSONObject().put("channelName", "本地渠道").put("isPopMsg", 0)
					.put("popMsg", "支付$PRICE，开启全部关卡。") };
		} else if (part[2].equals("escrow")) {
			return new Object[] { 200, escrow };
		}
		JSONArray list = new JSONArray();
		int remaining = query.containsKey("price") ? Integer.parseInt(query.get("price")) : Integer.MAX_VALUE;
		for (int i = 0; i < charges.length(); i++) {
			JSONObject entry = charges.getJSONObject(i);
			int price = Integer.parseInt(entry.getString("TP_price"));
			if (entry.getString("TP_carrier").equals(query.get("carrier")) && (part[4].equals("@all") || price <= remaining)) {
				list.put(entry);
				remaining -= price;
			}
		}
		if (part[4].equals("@all")) {
			return new Object[] { 200, list };
		}
		// A pick with nothing for the carrier is refused.
		return list.length() == 0 ? new Object[] { 403, "" } : new Object[] { 200, list };
	}

	private Object[] order(String method, String id, String body) throws Exception {
		if (id == null && method.equals("POST")) {
			JSONObject order = new JSONObject(body);
			id = String.valueOf(orders.size() + 1);
			order.put("id", id).put("orderid", String.format("%s%06d", order.get("cid"), orders.size() + 1))
					.put("createtime", System.currentTimeMillis()).put("serState", "0").put("balanceamt", "0")
					.put("failRemark", "");
			orders.put(id, order);
			return new Object[] { 201, order };
		}
		JSONObject order = id == null ? null : orders.get(id);
		if (order == null) {
			return new Object[] { 404, "" };
		} else if (method.equals("POST")) {
			order.put("cli_state", new JSONObject(body).getInt("cli_state"));
		}
		return new Object[] { 200, order };
	}

	/** The card gateway: takes the card for an order and settles it from the cards it knows. */
	private String cardPayment(Map<String, String> query) throws Exception {
		JSONObject order = null;
		for (JSONObject o : orders.values()) {
			if (o.getString("orderid").equals(query.get("p2_Order"))) {
				order = o;
			}
		}
		if (order == null) {
			return "errorCode:-1;";
		}
		Float balance = cards.get(query.get("pa8_cardNo") + "/" + query.get("pa9_cardPwd"));
		float amount = Float.parseFloat(query.get("p3_Amt"));
		if (balance == null || balance < amount) {
			order.put("serState", "2").put("failRemark", balance == null ? "卡号或卡密错误" : "卡内余额不足");
		} else {
			cards.put(query.get("pa8_cardNo") + "/" + query.get("pa9_cardPwd"), balance - amount);
			order.put("serState", "1").put("balanceamt", String.valueOf(balance - amount));
		}
		return "订单的提交状态[r1_Code：1]";
	}

	/** The UnionPay sign service: signs a known order with a matching amount. */
	private synchronized JSONObject sign(JSONObject request) throws Exception {
		String orderId = request.getString("merchantOrderId");
		requests.add("SIGN " + orderId);
		JSONObject reply = new JSONObject().put("merchantId", "M" + request.getString("appId"))
				.put("merchantOrderId", orderId).put("merchantOrderTime", request.getString("merchantOrderTime"));
		for (JSONObject order : orders.values()) {
			if (order.getString("orderid").equals(orderId)
					&& String.valueOf(order.getInt("paymentamt")).equals(request.getString("merchantOrderAmt"))) {
				byte[] digest = MessageDigest.getInstance("SHA-1").digest((reply.getString("merchantId") + orderId
						+ reply.getString("merchantOrderTime")).getBytes("UTF-8"));
				return reply.put("sign", base64(digest)).put("respCode", "0000").put("respDesc", "成功");
			}
		}
		return reply.put("sign", "").put("respCode", "9001").put("respDesc", "订单不存在");
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (head.size() >= 4 && head.toString("UTF-8").endsWith("\r\n\r\n")) {
				break;
			}
		}
		return head.toString("UTF-8");
	}

	/** Reads one JSON object: the sign client sends it and waits for the answer. */
	private static String readObject(InputStream in) throws IOException {
		ByteArrayOutputStream object = new ByteArrayOutputStream();
		int depth = 0;
		int c;
		while ((c = in.read()) != -1) {
			object.write(c);
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			if (depth == 0) {
				break;
			}
		}
		return object.toString("UTF-8");
	}

	private static String header(String head, String name) {
		for (String line : head.split("\r\n")) {
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}
}
