// Stand-in for the taxi company's server (HTTP API + driver web socket), written for this project.
// It answers only what the driver app calls; all state is kept in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaxiServer {
	private static final List<String> OPEN = Arrays.asList("ASSIGNEDTAXI", "HOLDINGUSER", "INTRANSACTION", "SETAMOUNT");
	private static final List<String> DONE = Arrays.asList("COMPLETED", "SETAMOUNT", "CANCELED");
	private static final List<String> TOKEN_PATHS = Arrays.asList("/usersTaxistaApi/logout", "/usersTaxistaApi/editSettings",
			"/taxiApi/getOperationHistory", "/taxiApi/getOperationPending",
			"/taxiApi/getOperationScheduled", "/taxiApi/getOperationQueue", "/taxiApi/balanceDriver",
			"/taxiApi/balance_account", "/oblaNiaOperationsApi/create_trip_anonymous", "/socket/chat/irc");
	private static final int PAGE_SIZE = 20;

	private static class Driver {
		JsonObject mRec;
		String mEmail, mToken;
		WebSocket mConn;
		Map<String, String> mQuery = new LinkedHashMap<>();
		final List<JsonObject> mIn = new ArrayList<>();
		final Map<String, JsonObject> mPending = new LinkedHashMap<>();
	}

	private static class Op {
		JsonObject mJ;
		String mRtaxi, mEmail, mReason, mAdditionals;
		long mStartMs;
		double mKm, mLat, mLng;
		boolean mHasPoint;
		final Set<String> mQueue = new HashSet<>();
	}

	private final Map<String, Driver> mDrivers = new LinkedHashMap<>();
	private final Map<String, String> mTokens = new HashMap<>();
	private final Map<Long, Op> mOps = new LinkedHashMap<>();
	private final List<JsonObject> mMails = new ArrayList<>();
	private final List<JsonObject> mChat = new ArrayList<>();
	private final SecureRandom mRandom = new SecureRandom();
	private JsonObject mVersion;
	private long mNextOp = 1, mNextMsg = 1;
	private HttpServer mHttp;
	private Ws mWs;
	/** Sockets to close once this server's lock is left: a closing socket holds its own lock while onClose waits for this one. */
	private final List<Runnable> mCloses = new ArrayList<>();

	public static TaxiServer start(int httpPort, int wsPort, File driversJson) throws Exception {
		TaxiServer s = new TaxiServer();
		JsonObject data;
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(driversJson), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		s.mVersion = data.getAsJsonObject("version");
		for (JsonElement e : data.getAsJsonArray("drivers")) {
			Driver d = new Driver();
			d.mRec = e.getAsJsonObject();
			d.mEmail = str(d.mRec, "email").toLowerCase(Locale.US);
			s.mDrivers.put(d.mEmail, d);
		}
		InetAddress host = InetAddress.getByName(System.getProperty("taxi.host", "localhost"));
		s.mWs = s.new Ws(new InetSocketAddress(host, wsPort));
		s.mWs.start();
		if (!s.mWs.mUp.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("web socket not bound on " + wsPort);
		s.mHttp = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		s.mHttp.createContext("/", s::http);
		s.mHttp.start();
		return s;
	}

	public int httpPort() { return mHttp.getAddress().getPort(); }

	public int wsPort() { return mWs.getPort(); }

	public void stop() {
		mHttp.stop(0);
		try {
			mWs.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		TaxiServer s = start(Integer.getInteger("taxi.http.port", 8089), Integer.getInteger("taxi.ws.port", 8090),
				new File(args.length > 0 ? args[0] : "stubs/standin/drivers.json"));
		String host = System.getProperty("taxi.host", "localhost");
		System.out.println("Taxi stand-in: http://" + host + ":" + s.httpPort() + "/  ws://" + host + ":" + s.wsPort() + "/driver");
		Thread.currentThread().join();
	}

	/* # Test / relay API */

	public synchronized JsonObject offerTrip(JsonObject fields) {
		String rtaxi = fields.has("rtaxi") ? str(fields, "rtaxi") : null;
		for (Driver d : mDrivers.values()) {
			if (rtaxi == null && open(d)) rtaxi = str(d.mRec, "rtaxi");
		}
		if (rtaxi == null) rtaxi = str(mDrivers.values().iterator().next().mRec, "rtaxi");
		Op o = newOp(rtaxi, fields);
		offer(o);
		return o.mJ.deepCopy();
	}

	public synchronized boolean send(String email, String json) {
		Driver d = email == null ? null : mDrivers.get(email.toLowerCase(Locale.US));
		if (d == null || !open(d) || json == null) return false;
		JsonObject m = parse(json);
		if (m != null && m.has("message_id") && "true".equals(str(m, "message_need_confirmation"))) d.mPending.put(str(m, "message_id"), m);
		d.mConn.send(json);
		return true;
	}

	/** Closes the driver's socket with that code (3000 logout, 3001 session taken). */
	public void close(String email, int code) {
		synchronized (this) {
			if (open(drv(email))) closeLater(drv(email).mConn, code, "closed by server");
		}
		closeNoted();
	}

	/** Replaces the version record the update check reads; returns the previous one. */
	public synchronized JsonObject version(JsonObject version) {
		JsonObject old = mVersion;
		mVersion = version;
		return old;
	}

	public synchronized List<JsonObject> received(String email) { return copies(drv(email).mIn); }

	public synchronized Map<String, String> query(String email) { return new LinkedHashMap<>(drv(email).mQuery); }

	public synchronized List<JsonObject> mails() { return copies(mMails); }

	public synchronized JsonObject driver(String email) { return drv(email).mRec; }

	public synchronized boolean connected(String email) { return open(drv(email)); }

	/** Drops what the drivers have not confirmed, so nothing is sent again at their next connect. */
	public synchronized void forgetPending() {
		for (Driver d : mDrivers.values()) d.mPending.clear();
	}

	/* # HTTP */

	private void http(HttpExchange ex) throws IOException {
		Object r;
		try {
			r = answer(ex.getRequestURI().getPath().replaceAll("/+$", ""), decode("POST".equals(ex.getRequestMethod())
					? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = obj("status", 500);
		}
		closeNoted();
		byte[] body = r instanceof byte[] ? (byte[]) r : String.valueOf(r == null ? obj("status", 404) : r).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(r == null ? 404 : 200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private synchronized Object answer(String path, Map<String, String> p) {
		if (path.equals("/usersTaxistaApi/login")) return login(parse(p.get("json")));
		if (path.equals("/inboxApi/send_email")) {
			mMails.add(obj("from", p.get("from"), "to", p.get("to"), "subject", p.get("subject"), "message", p.get("message")));
			return obj("status", 200);
		}
		if (path.equals("/taxiApi/displayDriverLogoByEmail")) {
			Driver d = p.get("email") == null ? null : mDrivers.get(p.get("email").toLowerCase(Locale.US));
			return d == null || str(d.mRec, "photo").isEmpty() ? null : Base64.getMimeDecoder().decode(str(d.mRec, "photo"));
		}
		if (path.equals("/version/driver")) return mVersion.deepCopy();
		if (path.equals("/relay")) return send(p.get("email"), p.get("json")) ? obj("status", 200) : null;
		if (!TOKEN_PATHS.contains(path)) return null;
		String email = mTokens.get(p.get("token"));
		if (email == null) return obj("status", 3);
		Driver d = mDrivers.get(email);
		JsonObject rec = d.mRec;
		String rtaxi = str(rec, "rtaxi");
		List<JsonObject> list = new ArrayList<>();
		switch (path) {
			case "/usersTaxistaApi/logout":
				mTokens.remove(d.mToken);
				d.mToken = null;
				if (d.mConn != null) closeLater(d.mConn, 3000, "logout");
				return obj("status", 200);
			case "/usersTaxistaApi/editSettings":
				String[] in = {"firstName", "lastName", "patente", "marca", "modelo", "phone"};
				String[] out = {"firstName", "lastName", "plate", "brandCompany", "model", "phone"};
				for (int i = 0; i < 5; i++) if (p.get(in[i]) == null || p.get(in[i]).trim().isEmpty()) return obj("status", 5);
				for (int i = 0; i < in.length; i++) if (p.get(in[i]) != null) rec.addProperty(out[i], p.get(in[i]));
				return obj("status", 200);
			case "/taxiApi/balance_account":
				if (num(rec, "corporate") < num(rec, "debt")) return obj("status", 101);
				rec.addProperty("corporate", num(rec, "corporate") - num(rec, "debt"));
				rec.addProperty("debt", 0.0);
				// fall through: answers like balanceDriver
			case "/taxiApi/balanceDriver":
				return obj("status", 200, "corporate", num(rec, "corporate"), "debt", num(rec, "debt"));
			case "/oblaNiaOperationsApi/create_trip_anonymous":
				JsonObject a = parse(p.get("addressFrom"));
				if (a == null || str(a, "street").trim().isEmpty() || !a.has("lat") || !a.has("lng")) return obj("status", 9);
				JsonObject f = obj("placeFrom", a);
				for (String k : new String[]{"placeTo", "client", "phone", "notes"}) if (a.has(k)) f.add(k, a.get(k));
				Op o = newOp(rtaxi, f);
				offer(o);
				return obj("status", 200, "operation", o.mJ.deepCopy());
			case "/socket/chat/irc":
				for (JsonObject c : mChat) {
					if (!rtaxi.equals(str(c, "rtaxi"))) continue;
					JsonObject m = c.deepCopy();
					m.remove("rtaxi");
					list.add(m);
				}
				return obj("status", 200, "messages", page(list, p.get("page")));
			default:
				List<Op> ops = new ArrayList<>(mOps.values());
				Collections.reverse(ops);
				for (Op op : ops) {
					String st = str(op.mJ, "status");
					boolean pending = st.equals("PENDING") && op.mRtaxi.equals(rtaxi), sched = "true".equals(str(op.mJ, "scheduled"));
					if (path.endsWith("History") ? d.mEmail.equals(op.mEmail) && DONE.contains(st)
							: path.endsWith("Pending") ? pending && !sched
							: path.endsWith("Scheduled") ? pending && sched
							: pending && !op.mQueue.contains(d.mEmail)) list.add(op.mJ.deepCopy());
				}
				return obj("status", 200, "operations", page(list, p.get("page")));
		}
	}

	private JsonObject login(JsonObject req) {
		Driver d = req == null ? null : mDrivers.get(str(req, "email").toLowerCase(Locale.US));
		if (d == null || !str(d.mRec, "password").equals(str(req, "password")) || !str(d.mRec, "rtaxi").equals(str(req, "rtaxi"))) {
			return obj("status", 410);
		}
		if (d.mToken != null) mTokens.remove(d.mToken);
		if (d.mConn != null) closeLater(d.mConn, 3000, "new login");
		d.mConn = null;
		byte[] b = new byte[16];
		mRandom.nextBytes(b);
		StringBuilder t = new StringBuilder();
		for (byte x : b) t.append(String.format("%02x", x));
		d.mToken = t.toString();
		mTokens.put(d.mToken, d.mEmail);
		JsonObject r = d.mRec.deepCopy();
		r.remove("password");
		r.remove("photo");
		r.addProperty("token", d.mToken);
		r.addProperty("status", 200);
		return r;
	}

	/* # Operations */

	private Op newOp(String rtaxi, JsonObject f) {
		Op o = new Op();
		o.mRtaxi = rtaxi;
		JsonObject near = null;
		for (Driver d : mDrivers.values()) {
			if (str(d.mRec, "rtaxi").equals(rtaxi) && (near == null || open(d))) near = d.mRec;
		}
		JsonObject j = obj("id", mNextOp, "status", "PENDING", "createdDate", now(),
				"placeFrom", place(f.get("placeFrom"), "Avenida Central", num(near, "lat"), num(near, "lng")),
				"placeTo", place(f.get("placeTo"), "", 0, 0),
				"options", new JsonObject(), "client", "Cliente " + mNextOp, "phone", "", "notes", "", "companyName", "",
				"costCenter", "", "amount", 0.0, "isCorporate", false, "driver", "", "scheduled", false);
		JsonObject opts = f.has("options") ? f.getAsJsonObject("options") : null;
		for (String k : new String[]{"luggage", "smoker", "messaging", "airConditioning", "pet", "specialAssistant", "airport", "invoice", "vip"}) {
			j.getAsJsonObject("options").addProperty(k, "true".equals(str(opts, k)));
		}
		for (Map.Entry<String, JsonElement> e : f.entrySet()) {
			if (!Arrays.asList("id", "rtaxi", "placeFrom", "placeTo", "options").contains(e.getKey())) j.add(e.getKey(), e.getValue().deepCopy());
		}
		o.mJ = j;
		mOps.put(mNextOp++, o);
		return o;
	}

	private static JsonObject place(JsonElement e, String street, double lat, double lng) {
		JsonObject s = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		return obj("street", s.has("street") ? str(s, "street") : street, "streetNumber", s.has("street") ? str(s, "streetNumber") : street.isEmpty() ? "" : "1",
				"floor", str(s, "floor"), "appartment", str(s, "appartment"),
				"lat", s.has("lat") ? num(s, "lat") : lat, "lng", s.has("lng") ? num(s, "lng") : lng);
	}

	private void offer(Op o) {
		for (Driver d : mDrivers.values()) {
			if (open(d) && str(d.mRec, "rtaxi").equals(o.mRtaxi)) push(d, obj("action", "company/newTrip", "operation", o.mJ.deepCopy()), true);
		}
	}

	/* # Web socket */

	private class Ws extends WebSocketServer {
		final CountDownLatch mUp = new CountDownLatch(1);

		Ws(InetSocketAddress a) {
			super(a);
			setReuseAddr(true);
		}

		@Override public void onOpen(WebSocket c, ClientHandshake h) {
			opened(c, h.getResourceDescriptor());
			closeNoted();
		}

		@Override public void onClose(WebSocket c, int code, String reason, boolean remote) { closed(c); }

		@Override public void onMessage(WebSocket c, String text) {
			message(c, text);
			closeNoted();
		}

		@Override public void onError(WebSocket c, Exception e) { e.printStackTrace(); }

		@Override public void onStart() { mUp.countDown(); }
	}

	private synchronized void opened(WebSocket c, String resource) {
		int q = resource.indexOf('?');
		Map<String, String> query = decode(q < 0 ? null : resource.substring(q + 1));
		String email = mTokens.get(query.get("token"));
		Driver d = mDrivers.get(email != null ? email : String.valueOf(query.get("email")).toLowerCase(Locale.US));
		if (d != null) d.mQuery = query;
		if (!(q < 0 ? resource : resource.substring(0, q)).replaceAll("/+$", "").equals("/driver")) {
			closeLater(c, 1008, "unknown path");
		} else if (email == null) {
			closeLater(c, 3000, "invalid token");
		} else {
			if (d.mConn != null && d.mConn != c) closeLater(d.mConn, 1000, "replaced");
			d.mConn = c;
			c.setAttachment(d.mToken);
			if (query.containsKey("lat") && query.containsKey("lng")) {
				try {
					d.mRec.addProperty("lat", Double.parseDouble(query.get("lat")));
					d.mRec.addProperty("lng", Double.parseDouble(query.get("lng")));
				} catch (NumberFormatException e) {
					// location left as it was
				}
			}
			for (JsonObject m : d.mPending.values()) c.send(m.toString());
		}
	}

	private void closeLater(WebSocket c, int code, String reason) { mCloses.add(() -> c.close(code, reason)); }

	private void closeNoted() {
		List<Runnable> closes;
		synchronized (this) {
			closes = new ArrayList<>(mCloses);
			mCloses.clear();
		}
		closes.forEach(Runnable::run);
	}

	private synchronized void closed(WebSocket c) {
		for (Driver d : mDrivers.values()) if (d.mConn == c) d.mConn = null;
	}

	private synchronized void message(WebSocket c, String text) {
		String token = c.getAttachment();
		Driver d = token == null || mTokens.get(token) == null ? null : mDrivers.get(mTokens.get(token));
		if (d == null || d.mConn != c) {
			closeLater(c, 3000, "invalid token");
			return;
		}
		JsonObject m = parse(text);
		if (m == null) return;
		d.mIn.add(m.deepCopy());
		if (m.has("token") && !token.equals(str(m, "token"))) {
			closeLater(c, 3000, "invalid token");
			return;
		}
		String action = str(m, "action"), rtaxi = str(d.mRec, "rtaxi");
		long id = opid(m, "opid");
		Op o = mOps.get(id);
		boolean mine = o != null && d.mEmail.equals(o.mEmail);
		String st = o == null ? "" : str(o.mJ, "status");
		switch (action) {
			case "driver/AssignTrip":
			case "driver/AcceptTrip":
				if (o == null || !o.mRtaxi.equals(rtaxi) || !(st.equals("PENDING") || mine)) {
					push(d, obj("action", "company/anotherDriverAssigned", "opid", id), false);
					return;
				}
				if (st.equals("PENDING")) {
					o.mEmail = d.mEmail;
					o.mJ.addProperty("status", "ASSIGNEDTAXI");
					o.mJ.addProperty("driver", str(d.mRec, "id"));
					for (Driver x : mDrivers.values()) {
						if (x != d && open(x) && str(x.mRec, "rtaxi").equals(rtaxi)) push(x, obj("action", "company/anotherDriverAssigned", "opid", id), false);
					}
				}
				push(d, obj("action", "driver/acceptTrip", "operation", o.mJ.deepCopy()), true);
				break;
			case "driver/HoldingUser":
			case "driver/InTransactionTrip":
				if (!mine || !Arrays.asList("ASSIGNEDTAXI", "HOLDINGUSER", "INTRANSACTION").contains(st)) return;
				boolean holding = action.endsWith("HoldingUser");
				if (!holding && !st.equals("INTRANSACTION")) {
					o.mStartMs = System.currentTimeMillis();
					o.mKm = 0;
					o.mHasPoint = false;
				}
				o.mJ.addProperty("status", holding ? "HOLDINGUSER" : "INTRANSACTION");
				push(d, obj("action", holding ? "driver/holdingUser" : "driver/inTransactionTrip", "id", id), true);
				break;
			case "driver/FinishTrip":
				if (!mine || !Arrays.asList("ASSIGNEDTAXI", "HOLDINGUSER", "INTRANSACTION").contains(st)) return;
				double dist = Math.round(o.mKm * 100) / 100.0;
				long secs = o.mStartMs == 0 ? 0 : (System.currentTimeMillis() - o.mStartMs) / 1000;
				double fare = Math.round((num(d.mRec, "fareInitialCost") + num(d.mRec, "fareCostPerKm") * dist) * 100) / 100.0;
				o.mJ.addProperty("status", "COMPLETED");
				o.mJ.addProperty("amount", fare);
				push(d, obj("action", "driver/finishTrip", "opid", id, "amount", fare, "DISTANCE", dist, "TIME", secs), true);
				break;
			case "driver/SetAmount":
				if (!mine || st.equals("CANCELED")) return;
				double amount;
				try {
					amount = Double.parseDouble(str(m, "amount").replace(',', '.'));
				} catch (NumberFormatException e) {
					return;
				}
				// The amount closes the operation: it is no longer recovered on connect.
				o.mJ.addProperty("status", "COMPLETED");
				o.mJ.addProperty("amount", amount);
				o.mAdditionals = str(m, "additionals");
				push(d, obj("action", "driver/setAmount", "opid", id, "amount", String.format(Locale.US, "%.2f", amount)), true);
				break;
			case "driver/CancelTrip":
				if (!mine || DONE.contains(st)) return;
				o.mJ.addProperty("status", "CANCELED");
				o.mReason = str(m, "reason");
				push(d, obj("action", "driver/cancelTrip", "opid", id), true);
				break;
			case "driver/RingUser":
				if (mine && !DONE.contains(st)) push(d, obj("action", "driver/ringUser", "opid", id), true);
				break;
			case "getOperation":
				JsonObject r = new JsonObject();
				for (Op x : mOps.values()) if (d.mEmail.equals(x.mEmail) && OPEN.contains(str(x.mJ, "status"))) r = x.mJ.deepCopy();
				r.addProperty("action", "getOperation");
				push(d, r, false);
				break;
			case "driver/joinToQueue":
			case "driver/addToQueue":
				long qid = opid(m, "operation_id");
				Op qo = mOps.get(qid);
				if (qo == null || !qo.mRtaxi.equals(rtaxi) || !str(qo.mJ, "status").equals("PENDING")) return;
				qo.mQueue.add(d.mEmail);
				push(d, obj("action", action.endsWith("joinToQueue") ? "driver/joinToQueue" : "company/acceptQueue", "operation_id", qid), false);
				break;
			case "updateLocation":
				double lat = num(m, "lat"), lng = num(m, "lng");
				d.mRec.addProperty("lat", lat);
				d.mRec.addProperty("lng", lng);
				for (Op x : mOps.values()) {
					if (!d.mEmail.equals(x.mEmail) || !str(x.mJ, "status").equals("INTRANSACTION")) continue;
					if (x.mHasPoint) x.mKm += km(x.mLat, x.mLng, lat, lng);
					x.mLat = lat;
					x.mLng = lng;
					x.mHasPoint = true;
				}
				break;
			case "SendMessage":
				JsonObject msg = m.deepCopy();
				msg.remove("token");
				msg.remove("validation_id");
				msg.addProperty("action", "messenger/newMessage");
				msg.addProperty("sender_name", name(d));
				boolean broadcast = num(m, "type") == 0;
				if (broadcast) {
					mChat.add(obj("sender_id", m.get("sender_id"), "sender_name", msg.get("sender_name"), "type_message", m.get("type_message"),
							"bytes", m.get("bytes"), "filename", m.get("filename"), "created", now(), "rtaxi", rtaxi));
				}
				for (Driver x : mDrivers.values()) {
					boolean to = broadcast ? x != d && str(x.mRec, "rtaxi").equals(rtaxi) : str(x.mRec, "id").equals(str(m, "receiver_id"));
					if (to && open(x)) push(x, msg.deepCopy(), true);
				}
				break;
			case "driver/AlertNewAudioBroadcast":
				String sender = m.has("sender") ? str(m, "sender") : name(d);
				for (Driver x : mDrivers.values()) {
					if (x != d && open(x) && str(x.mRec, "rtaxi").equals(rtaxi)) {
						push(x, obj("action", "driver/alertNewAudioBroadcast", "filename", str(m, "filename"), "sender", sender, "data", str(m, "bytes")), false);
					}
				}
				break;
			case "ackPushMessageReceived":
			case "ackChatReceived":
				d.mPending.remove(str(m, "id"));
				break;
			case "messenger/ReadMessage":
				d.mPending.remove(str(m, "message_id"));
				break;
			default:
				// pong, sendSms, ackMessageReceived, PaymentStarted...: only kept in the received list
				break;
		}
	}

	private void push(Driver d, JsonObject m, boolean confirm) {
		if (confirm) {
			String id = String.valueOf(mNextMsg++);
			m.addProperty("message_id", id);
			m.addProperty("message_need_confirmation", true);
			d.mPending.put(id, m);
		}
		if (open(d)) d.mConn.send(m.toString());
	}

	/* # Helpers */

	private Driver drv(String email) {
		Driver d = email == null ? null : mDrivers.get(email.toLowerCase(Locale.US));
		if (d == null) throw new IllegalArgumentException("no driver " + email);
		return d;
	}

	private static List<JsonObject> copies(List<JsonObject> l) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject m : l) out.add(m.deepCopy());
		return out;
	}

	private static String name(Driver d) { return (str(d.mRec, "firstName") + " " + str(d.mRec, "lastName")).trim(); }

	private static boolean open(Driver d) { return d.mConn != null && d.mConn.isOpen(); }

	private static long opid(JsonObject m, String k) {
		try {
			return m.get(k).getAsLong();
		} catch (Exception e) {
			return -1;
		}
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static JsonArray page(List<JsonObject> list, String page) {
		int n = 1;
		try {
			n = Math.max(1, Integer.parseInt(page));
		} catch (Exception e) {
			// first page
		}
		JsonArray a = new JsonArray();
		for (int i = (n - 1) * PAGE_SIZE; i < Math.min(list.size(), n * PAGE_SIZE); i++) a.add(list.get(i));
		return a;
	}

	private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }

	private static Map<String, String> decode(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		if (q == null) return m;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			try {
				if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				// malformed pair skipped
			}
		}
		return m;
	}

	private static JsonObject parse(String s) {
		try {
			return JsonParser.parseString(s).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static double num(JsonObject o, String k) {
		try {
			return o.get(k).getAsDouble();
		} catch (Exception e) {
			return 0;
		}
	}

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			String k = (String) kv[i];
			if (v instanceof JsonElement) o.add(k, ((JsonElement) v).deepCopy());
			else if (v instanceof Number) o.addProperty(k, (Number) v);
			else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
			else if (v != null) o.addProperty(k, v.toString());
		}
		return o;
	}
}
