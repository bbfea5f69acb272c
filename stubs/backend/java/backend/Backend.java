/*
 * Each exchange becomes a Request and is handed by route to one handler chosen by path and method.
 * The returned Reply is written back, and any exception becomes a 500 carrying the exception's
 * text. All handlers share the five maps on the instance, which reset fills from accounts.json at
 * start and on POST /_stub/reset. Requests run on a cached pool of daemon threads, so the lists
 * and class maps that get iterated are synchronized.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend, a local HTTP server on 127.0.0.1 (JDK and Gson), written from the app's
 * callers. It answers by path, whatever host the app named: services.json, the bridge script, the
 * permission translations and the app store's listing (files under the resources folder), the user-management calls (it never
 * finds a payment, grace period, plan or purchase), the family-hub sign-up, the older app's trusted
 * apps, the IP country, the Parse REST calls for any class, the online services' account pages
 * (login, account, app list, revoke, icons; seeded from accounts.json) and the bridge's report,
 * partner-token and APK endpoints. Everything received is kept in memory and listed by
 * GET /_stub/received; POST /_stub/reset reloads the seed. While it runs it also accepts connections on
 * 127.0.0.1:80, where the app's connectivity probe lands (the stand-in for "the internet is reachable").
 * Its run settings: -Dcountry=CC, the IP country it answers (default US); -DupgradeMandatory=true, it serves the
 * bridge written for a newer bridge version than the app's, so the bridge tells the app this version must upgrade.
 */
public final class Backend implements HttpHandler
{
	/** Objects become maps, arrays lists, whole numbers Long and other numbers Double; nulls are written. */
	private static final Gson GSON = new GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/** service key -> user id -> account ({userId, niceName, apps: [{appId, name, permissions}]}). */
	private final Map<String, Map<String, Map<String, Object>>> accounts = new ConcurrentHashMap<>();
	/** older app's session id -> its trusted apps ([{appId, appType}]). */
	private final Map<String, Object> trustedApps = new ConcurrentHashMap<>();
	/** login cookie value -> {service key, user id}. */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	/** Parse class name -> objectId -> object. */
	private final Map<String, Map<String, Map<String, Object>>> parseClasses = new ConcurrentHashMap<>();
	/** what the app sent: reports, familyHub, partnerTokens, apkOffers, apks. */
	private final Map<String, List<Object>> received = new ConcurrentHashMap<>();

	/** Starts the server on 127.0.0.1; port 0 takes any free port (read it from getAddress()). */
	public static HttpServer start(int port) throws IOException
	{
		Backend backend = new Backend();
		backend.reset();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", backend);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		acceptOnPort80();
		return server;
	}

	/** Accepts and closes connections on 127.0.0.1:80 (shared with other stand-ins running); where it may not bind, nothing. */
	private static void acceptOnPort80()
	{
		try
		{
			ServerSocket internet = new ServerSocket();
			internet.setOption(StandardSocketOptions.SO_REUSEPORT, true);
			internet.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
			Thread accepting = new Thread(() -> {
				while (true)
					try
					{
						internet.accept().close();
					}
					catch (IOException e)
					{
						return;
					}
			}, "backend stand-in :80");
			accepting.setDaemon(true);
			accepting.start();
		}
		catch (IOException | UnsupportedOperationException e)
		{
			System.err.println("Backend stand-in: no connections accepted on port 80: " + e);
		}
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Reply reply;
		try
		{
			reply = route(new Request(exchange));
		}
		catch (Exception e)
		{
			reply = Reply.text(500, "text/plain", e.toString());
		}
		for (Map.Entry<String, String> header : reply.headers.entrySet())
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0)
			exchange.getResponseBody().write(reply.body);
		exchange.close();
	}

	private Reply route(Request r) throws Exception
	{
		String p = r.path;
		Matcher m;
		if (p.equals("/api/v1/mobile/permissions/services.json"))
			return get(r) ? servicesJson(r) : notAllowed(r);
		if (p.equals("/static/bridge.js"))
			return get(r) ? Reply.text(200, "application/javascript", bridge()) : notAllowed(r);
		if (p.equals("/static/store.json") || p.matches("/static/translations/\\w+\\.json"))
			return get(r) ? file(p.substring("/static/".length())) : notAllowed(r);
		if ((m = match("/v2/user/manage/(is_paying|grace_until|plan|purchase)", p)) != null)
			return post(r) ? userManage(r, m.group(1)) : notAllowed(r);
		if (p.equals("/register/familyHub"))
			return get(r) ? familyHub(r) : notAllowed(r);
		if (p.equals("/api/v1/mobile/usertrustedapps/all"))
			return get(r) ? trustedApps(r) : notAllowed(r);
		if (p.equals("/json") || p.equals("/json/"))
			return get(r) ? ipCountry(r) : notAllowed(r);
		if (p.startsWith("/parse/"))
			return parse(r);
		if ((m = match("/services/(\\w+)/(login|me|apps|apps/([^/]+)/revoke|icons/([^/]+)\\.png)", p)) != null)
			return service(r, m);
		if (p.equals("/api/v1/mobile/report"))
			return post(r) ? record("reports", r, 200, "appId", "reportText") : get(r) ? Reply.json(200, list("reports")) : notAllowed(r);
		if (p.equals("/api/v1/mobile/partner/validateToken"))
			// No partner token is known here, so every one is refused.
			return post(r) ? record("partnerTokens", r, 403, "token") : notAllowed(r);
		if (p.equals("/api/v1/mobile/apk/offer"))
			return post(r) ? apkOffer(r) : notAllowed(r);
		if (p.equals("/api/v1/mobile/apk/upload"))
			return post(r) ? apkUpload(r) : notAllowed(r);
		if (p.equals("/_stub/received"))
			return Reply.json(200, received);
		if (p.equals("/_stub/reset") && post(r))
		{
			reset();
			return Reply.json(200, map("reset", true));
		}
		return Reply.json(404, map("error", "no such endpoint: " + r.method + " " + p));
	}

	// ------------------------------------------------------------------------------------------------ data

	private Reply servicesJson(Request r) throws Exception
	{
		String bridge = bridge();
		String template = resource("services.json");
		if (bridge == null || template == null)
			return Reply.json(500, map("error", "bridge.js or services.json missing from the resources"));
		// The script version follows the bridge's content, so an edited bridge is fetched again.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(bridge.getBytes(StandardCharsets.UTF_8));
		String version = String.format("bridge-%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
		return Reply.text(200, "application/json", template.replace("{root}", r.root).replace("{version}", version));
	}

	/** The bridge script; with -DupgradeMandatory=true, the one written for a newer bridge version. */
	private static String bridge() throws IOException
	{
		String bridge = resource("bridge.js");
		return bridge == null || !Boolean.getBoolean("upgradeMandatory") ? bridge
				: bridge.replaceFirst("var BRIDGE_VERSION = '([^']*)'", "var BRIDGE_VERSION = '$1-newer'");
	}

	private Reply file(String name) throws IOException
	{
		String text = resource(name);
		if (text == null)
			return Reply.json(404, map("error", "no file " + name));
		return Reply.text(200, name.endsWith(".js") ? "application/javascript" : "application/json", text);
	}

	/** A licence-like server: no device is ever paying, in grace, on a plan or with a purchase. */
	private Reply userManage(Request r, String call)
	{
		Map<String, Object> body = object(r.text());
		if (!(body.get("udid") instanceof String) || !"PERMISSIONS".equals(body.get("product")))
			return Reply.json(400, map("error", "udid and product PERMISSIONS required"));
		switch (call)
		{
			case "is_paying":
				return Reply.json(200, map("isPaid", false));
			case "grace_until":
				return Reply.json(200, map("graceUntilMillis", 0));
			case "plan":
				return Reply.json(200, map("plan", ""));
			default:
				return Reply.json(404, map("error", "no purchase recorded for this device"));
		}
	}

	private Reply familyHub(Request r)
	{
		String email = r.query.get("email");
		if (email == null || !email.contains("@"))
			return Reply.text(400, "text/plain", "email required");
		list("familyHub").add(map("email", email, "platform", r.query.get("platform")));
		return Reply.text(200, "text/plain", "registered");
	}

	private Reply trustedApps(Request r)
	{
		Object apps = trustedApps.get(String.valueOf(r.query.get("session")));
		if (apps == null)
			return Reply.json(401, map("result", "error", "response", map("errorCode", 401, "errorMessage", "unknown session")));
		return Reply.json(200, map("result", "ok", "response", map("trusted", apps)));
	}

	/** Same shape as the public IP-geolocation service's /json/ answer; the country is the run's -Dcountry (default US). */
	private Reply ipCountry(Request r)
	{
		String country = System.getProperty("country", "US").toUpperCase(Locale.ROOT);
		return Reply.json(200, map("status", "success", "country", new Locale("", country).getDisplayCountry(Locale.ENGLISH), "countryCode", country,
				"regionName", "Local", "city", "Loopback", "query", r.remote));
	}

	/** Records the posted JSON (which must carry the given fields) and answers with the given status. */
	private Reply record(String kind, Request r, int status, String... required)
	{
		Map<String, Object> body = object(r.text());
		for (String field : required)
			if (body.get(field) == null || body.get(field).toString().isEmpty())
				return Reply.json(400, map("error", field + " required"));
		body.put("receivedAt", iso(new Date()));
		list(kind).add(body);
		return Reply.json(status, status == 200 ? map("received", true) : map("valid", false, "error", "unknown " + required[0]));
	}

	/** The server wants the APKs (by app id and checksum) it has not received yet, three per offer. */
	@SuppressWarnings("unchecked")
	private Reply apkOffer(Request r)
	{
		Map<String, Object> body = object(r.text());
		list("apkOffers").add(body);
		List<Object> wanted = new ArrayList<>();
		Object apps = body.get("apps");
		for (Object o : apps instanceof List ? (List<Object>) apps : Collections.emptyList())
		{
			Map<String, Object> app = (Map<String, Object>) o;
			if (wanted.size() < 3 && app.get("checksum") != null && !hasApk(app.get("appId"), app.get("checksum")))
				wanted.add(app.get("appId"));
		}
		return Reply.json(200, map("wanted", wanted));
	}

	private Reply apkUpload(Request r)
	{
		String appId = r.query.get("appId");
		if (appId == null || r.body.length == 0)
			return Reply.json(400, map("error", "appId and the APK body required"));
		list("apks").add(map("appId", appId, "checksum", r.query.get("checksum"), "bytes", r.body.length, "receivedAt", iso(new Date())));
		return Reply.json(200, map("received", true));
	}

	@SuppressWarnings("unchecked")
	private boolean hasApk(Object appId, Object checksum)
	{
		synchronized (list("apks"))
		{
			for (Object o : list("apks"))
				if (((Map<String, Object>) o).get("appId").equals(appId) && checksum.equals(((Map<String, Object>) o).get("checksum")))
					return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------------ online services

	@SuppressWarnings("unchecked")
	private Reply service(Request r, Matcher m) throws IOException
	{
		String service = m.group(1);
		Map<String, Map<String, Object>> users = accounts.containsKey(service) ? accounts.get(service) : Collections.<String, Map<String, Object>>emptyMap();
		if (m.group(2).equals("login"))
			return login(r, service, users);
		if (m.group(4) != null)
			return get(r) ? png(URLDecoder.decode(m.group(4), "UTF-8")) : notAllowed(r);

		String[] session = sessions.get(String.valueOf(r.cookie(service + "_session")));
		Map<String, Object> account = session == null ? null : users.get(session[1]);
		if (account == null)
			return Reply.json(401, map("error", "not signed in to " + service));
		String userId = (String) account.get("userId");
		List<Map<String, Object>> apps = (List<Map<String, Object>>) account.get("apps");

		if (m.group(2).equals("me"))
			return get(r) ? Reply.json(200, map("serviceKey", service, "userId", userId, "niceName", account.get("niceName"),
					"iconUrl", icon(r, service, userId))) : notAllowed(r);
		if (m.group(2).equals("apps"))
		{
			if (!get(r))
				return notAllowed(r);
			List<Object> out = new ArrayList<>();
			synchronized (apps)
			{
				for (Map<String, Object> app : apps)
				{
					Map<String, Object> copy = new LinkedHashMap<>(app);
					copy.put("iconUrl", icon(r, service, (String) app.get("appId")));
					out.add(copy);
				}
			}
			return Reply.json(200, map("userId", userId, "apps", out));
		}
		if (!post(r))
			return notAllowed(r);
		String appId = URLDecoder.decode(m.group(3), "UTF-8");
		synchronized (apps)
		{
			for (Iterator<Map<String, Object>> it = apps.iterator(); it.hasNext(); )
				if (appId.equals(it.next().get("appId")))
				{
					it.remove();
					return Reply.json(200, map("revoked", appId));
				}
		}
		return Reply.json(404, map("error", "no app " + appId + " on this account"));
	}

	/**
	 * The service's sign-in page: a form listing the seeded accounts. Signing in (POST account=ID, or
	 * GET ?account=ID) sets the cookie "<service>_session" on /services/<service> that the bridge's
	 * login code reads in the login web view.
	 */
	private Reply login(Request r, String service, Map<String, Map<String, Object>> users) throws IOException
	{
		String userId = post(r) ? form(r.text()).get("account") : r.query.get("account");
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in to ").append(esc(service))
				.append("</title></head><body><h1>Sign in to ").append(esc(service)).append(" (local stand-in)</h1>");
		Map<String, Object> account = userId == null ? null : users.get(userId);
		if (account != null)
		{
			String token = UUID.randomUUID().toString();
			sessions.put(token, new String[]{service, userId});
			Reply reply = Reply.text(200, "text/html; charset=utf-8",
					page.append("<p id=\"signedIn\">Signed in as ").append(esc(String.valueOf(account.get("niceName")))).append("</p></body></html>").toString());
			reply.headers.put("Set-Cookie", service + "_session=" + token + "; Path=/services/" + service);
			return reply;
		}
		if (userId != null)
			page.append("<p id=\"error\">Unknown account</p>");
		if (users.isEmpty())
			page.append("<p>No accounts on this service.</p>");
		page.append("<form method=\"post\" action=\"/services/").append(esc(service)).append("/login\"><select name=\"account\">");
		for (Map<String, Object> user : users.values())
			page.append("<option value=\"").append(esc((String) user.get("userId"))).append("\">").append(esc(String.valueOf(user.get("niceName")))).append("</option>");
		return Reply.text(200, "text/html; charset=utf-8", page.append("</select><button type=\"submit\">Sign in</button></form></body></html>").toString());
	}

	private static String icon(Request r, String service, String id) throws IOException
	{
		return r.root + "/services/" + service + "/icons/" + URLEncoder.encode(id, "UTF-8") + ".png";
	}

	/** A 48x48 square in a colour taken from the name. */
	private static Reply png(String name) throws IOException
	{
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, name.hashCode() & 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	// ------------------------------------------------------------------------------------------------ Parse REST

	/**
	 * Parse's REST API for objects: POST classes/X creates, PUT/GET/DELETE classes/X/id, GET classes/X
	 * queries (equality constraints in "where"), POST batch. The Android SDK sends GET and DELETE as
	 * POST with "_method" in the JSON body.
	 */
	@SuppressWarnings("unchecked")
	private Reply parse(Request r) throws Exception
	{
		String path = r.path.substring("/parse/".length());
		Map<String, Object> body = object(r.text());
		String method = body.containsKey("_method") ? (String) body.remove("_method") : r.method;
		if (path.equals("batch") && method.equals("POST"))
		{
			List<Object> results = new ArrayList<>();
			for (Object o : (List<Object>) body.get("requests"))
			{
				Map<String, Object> request = (Map<String, Object>) o;
				String requestPath = (String) request.get("path");
				Object requestBody = request.get("body");
				Reply reply = parseObjects((String) request.get("method"), requestPath.substring(requestPath.indexOf("classes/")),
						requestBody == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) requestBody, r.query);
				Object answer = GSON.fromJson(new String(reply.body, StandardCharsets.UTF_8), Object.class);
				results.add(map(reply.status < 300 ? "success" : "error", answer));
			}
			return Reply.json(200, results);
		}
		return parseObjects(method, path, body, r.query);
	}

	@SuppressWarnings("unchecked")
	private Reply parseObjects(String method, String path, Map<String, Object> body, Map<String, String> query)
	{
		Matcher m = match("classes/(\\w+)(?:/(\\w+))?", path);
		if (m == null)
			return Reply.json(404, map("code", 119, "error", "unsupported Parse path " + path));
		Map<String, Map<String, Object>> objects = parseClasses.computeIfAbsent(m.group(1), k -> new LinkedHashMap<String, Map<String, Object>>());
		String id = m.group(2);
		String now = iso(new Date());
		synchronized (objects)
		{
			if (id == null && method.equals("GET"))
			{
				Object where = body.containsKey("where") ? body.get("where") : query.get("where");
				Map<String, Object> constraints = where instanceof String ? object((String) where) : where == null ? map() : (Map<String, Object>) where;
				// Query keys such as limit, skip, order and count are ignored here, so every
				// matching object is returned. Parse applies them, with a default limit of 100.
				List<Object> results = new ArrayList<>();
				// A constraint value such as {"$gt": 1} is compared here as a plain value, so it
				// matches only an object holding that same map. Parse evaluates it as a query
				// operator.
				for (Map<String, Object> object : objects.values())
					if (object.entrySet().containsAll(constraints.entrySet()))
						results.add(object);
				return Reply.json(200, map("results", results));
			}
			if (id == null && method.equals("POST"))
			{
				id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
				Map<String, Object> object = map("objectId", id, "createdAt", now, "updatedAt", now);
				apply(object, body);
				objects.put(id, object);
				return Reply.json(201, map("objectId", id, "createdAt", now));
			}
			Map<String, Object> object = id == null ? null : objects.get(id);
			if (object == null)
				return Reply.json(404, map("code", 101, "error", "Object not found."));
			switch (method)
			{
				case "GET":
					return Reply.json(200, object);
				case "PUT":
					apply(object, body);
					object.put("updatedAt", now);
					return Reply.json(200, map("updatedAt", now));
				case "DELETE":
					objects.remove(id);
					return Reply.json(200, map());
				default:
					return Reply.json(400, map("code", 107, "error", "unsupported method " + method));
			}
		}
	}

	/** Sets each field, or applies Parse's field operations (Delete, Increment, Add, AddUnique, Remove). */
	@SuppressWarnings("unchecked")
	private static void apply(Map<String, Object> object, Map<String, Object> fields)
	{
		for (Map.Entry<String, Object> field : fields.entrySet())
		{
			String key = field.getKey();
			Object value = field.getValue();
			if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt"))
				continue;
			String op = value instanceof Map ? (String) ((Map<String, Object>) value).get("__op") : null;
			if (op == null)
			{
				object.put(key, value);
				continue;
			}
			Map<String, Object> operation = (Map<String, Object>) value;
			List<Object> list = object.get(key) instanceof List ? new ArrayList<>((List<Object>) object.get(key)) : new ArrayList<>();
			List<Object> items = operation.get("objects") instanceof List ? (List<Object>) operation.get("objects") : Collections.emptyList();
			switch (op)
			{
				case "Delete":
					object.remove(key);
					break;
				case "Increment":
					// The sum is kept as a double, so incrementing a stored 2 by 1 is written back
					// as 3.0, where Parse answers 3.
					double current = object.get(key) instanceof Number ? ((Number) object.get(key)).doubleValue() : 0;
					object.put(key, current + ((Number) operation.get("amount")).doubleValue());
					break;
				case "Add":
					list.addAll(items);
					object.put(key, list);
					break;
				case "AddUnique":
					for (Object item : items)
						if (!list.contains(item))
							list.add(item);
					object.put(key, list);
					break;
				case "Remove":
					list.removeAll(items);
					object.put(key, list);
					break;
				default:
					object.put(key, value);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------ helpers

	@SuppressWarnings("unchecked")
	private synchronized void reset() throws IOException
	{
		String seed = resource("accounts.json");
		if (seed == null)
			throw new IOException("accounts.json missing from the resources");
		Map<String, Object> data = object(seed);
		accounts.clear();
		trustedApps.clear();
		sessions.clear();
		parseClasses.clear();
		received.clear();
		for (Map.Entry<String, Object> service : ((Map<String, Object>) data.get("accounts")).entrySet())
		{
			Map<String, Map<String, Object>> users = new LinkedHashMap<>();
			for (Object account : (List<Object>) service.getValue())
			{
				Map<String, Object> user = (Map<String, Object>) account;
				user.put("apps", Collections.synchronizedList(new ArrayList<>((List<Object>) user.get("apps"))));
				users.put((String) user.get("userId"), user);
			}
			accounts.put(service.getKey(), users);
		}
		trustedApps.putAll((Map<String, Object>) data.get("upgradeSessions"));
		// The older app's sign-ins (session cookie value -> [service key, user id]): its upgrade copies their cookies.
		for (Map.Entry<String, Object> signIn : ((Map<String, Object>) data.get("olderAppSignIns")).entrySet())
			sessions.put(signIn.getKey(), ((List<Object>) signIn.getValue()).toArray(new String[0]));
	}

	private List<Object> list(String kind)
	{
		return received.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
	}

	/** A file from the class path root, else from the folder named by -Dbackend.resources (default stubs/backend/resources). */
	static String resource(String name) throws IOException
	{
		InputStream in = Backend.class.getResourceAsStream("/" + name);
		Path path = Paths.get(System.getProperty("backend.resources", "stubs/backend/resources"), name);
		if (in == null && Files.isRegularFile(path))
			in = Files.newInputStream(path);
		if (in == null)
			return null;
		try
		{
			return new String(readAll(in), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** A JSON object; no text is an empty one. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(String text)
	{
		return text == null || text.trim().isEmpty() ? new LinkedHashMap<String, Object>() : GSON.fromJson(text, Map.class);
	}

	private static Matcher match(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.matches() ? m : null;
	}

	private static Map<String, String> form(String text) throws IOException
	{
		Map<String, String> values = new LinkedHashMap<>();
		if (text == null || text.isEmpty())
			return values;
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	private static String iso(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static String esc(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean get(Request r)
	{
		return r.method.equals("GET");
	}

	private static boolean post(Request r)
	{
		return r.method.equals("POST");
	}

	private static Reply notAllowed(Request r)
	{
		return Reply.json(405, map("error", r.method + " not allowed on " + r.path));
	}

	private static final class Request
	{
		final String method;
		final String path;
		final String root;
		final String remote;
		final Map<String, String> query;
		final Headers headers;
		final byte[] body;

		Request(HttpExchange exchange) throws IOException
		{
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			headers = exchange.getRequestHeaders();
			String host = headers.getFirst("Host");
			root = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
			remote = exchange.getRemoteAddress().getAddress().getHostAddress();
			query = form(exchange.getRequestURI().getRawQuery());
			body = readAll(exchange.getRequestBody());
		}

		String text()
		{
			return new String(body, StandardCharsets.UTF_8);
		}

		String cookie(String name)
		{
			List<String> cookies = headers.get("Cookie");
			if (cookies != null)
				for (String line : cookies)
					for (String cookie : line.split(";"))
						if (cookie.trim().startsWith(name + "="))
							return cookie.trim().substring(name.length() + 1);
			return null;
		}
	}

	private static final class Reply
	{
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(int status, String type, String text)
		{
			return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(int status, Object value)
		{
			return text(status, "application/json; charset=utf-8", GSON.toJson(value));
		}
	}
}
