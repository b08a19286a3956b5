/*
 * StubServer: a small stand-in for the shop's REST API, so the app can run and be tested without the
 * real backend (not part of the app). It answers only the calls the app makes (see WSManager) under
 * /api/, the IP lookup at /ip (the caller's address as JSON text), the placeholder images the data
 * names at /img/<name>.png and each coupon's PDF at /pdf/<couponCode>.pdf. Every answer is computed
 * from data.json and the request; the data is read afresh at each start and changed only in memory.
 * The card and PayPal gateway behind checkout is a billing service: it answers "unpaid" unless a
 * test calls setPaymentsAccepted(true).
 */
package com.jalvetix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

	private static final List<String> GETS = Arrays.asList("getStores", "getDirectory", "getDeals", "getDealInfo",
			"getDealBySku", "getAvailablePaymentMethods", "getInsurance");
	private static final List<String> POSTS = Arrays.asList("login", "createCustomer", "sendNewPassword",
			"sendSupportMail", "getSponsorLink", "getCustomerVouchers", "getCustomerCoupons", "getAllCustomerCoupons",
			"preCheckoutValidation", "checkout", "validateCouponByPIN", "checkPromocode");
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	private static volatile boolean paymentsAccepted = false;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path imgDir;
	private final JsonObject data;
	/** Every deal and every child of a multi-product deal, by productId. */
	private final Map<String, JsonObject> products = new HashMap<String, JsonObject>();
	/** The deal each child belongs to, by the child's productId. */
	private final Map<String, JsonObject> parents = new HashMap<String, JsonObject>();

	/** For tests only: makes the card and PayPal gateway accept (true) or refuse (false) payments. */
	public static void setPaymentsAccepted(boolean accepted) {
		paymentsAccepted = accepted;
	}

	/** Loads the data (system property stubserver.data, else stubs/server/data.json) and serves it on port. */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("StubServer listening on http://localhost:" + port + "/api/");
	}

	private StubServer(int port) throws IOException {
		Path file = Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json")).toAbsolutePath();
		data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
		imgDir = file.getParent().resolve("img");
		JsonObject defaults = data.getAsJsonObject("dealDefaults");
		for (JsonObject d : list(data, "deals")) {
			inherit(d, defaults, "");
			products.put(str(d, "productId"), d);
			JsonObject cheapest = null;
			for (JsonObject c : list(d, "children")) {
				inherit(c, d, "children stock");
				inherit(c, defaults, "");
				products.put(str(c, "productId"), c);
				parents.put(str(c, "productId"), d);
				cheapest = cheapest == null || num(c, "specialPrice") < num(cheapest, "specialPrice") ? c : cheapest;
			}
			if (cheapest != null) { // a multi-product deal shows its cheapest child's prices
				d.add("price", cheapest.get("price"));
				d.add("specialPrice", cheapest.get("specialPrice"));
			}
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/** Copies into o the fields of from that o lacks, except those named in skip. */
	private static void inherit(JsonObject o, JsonObject from, String skip) {
		List<String> skipped = Arrays.asList(skip.split(" "));
		for (Map.Entry<String, JsonElement> f : from.entrySet()) {
			if (!o.has(f.getKey()) && !skipped.contains(f.getKey())) {
				o.add(f.getKey(), f.getValue().deepCopy());
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = path.startsWith("/api/") ? path.substring(5) : "";
			if (path.equals("/ip")) {
				String ip = ex.getRemoteAddress().getAddress().getHostAddress();
				send(ex, 200, "application/json; charset=utf-8", obj("ip", ip).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/img/[a-z0-9_]+\\.png") && Files.isRegularFile(imgDir.resolve(path.substring(5)))) {
				send(ex, 200, "image/png", Files.readAllBytes(imgDir.resolve(path.substring(5))));
			} else if (path.matches("/pdf/[A-Za-z0-9-]+\\.pdf")) {
				byte[] pdf;
				synchronized (this) {
					pdf = couponPdf(path.substring(5, path.length() - 4));
				}
				send(ex, pdf == null ? 404 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
			} else if (GETS.contains(method) || POSTS.contains(method)) {
				String verb = GETS.contains(method) ? "GET" : "POST";
				if (!verb.equals(ex.getRequestMethod())) {
					send(ex, 405, "text/plain", new byte[0]);
					return;
				}
				String host = ex.getRequestHeaders().getFirst("Host");
				JsonObject answer;
				try {
					JsonObject req = verb.equals("GET") ? query(ex.getRequestURI().getRawQuery()) : body(ex.getRequestBody());
					synchronized (this) {
						answer = call(method, req, host == null ? "localhost:" + server.getAddress().getPort() : host);
					}
				} catch (ApiError e) {
					answer = e.envelope();
				} catch (RuntimeException e) {
					e.printStackTrace();
					answer = new ApiError("40000001", "Petición no válida", "Richiesta non valida").envelope();
				}
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** Query string (form-encoded, as URLEncodedUtils writes it) to an object of strings. */
	private static JsonObject query(String raw) throws IOException {
		JsonObject o = new JsonObject();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				o.addProperty(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return o;
	}

	private static JsonObject body(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			buf.write(chunk, 0, n);
		}
		String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
		JsonReader reader = new JsonReader(new StringReader(text.isEmpty() ? "{}" : text));
		reader.setLenient(true);
		return JsonParser.parseReader(reader).getAsJsonObject();
	}

	private JsonObject call(String method, JsonObject req, String host) {
		switch (method) {
		case "getStores": return ok(stores(str(req, "websiteId", "2")));
		case "getDirectory": return ok(directory(str(req, "storeId", ""), host));
		case "getDeals": return ok(deals(req, host));
		case "getDealInfo": return ok(detail(product(str(req, "productId")), str(req, "storeId"), host));
		case "getDealBySku": return ok(detail(bySku(str(req, "sku", "")), str(req, "storeId"), host));
		case "getAvailablePaymentMethods": return ok(payMethods(product(str(req, "productId"))));
		case "getInsurance": return ok(insurance(product(str(req, "productId")), integer(str(req, "amount"), 1)));
		case "login": return login(str(req, "email", ""), str(req, "password", ""));
		case "createCustomer": return ok(createCustomer(req));
		case "sendNewPassword": return ok(newPassword(str(req, "email", "")));
		case "sendSupportMail": return ok(supportMail(req));
		case "getSponsorLink": return ok(obj("sponsorlink", str(member(str(req, "memberId")), "refererShortUrl")));
		case "getCustomerVouchers": return ok(vouchers(member(str(req, "memberId"))));
		case "getCustomerCoupons": return ok(coupons(member(str(req, "memberId")), req, host));
		case "getAllCustomerCoupons": return ok(orderCoupons(member(str(req, "memberId")), str(req, "filterByIncrementId", ""), host));
		case "preCheckoutValidation": return ok(priceOrder(req, false).answer());
		case "checkout": return ok(checkout(req));
		case "validateCouponByPIN": return ok(new JsonPrimitive(redeem(member(str(req, "memberId")), str(req, "codBarcode", ""), str(req, "pin", ""))));
		case "checkPromocode": return ok(promocode(str(req, "promocode", "")));
		default: throw new IllegalArgumentException(method);
		}
	}

	private static JsonObject ok(JsonElement response) {
		return obj("status", "success", "response", response);
	}

	/** An API failure: the app shows translate."2" (Spanish) or "3" (Italian). */
	private static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final String code;
		private final String it;

		ApiError(String code, String es, String it) {
			super(es);
			this.code = code;
			this.it = it;
		}

		JsonObject envelope() {
			return obj("status", "failed", "error", obj("code", code, "translate", obj("2", getMessage(), "3", it)));
		}
	}

	// ---------------------------------------------------------------- stores, categories, deals

	private JsonArray stores(String site) {
		JsonArray out = new JsonArray();
		for (JsonObject s : list(data, "stores")) {
			if (site.equals(str(s, "websiteId"))) {
				out.add(obj("segmentCode", str(s, "segmentCode"), "title", str(s, "title"), "storeCode", str(s, "storeCode"),
						"t", str(s, "title"), "storeId", str(s, "storeId"),
						"latitude", str(s, "latitude").replace('.', ','), "longitude", str(s, "longitude").replace('.', ',')));
			}
		}
		return out;
	}

	private JsonObject store(String id) {
		for (JsonObject s : list(data, "stores")) {
			if (str(s, "storeId").equals(id)) {
				return s;
			}
		}
		return null;
	}

	private boolean national(JsonObject deal) {
		for (String id : strings(deal.getAsJsonArray("stores"))) {
			if (flag(store(id), "national")) {
				return true;
			}
		}
		return false;
	}

	private String site(JsonObject deal) {
		return str(store(deal.getAsJsonArray("stores").get(0).getAsString()), "websiteId");
	}

	/** True when the deal is sold in the store, or is a national deal of the store's site. */
	private boolean sells(JsonObject deal, String storeId, boolean nationals) {
		JsonObject store = store(storeId);
		return deal.getAsJsonArray("stores").contains(new JsonPrimitive(storeId))
				|| nationals && store != null && national(deal) && site(deal).equals(str(store, "websiteId"));
	}

	private static boolean live(JsonObject d) {
		LocalDate today = LocalDate.now();
		return !LocalDate.parse(str(d, "initialDate")).isAfter(today) && !LocalDate.parse(str(d, "couponEndDate")).isBefore(today);
	}

	/** The live deals sold in any of the stores (and the nationals of their site when asked). */
	private List<JsonObject> liveDeals(List<String> storeIds, boolean nationals) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject d : list(data, "deals")) {
			for (String id : storeIds) {
				if (live(d) && sells(d, id, nationals)) {
					out.add(d);
					break;
				}
			}
		}
		return out;
	}

	private JsonArray directory(String storeId, String host) {
		List<JsonObject> deals = liveDeals(Collections.singletonList(storeId), true);
		JsonArray out = new JsonArray();
		for (JsonObject c : list(data, "categories")) {
			JsonArray children = new JsonArray();
			for (JsonObject sub : list(c, "child")) {
				children.add(category(sub, deals));
			}
			JsonObject o = category(c, deals);
			o.addProperty("iconName", "http:" + image(host, str(c, "icon")));
			o.addProperty("localizable", String.valueOf(flag(c, "localizable")));
			o.add("child", children);
			out.add(o);
		}
		return out;
	}

	/** A category with the number of deals listed under it. */
	private static JsonObject category(JsonObject c, List<JsonObject> deals) {
		int count = 0;
		for (JsonObject d : deals) {
			count += d.getAsJsonArray("attributes").contains(c.get("id")) ? 1 : 0;
		}
		return obj("id", str(c, "id"), "tag", str(c, "tag"), "isTag", "0", "deals", count);
	}

	/** getDeals: filters, orders and pages the deals as the request asks. */
	private JsonArray deals(JsonObject req, String host) {
		List<String> attributes = new ArrayList<String>();
		for (String a : str(req, "attribute", "").split(",")) {
			if (!a.trim().isEmpty()) {
				attributes.add(a.trim());
			}
		}
		String visibility = str(req, "storeVisibility", "ALL");
		String[] words = plain(str(req, "query", "")).split("\\s+");
		Double minPrice = decimal(str(req, "rangeArray[minPrice]")), maxPrice = decimal(str(req, "rangeArray[maxPrice]"));
		Double minDiscount = decimal(str(req, "rangeArray[minDiscount]")), maxDiscount = decimal(str(req, "rangeArray[maxDiscount]"));
		Double lat = decimal(str(req, "lat")), lon = decimal(str(req, "lon")), dist = decimal(str(req, "dist"));
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject d : liveDeals(Arrays.asList(str(req, "storeId", "").split(",")), "true".equals(str(req, "includeNationals")))) {
			boolean flash = "flash".equals(str(d, "dealType"));
			boolean matches = (visibility.equals("LOCAL") ? flash : !visibility.equals("PERM") || !flash)
					&& (attributes.isEmpty() || !Collections.disjoint(attributes, strings(d.getAsJsonArray("attributes"))))
					&& (minPrice == null || num(d, "specialPrice") >= minPrice) && (maxPrice == null || num(d, "specialPrice") <= maxPrice)
					&& (minDiscount == null || discount(d) >= minDiscount) && (maxDiscount == null || discount(d) <= maxDiscount)
					&& (dist == null || lat == null || lon == null || distance(d, lat, lon) <= dist);
			String text = plain(str(d, "title") + " " + str(d, "shortTitle") + " " + str(d, "shortDescription") + " " + str(d, "tradeName") + categoryTags(d));
			for (String w : words) {
				matches = matches && text.contains(w);
			}
			if (matches) {
				found.add(d);
			}
		}
		String sort = str(req, "sortType", "mobile");
		Comparator<JsonObject> order = byNumber("rank"); // "mobile" and anything else: best sellers first
		if (sort.equals("sel")) {
			order = byNumber("orderSort");
		} else if (sort.equals("news")) {
			order = (a, b) -> str(b, "initialDate").compareTo(str(a, "initialDate"));
		} else if (sort.equals("price")) {
			order = byNumber("specialPrice");
		} else if (sort.equals("mvp")) {
			order = (a, b) -> Double.compare(num(b.getAsJsonObject("rating"), "score"), num(a.getAsJsonObject("rating"), "score"));
		} else if (sort.equals("gps") && lat != null && lon != null) {
			order = (a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon));
		}
		Collections.sort(found, order.thenComparing(byNumber("orderSort")));
		int page = integer(str(req, "page"), 0), size = (int) num(data, "pageSize");
		if (page > 0) { // pages count from 1; page 0 (search) is the whole list
			found = found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size));
		}
		JsonArray out = new JsonArray();
		for (JsonObject d : found) {
			out.add(listDeal(d, host));
		}
		return out;
	}

	private static Comparator<JsonObject> byNumber(String key) {
		return (a, b) -> Double.compare(num(a, key), num(b, key));
	}

	private String categoryTags(JsonObject d) {
		StringBuilder tags = new StringBuilder();
		for (JsonObject c : list(data, "categories")) {
			List<JsonObject> all = list(c, "child");
			all.add(c);
			for (JsonObject cat : all) {
				if (d.getAsJsonArray("attributes").contains(cat.get("id"))) {
					tags.append(' ').append(str(cat, "tag"));
				}
			}
		}
		return tags.toString();
	}

	/** Lower case without accents, so "Gràcia" matches "gracia". */
	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	/** Kilometres from (lat, lon) to the deal's nearest location; no location is infinitely far. */
	private static double distance(JsonObject d, double lat, double lon) {
		double best = Double.MAX_VALUE;
		for (JsonObject l : list(d, "locations")) {
			double dLat = Math.toRadians(num(l, "latitude") - lat), dLon = Math.toRadians(num(l, "longitude") - lon);
			double h = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(num(l, "latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
			best = Math.min(best, 6371 * 2 * Math.asin(Math.sqrt(h)));
		}
		return best;
	}

	private static long discount(JsonObject d) {
		return num(d, "price") <= 0 ? 0 : Math.round((1 - num(d, "specialPrice") / num(d, "price")) * 100);
	}

	/** Units that can still be sold: the stock, and no more than the codes left in an id pool. */
	private static int stock(JsonObject d) {
		int stock = (int) num(d, "stock");
		return d.has("idPool") ? Math.min(stock, d.getAsJsonArray("idPool").size()) : stock;
	}

	private static boolean purchasable(JsonObject d) {
		for (JsonObject c : list(d, "children")) {
			if (purchasable(c)) {
				return true;
			}
		}
		return !d.has("children") && stock(d) > 0;
	}

	/** The status of a deal that cannot be bought; its code is a key of the app's "error_messages". */
	private static JsonObject soldOut() {
		return obj("code", "soldout", "label", "Oferta agotada");
	}

	private static String image(String host, String name) {
		return "//" + host + "/img/" + name + ".png";
	}

	private static String yes(boolean b) {
		return b ? "1" : "0";
	}

	/** The deal's main category (its family): the first of its attributes, as the app groups deals by family. */
	private static String mainAttribute(JsonObject d) {
		JsonArray a = d.getAsJsonArray("attributes");
		return a.get(0).getAsString();
	}

	private static String featured(JsonObject d) {
		StringBuilder featured = new StringBuilder("<ul>");
		for (String f : strings(d.getAsJsonArray("features"))) {
			featured.append("<li>").append(f).append("</li>");
		}
		return featured.append("</ul>").toString();
	}

	/** Fields both the list (Gson into Deal) and the detail parser read under the same name. */
	private static JsonObject common(JsonObject d, String host) {
		JsonObject insurance = d.getAsJsonObject("insurance");
		return obj("productId", str(d, "productId"), "title", str(d, "title"), "shortTitle", str(d, "shortTitle"),
				"shortDescription", str(d, "shortDescription"),
				"description", "<p>" + str(d, "shortDescription") + "</p><p>" + str(d, "tradeName") + "</p>",
				"image", image(host, str(d, "image")), "sku", str(d, "sku", "JV" + str(d, "productId")), "terms", str(d, "terms"),
				"featured", featured(d), "features", d.get("features"), "productUrl", "http://www.shop.example/oferta/" + str(d, "productId"),
				"serviticket", yes(flag(d, "serviticket")), "showExtraForm", yes(flag(d, "extraForm")), "showBillingForm", yes(flag(d, "billingForm")),
				"showInsuranceForm", yes(insurance != null), "hidePrice", "0", "hasOptions", String.valueOf(d.has("options")),
				"isInStock", yes(purchasable(d)), "isLocalizable", String.valueOf(!list(d, "locations").isEmpty()),
				"usesIdpool", yes(d.has("idPool")), "instructionsIdPool", str(d, "instructionsIdPool", ""), "successDetails", "",
				"couponStartDate", str(d, "couponStartDate"), "couponEndDate", str(d, "couponEndDate"), "dealType", str(d, "dealType"),
				"topDeal", flag(d, "topDeal"), "insuranceProductId", str(insurance, "id"), "multiOptions", d.get("options"),
				"geoLocations", d.has("locations") ? d.get("locations") : new JsonArray());
	}

	/** A deal as the list reads it (Gson into com.jalvetix.v4.model.Deal). */
	private JsonObject listDeal(JsonObject d, String host) {
		JsonObject o = common(d, host);
		List<JsonObject> locations = list(d, "locations");
		JsonObject summary = d.has("shipping") ? obj("flag", 2, "text", "Envío a domicilio") : locations.isEmpty() ? obj("flag", 3, "text", "Online")
				: obj("flag", 1, "text", str(locations.get(0), "address") + (locations.size() > 1 ? " (+" + (locations.size() - 1) + ")" : ""));
		JsonArray cart = d.getAsJsonArray("cart");
		JsonArray children = new JsonArray();
		for (JsonObject c : list(d, "children")) {
			children.add(listDeal(c, host));
		}
		boolean purchasable = purchasable(d);
		add(o, "storeId", String.join(",", strings(d.getAsJsonArray("stores"))),
				"prices", obj("price", money(num(d, "price")), "specialPrice", money(num(d, "specialPrice")), "discount", String.valueOf(discount(d))),
				"ratings", d.get("rating"), "locationSummary", summary, "mainAttribute", mainAttribute(d), "attributes", d.get("attributes"),
				"initialDate", str(d, "initialDate"), "orderSort", str(d, "orderSort"), "rank", str(d, "rank"),
				"stock", String.valueOf(stock(d)), "tradeName", str(d, "tradeName"), "websiteId", site(d),
				"shoppingcartMin", cart.get(0).getAsString(), "shoppingcartMax", cart.get(1).getAsString(),
				"shoppingMultipleOf", cart.get(2).getAsString(), "usesShipping", yes(d.has("shipping")), "shippingStore", yes(d.has("pickup")),
				"shippingStoreInfo", str(d, "pickup"), "isMultiProduct", String.valueOf(d.has("children")),
				"multiProduct", d.has("children") ? children : null, "purchasable", purchasable,
				"noPurchasableCode", purchasable ? null : str(soldOut(), "code"), "noPurchasableMessage", purchasable ? null : str(soldOut(), "label"));
		return o;
	}

	/** A deal (or a child in "products") as parsegetDealInfo and parseChilds read it. */
	private JsonObject detailDeal(JsonObject d, String host) {
		JsonObject o = common(d, host);
		JsonArray cart = d.getAsJsonArray("cart");
		JsonArray gallery = new JsonArray();
		for (String name : d.has("gallery") ? strings(d.getAsJsonArray("gallery")) : Collections.singletonList(str(d, "image"))) {
			gallery.add(obj("image", image(host, name)));
		}
		JsonObject shipping = null;
		if (d.has("shipping")) {
			JsonArray zones = new JsonArray();
			for (String zone : new String[] {"1", "2", "3", "4"}) {
				zones.add(obj("enable", yes(d.getAsJsonObject("shipping").has(zone)), "id", zone));
			}
			shipping = obj("shipping_info", "1", "shipping_store", "0", "shipping_cost_info", zones);
		}
		JsonObject insurance = d.getAsJsonObject("insurance");
		JsonArray children = new JsonArray();
		for (JsonObject c : list(d, "children")) {
			children.add(detailDeal(c, host));
		}
		add(o, "layout", "", "price", money(num(d, "price")), "specialPrice", money(num(d, "specialPrice")),
				"discount", String.valueOf(discount(d)), "couponStartMode", str(d, "couponStartMode"),
				"shoppingcartMin", cart.get(0).getAsInt(), "shoppingcartMax", cart.get(1).getAsInt(), "shoppingMultipleOf", cart.get(2).getAsInt(),
				"orderSort", (int) num(d, "orderSort"), "initialDateMin", str(d, "initialDate"), "mainCategory", mainAttribute(d),
				"imageGallery", gallery, "shippingInfo", shipping,
				"insuranceInfo", insurance == null ? null : obj("conditions", str(insurance, "conditions"), "price", money(num(insurance, "price"))),
				"products", d.has("children") ? children : null, "isPurchasable", purchasable(d),
				"status", purchasable(d) ? null : soldOut(), "restrictionVouchers", "");
		return o;
	}

	/** A live deal or child by productId; any other id fails. */
	private JsonObject product(String productId) {
		JsonObject d = products.get(productId);
		if (d == null || !live(campaign(d))) {
			throw notFound();
		}
		return d;
	}

	private static ApiError notFound() {
		return new ApiError("40030001", "La oferta no existe o ya no está disponible", "L'offerta non esiste o non è più disponibile");
	}

	/** The deal a product belongs to: its parent for a child, else itself. */
	private JsonObject campaign(JsonObject product) {
		JsonObject parent = parents.get(str(product, "productId"));
		return parent == null ? product : parent;
	}

	private JsonObject bySku(String sku) {
		for (JsonObject d : products.values()) {
			if (str(d, "sku", "JV" + str(d, "productId")).equalsIgnoreCase(sku)) {
				return product(str(d, "productId"));
			}
		}
		throw notFound();
	}

	private JsonObject detail(JsonObject product, String storeId, String host) {
		JsonObject deal = campaign(product);
		if (storeId != null && !sells(deal, storeId, true)) {
			throw notFound();
		}
		return detailDeal(deal, host);
	}

	private JsonArray payMethods(JsonObject product) {
		JsonObject deal = campaign(product);
		JsonArray out = new JsonArray();
		for (String code : strings(deal.getAsJsonArray("paymentMethods"))) {
			JsonObject m = data.getAsJsonObject("paymentMethods").getAsJsonObject(code);
			out.add(obj("id", code + "|" + site(deal), "code", code, "ccTypes", str(m, "ccTypes"), "title", str(m, "title"),
					"minimalPrice", "0", "isHosted", yes(code.equals("paypal_express")), "isFree", "0"));
		}
		return out;
	}

	private JsonObject insurance(JsonObject product, int amount) {
		JsonObject insurance = campaign(product).getAsJsonObject("insurance");
		if (insurance == null) { // the app asks for every product: one without insurance has no price
			return new JsonObject();
		}
		return obj("price", money(num(insurance, "price") * Math.max(1, amount)), "conditions", str(insurance, "conditions"));
	}

	// ---------------------------------------------------------------- customers

	private JsonObject member(String memberId) {
		for (JsonObject c : list(data, "customers")) {
			if (str(c, "memberId").equals(memberId)) {
				return c;
			}
		}
		throw new ApiError("40020005", "Cliente desconocido", "Cliente sconosciuto");
	}

	private JsonObject customerByEmail(String email) {
		for (JsonObject c : list(data, "customers")) {
			if (str(c, "email").equalsIgnoreCase(email.trim())) {
				return c;
			}
		}
		return null;
	}

	private JsonObject login(String email, String password) {
		JsonObject c = customerByEmail(email);
		if (c == null || !str(c, "password").equals(password)) {
			throw new ApiError("40020001", "Email o contraseña incorrectos", "Email o password non corretti");
		}
		String lastBuy = "";
		for (JsonObject coupon : memberCoupons(c)) {
			lastBuy = str(coupon, "createdOn").compareTo(lastBuy) > 0 ? str(coupon, "createdOn") : lastBuy;
		}
		JsonObject user = obj("memberId", str(c, "memberId"), "firstName", str(c, "firstName"), "lastName", str(c, "lastName"),
				"email", str(c, "email"), "id", str(c, "id"), "refererShortUrl", str(c, "refererShortUrl"),
				"billingAddress", c.has("billingAddress") ? c.get("billingAddress") : new JsonObject(),
				"shippingAddress", c.has("shippingAddress") ? c.get("shippingAddress") : new JsonObject());
		return add(ok(user), "lastBuyDate", lastBuy);
	}

	private JsonObject createCustomer(JsonObject req) {
		String email = str(req, "email", "").trim();
		if (!email.matches(EMAIL) || str(req, "password", "").length() < 6 || str(req, "firstName", "").trim().isEmpty()) {
			throw new ApiError("40020003", "Revisa el email, el nombre y la contraseña (mínimo 6 caracteres)",
					"Controlla email, nome e password (almeno 6 caratteri)");
		}
		if (customerByEmail(email) != null) {
			throw new ApiError("40020002", "Ya existe un cliente con este email", "Esiste già un cliente con questa email");
		}
		int n = 0;
		for (JsonObject c : list(data, "customers")) {
			n = Math.max(n, Integer.parseInt(str(c, "memberId")));
		}
		String memberId = String.valueOf(n + 1);
		data.getAsJsonArray("customers").add(obj("memberId", memberId, "id", String.valueOf(n + 800001), "email", email,
				"password", str(req, "password"), "firstName", str(req, "firstName"), "lastName", str(req, "lastName", ""),
				"refererShortUrl", "http://www.shop.example/r/" + memberId, "storeId", str(req, "storeId", "")));
		return obj("memberId", memberId);
	}

	private JsonElement newPassword(String email) {
		if (customerByEmail(email) == null) {
			throw new ApiError("40020004", "No hay ningún cliente con este email", "Nessun cliente con questa email");
		}
		return new JsonPrimitive("Te hemos enviado un email para crear una contraseña nueva");
	}

	private JsonElement supportMail(JsonObject req) {
		if (!str(req, "from", "").trim().matches(EMAIL) || str(req, "text", "").trim().isEmpty()) {
			throw new ApiError("40080001", "Indica tu email y tu consulta", "Indica la tua email e la tua richiesta");
		}
		if (!data.has("supportMails")) {
			data.add("supportMails", new JsonArray());
		}
		data.getAsJsonArray("supportMails").add(req);
		return new JsonPrimitive("Hemos recibido tu consulta");
	}

	private JsonArray vouchers(JsonObject customer) {
		JsonArray out = new JsonArray();
		for (JsonObject v : list(data, "vouchers")) {
			if (str(v, "memberId").equals(str(customer, "memberId"))) {
				JsonObject o = v.deepCopy();
				o.remove("memberId");
				out.add(o);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- coupons

	private List<JsonObject> memberCoupons(JsonObject customer) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : list(data, "coupons")) {
			if (str(c, "memberId").equals(str(customer, "memberId"))) {
				out.add(c);
			}
		}
		return out;
	}

	/** getCustomerCoupons: the customer's coupons in the states asked, expired or not ("all" for both). */
	private JsonArray coupons(JsonObject customer, JsonObject req, String host) {
		Set<String> states = new HashSet<String>();
		JsonElement filter = req.get("filterByCouponState");
		if (filter != null && filter.isJsonArray()) {
			states.addAll(strings(filter.getAsJsonArray()));
		}
		String expired = str(req, "expired", "all");
		JsonArray out = new JsonArray();
		for (JsonObject c : memberCoupons(customer)) {
			boolean isExpired = LocalDate.parse(str(c, "endDate")).isBefore(LocalDate.now());
			if ((states.isEmpty() || states.contains(str(c, "state"))) && (expired.equals("all") || expired.equals(String.valueOf(isExpired)))) {
				out.add(couponJson(c, host));
			}
		}
		return out;
	}

	private JsonArray orderCoupons(JsonObject customer, String orderId, String host) {
		JsonArray out = new JsonArray();
		for (JsonObject c : memberCoupons(customer)) {
			if (str(c, "orderId").equals(orderId)) {
				out.add(couponJson(c, host));
			}
		}
		return out;
	}

	private JsonObject couponJson(JsonObject c, String host) {
		JsonObject product = products.get(str(c, "productId"));
		JsonObject deal = campaign(product);
		return obj("productId", str(c, "productId"), "couponCode", str(c, "couponCode"),
				"allowRedemption", String.valueOf(!deal.has("shipping")), "showCouponDates", "true", "mainCategory", mainAttribute(deal),
				"productInstructionsIdpool", str(deal, "instructionsIdPool", ""), "productUrl", "http://www.shop.example/oferta/" + str(deal, "productId"),
				"isMultiproduct", deal.has("children"), "productShortTitle", str(product, "shortTitle"), "campaignShortTitle", str(deal, "shortTitle"),
				"orderState", "complete", "shippingPrice", str(c, "shippingPrice"), "isLocalizable", String.valueOf(!list(deal, "locations").isEmpty()),
				"couponForName", "", "couponState", str(c, "state"), "productImagenUrl", image(host, str(product, "image")),
				"productLocation", deal.get("locations"), "couponBarCode", str(c, "barcode"),
				"couponPdfUrl", "http://" + host + "/pdf/" + str(c, "couponCode") + ".pdf", "productShortDescription", str(product, "shortDescription"),
				"couponStartDate", str(c, "startDate"), "couponEndDate", str(c, "endDate"), "orderIncrementId", str(c, "orderId"),
				"productFeatured", featured(product), "orderStoreId", deal.getAsJsonArray("stores").get(0).getAsString(),
				"productTerms", str(deal, "terms"), "couponIdPool", str(c, "idPool", ""), "createdOn", str(c, "createdOn"), "couponIsGift", false);
	}

	/** validateCouponByPIN: 1 redeemed, -1 unknown, -2 already used, -3 cancelled, -4 wrong PIN, -5 no PIN, -10 expired. */
	private int redeem(JsonObject customer, String barcode, String pin) {
		for (JsonObject c : memberCoupons(customer)) {
			if (!str(c, "barcode").equals(barcode)) {
				continue;
			}
			String state = str(c, "state");
			if (state.equals("1") || state.equals("4")) {
				return -2;
			} else if (state.equals("2")) {
				return -3;
			} else if (str(c, "pin", "").isEmpty()) {
				return -5;
			} else if (LocalDate.parse(str(c, "endDate")).isBefore(LocalDate.now())) {
				return -10;
			} else if (!str(c, "pin").equals(pin.trim())) {
				return -4;
			}
			c.addProperty("state", "1");
			return 1;
		}
		return -1;
	}

	/** A one-page PDF of the coupon, or null for an unknown code. */
	private byte[] couponPdf(String code) {
		for (JsonObject c : list(data, "coupons")) {
			if (str(c, "couponCode").equals(code)) {
				StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 780 Td 24 TL");
				for (String line : new String[] {"Jalvetix - Cupón", str(products.get(str(c, "productId")), "title"), "Código: " + code,
						"Código de barras: " + str(c, "barcode"), "Válido del " + str(c, "startDate") + " al " + str(c, "endDate")}) {
					text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
				}
				String stream = text.append(" ET").toString();
				String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
						"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
						"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
						"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
				StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
				StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
				for (int i = 0; i < objects.length; i++) {
					xref.append(String.format("%010d 00000 n \n", pdf.length()));
					pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
				}
				int start = pdf.length();
				pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%EOF\n");
				return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- promo codes, prices, checkout

	private JsonObject promocode(String code) {
		for (JsonObject p : list(data, "promocodes")) {
			if (str(p, "code").equalsIgnoreCase(code.trim())) {
				LocalDate today = LocalDate.now();
				if (LocalDate.parse(str(p, "fromDate")).isAfter(today) || LocalDate.parse(str(p, "toDate")).isBefore(today)) {
					throw new ApiError("40050002", "El código promocional no está vigente", "Il codice promozionale non è valido in questa data");
				}
				JsonObject o = p.deepCopy();
				o.remove("code");
				return o;
			}
		}
		throw new ApiError("40050001", "El código promocional no existe", "Il codice promozionale non esiste");
	}

	/** The priced cart of a preCheckoutValidation or checkout request, after every check. */
	private class Order {
		JsonObject customer, product, deal, voucher;
		int amount;
		double goods, shipping, discount;

		double total() {
			return Math.max(0, Math.round((goods + shipping - discount) * 100) / 100.0);
		}

		JsonObject answer() {
			return obj("price", total(), "shippingPrice", shipping, "productId", str(product, "productId"), "amount", amount);
		}
	}

	private Order priceOrder(JsonObject req, boolean checkout) {
		Order o = new Order();
		o.customer = member(str(req, "memberId"));
		o.product = product(str(req, "productId"));
		o.deal = campaign(o.product);
		if (!purchasable(o.product)) {
			throw new ApiError(str(soldOut(), "code"), str(soldOut(), "label"), "Offerta esaurita");
		}
		o.amount = integer(str(req, "amount"), 1);
		JsonArray cart = o.product.getAsJsonArray("cart");
		int min = cart.get(0).getAsInt(), max = cart.get(1).getAsInt(), multiple = cart.get(2).getAsInt();
		if (o.amount < min || o.amount > max || o.amount % multiple != 0) {
			throw new ApiError("40030003", String.format("Puedes comprar de %d a %d unidades, en múltiplos de %d", min, max, multiple),
					String.format("Puoi acquistare da %d a %d unità, in multipli di %d", min, max, multiple));
		}
		if (o.amount > stock(o.product)) {
			throw new ApiError("40030004", "Solo quedan " + stock(o.product) + " unidades", "Restano solo " + stock(o.product) + " unità");
		}
		o.goods = num(o.product, "specialPrice") * o.amount;
		JsonElement chosen = req.get("multioptionsSelection");
		for (Map.Entry<String, JsonElement> choice : chosen != null && chosen.isJsonObject() ? chosen.getAsJsonObject().entrySet()
				: new JsonObject().entrySet()) {
			JsonObject def = definition(o.deal, choice.getValue().getAsString());
			o.goods += num(def, "price") * ("incremental".equals(str(def, "type")) ? o.amount : 1);
		}
		JsonObject insurance = o.deal.getAsJsonObject("insurance");
		if (checkout && insurance != null && str(insurance, "id").equals(str(req, "insuranceSelection"))) {
			o.goods += num(insurance, "price") * o.amount;
		}
		JsonObject address = req.has("shippingAddress") && req.get("shippingAddress").isJsonObject() ? req.getAsJsonObject("shippingAddress") : null;
		String province = str(req, "province", str(address, "province"));
		if (o.deal.has("shipping") && !"1".equals(str(req, "shippingStore"))) {
			if (province != null && !province.isEmpty()) {
				JsonObject zones = data.getAsJsonObject("shippingZones");
				JsonElement cost = o.deal.getAsJsonObject("shipping").get(str(zones, province, str(zones, "default")));
				if (cost == null) {
					throw new ApiError("40060001", "No enviamos esta oferta a " + province, "Non spediamo questa offerta a " + province);
				}
				o.shipping = cost.getAsDouble();
			} else if (checkout) {
				throw new ApiError("40060002", "Falta la dirección de envío", "Manca l'indirizzo di spedizione");
			}
		}
		if (checkout && flag(o.deal, "extraForm") && str(address, "name", "").trim().isEmpty()) {
			throw new ApiError("40060003", "Faltan los datos del viajero", "Mancano i dati del viaggiatore");
		}
		String voucherId = str(req, "selectedVoucherId", str(req, "voucherId"));
		if (voucherId != null && !voucherId.isEmpty()) {
			for (JsonObject v : list(data, "vouchers")) {
				if (str(v, "id").equals(voucherId) && str(v, "memberId").equals(str(o.customer, "memberId")) && str(v, "status").equals("0")
						&& !LocalDate.parse(str(v, "expirationDate")).isBefore(LocalDate.now())) {
					o.voucher = v;
				}
			}
			if (o.voucher == null) {
				throw new ApiError("40040001", "El cheque no es válido", "Il buono non è valido");
			}
			String minPurchase = money(num(o.voucher, "minPurchase"));
			if (o.goods < num(o.voucher, "minPurchase")) {
				throw new ApiError("40040002", "Este cheque requiere una compra mínima de " + minPurchase + " €", "Questo buono richiede un acquisto minimo di " + minPurchase + " €");
			}
			o.discount += num(o.voucher, "amount");
		}
		String code = str(req, "promocode", "").trim();
		if (!code.isEmpty()) {
			JsonObject promo = promocode(code);
			String minPurchase = money(num(promo, "minPurchaseAmount"));
			if (o.goods < num(promo, "minPurchaseAmount")) {
				throw new ApiError("40050003", "Este código requiere una compra mínima de " + minPurchase + " €", "Questo codice richiede un acquisto minimo di " + minPurchase + " €");
			}
			o.discount += num(promo, "discountAmount");
		}
		return o;
	}

	/** The option choice (first or second level) with the given title; unknown titles fail. */
	private static JsonObject definition(JsonObject deal, String title) {
		for (JsonObject option : list(deal, "options")) {
			for (JsonObject def : list(option, "definition")) {
				List<JsonObject> all = list(def, "related");
				all.add(def);
				for (JsonObject candidate : all) {
					if (str(candidate, "title").equals(title)) {
						return candidate;
					}
				}
			}
		}
		throw new ApiError("40030005", "La opción elegida no existe", "L'opzione scelta non esiste");
	}

	/** checkout: free and ticket orders ("dummy") are placed at once; card and PayPal go through the gateway. */
	private JsonObject checkout(JsonObject req) {
		Order o = priceOrder(req, true);
		String method = str(req, "paymentMethodId", "").split("\\|")[0];
		JsonObject answer = new JsonObject();
		if (method.equals("dummy")) {
			if (o.total() > 0 && !flag(o.deal, "serviticket")) {
				throw new ApiError("40010001", "Esta compra necesita un medio de pago", "Questo acquisto richiede un metodo di pagamento");
			}
			return placeOrder(o, answer);
		}
		if (!strings(o.deal.getAsJsonArray("paymentMethods")).contains(method)) {
			throw new ApiError("40010002", "Medio de pago no disponible para esta oferta", "Metodo di pagamento non disponibile per questa offerta");
		}
		if (method.equals("paypal_express")) {
			JsonObject paypal = data.getAsJsonObject("paypal");
			JsonObject params = obj("productId", str(o.product, "productId"), "amount", money(o.total()), "currency", "EUR",
					"urlOK", str(paypal, "returnUrl"), "urlKO", str(paypal, "cancelUrl"));
			if (paymentsAccepted) { // the payment page sends the buyer back to the return page with the order id
				placeOrder(o, params);
				answer.addProperty("postUrl", str(paypal, "returnUrl") + "?incrementId=" + str(params, "incrementId"));
			} else { // unpaid: the payment page leads to the cancel page
				answer.addProperty("postUrl", str(paypal, "cancelUrl"));
			}
			return add(answer, "postParams", params);
		}
		JsonObject card = req.has("paymentData") && req.get("paymentData").isJsonObject() ? req.getAsJsonObject("paymentData") : new JsonObject();
		String number = str(card, "cc_number", "").replaceAll("[\\s-]", "");
		if (!number.matches("\\d{13,19}") || !luhn(number)) {
			throw new ApiError("40010021", "El número de la tarjeta no es válido", "Il numero della carta non è valido");
		}
		int month = integer(str(card, "cc_exp_month"), 0), year = integer(str(card, "cc_exp_year"), -1);
		if (month < 1 || month > 12 || year < 0 || YearMonth.of(2000 + year % 100, month).isBefore(YearMonth.now())) {
			throw new ApiError("40010024", "La fecha de caducidad de la tarjeta no es válida", "La data di scadenza della carta non è valida");
		}
		if (!str(card, "cc_cid", "").matches("\\d{3,4}")) {
			throw new ApiError("40010025", "El código de seguridad (CVV) no es válido", "Il codice di sicurezza (CVV) non è valido");
		}
		if (!paymentsAccepted) {
			throw new ApiError("40010021", "El banco ha denegado el pago con esta tarjeta", "La banca ha rifiutato il pagamento con questa carta");
		}
		return placeOrder(o, answer);
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
		}
		return sum % 10 == 0;
	}

	/** Creates the order: one coupon per unit, stock and id pool codes taken, voucher spent. */
	private JsonObject placeOrder(Order o, JsonObject answer) {
		String orderId = data.get("nextOrderId").getAsString();
		data.addProperty("nextOrderId", Long.parseLong(orderId) + 1);
		JsonArray pool = o.deal.getAsJsonArray("idPool");
		JsonArray codes = new JsonArray();
		for (int i = 0; i < o.amount; i++) {
			String digits = "8437" + orderId.substring(orderId.length() - 6) + String.format("%02d", i);
			int sum = 0;
			for (int k = 0; k < 12; k++) {
				sum += (digits.charAt(k) - '0') * (k % 2 == 0 ? 1 : 3);
			}
			if (pool != null) {
				codes.add(pool.remove(0));
			}
			data.getAsJsonArray("coupons").add(obj("memberId", str(o.customer, "memberId"), "productId", str(o.product, "productId"),
					"orderId", orderId, "couponCode", "JV" + str(o.product, "productId") + "-" + orderId.substring(orderId.length() - 4) + (char) ('A' + i),
					"barcode", digits + (10 - sum % 10) % 10, "pin", str(o.deal, "pin", ""), "state", "0",
					"startDate", str(o.deal, "couponStartDate"), "endDate", str(o.deal, "couponEndDate"), "createdOn", LocalDate.now().toString(),
					"idPool", pool == null ? null : codes.get(i), "shippingPrice", o.shipping > 0 ? money(o.shipping) : null));
		}
		o.product.addProperty("stock", (int) num(o.product, "stock") - o.amount);
		if (o.voucher != null) {
			o.voucher.addProperty("status", "1");
		}
		return add(answer, "incrementId", orderId, "id_pools", pool == null ? null : codes,
				"instructions_idpool", pool == null ? null : str(o.deal, "instructionsIdPool", ""));
	}

	// ---------------------------------------------------------------- JSON helpers

	/** An object from key, value pairs; null values are left out. */
	private static JsonObject obj(Object... keysAndValues) {
		return add(new JsonObject(), keysAndValues);
	}

	private static JsonObject add(JsonObject o, Object... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String key = (String) keysAndValues[i];
			Object v = keysAndValues[i + 1];
			if (v instanceof JsonElement) {
				o.add(key, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(key, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(key, (Boolean) v);
			} else if (v != null) {
				o.addProperty(key, v.toString());
			}
		}
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String str(JsonObject o, String key, String fallback) {
		String s = str(o, key);
		return s == null ? fallback : s;
	}

	private static double num(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	/** Present and not false: true, a text or an object all count. */
	private static boolean flag(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && !e.isJsonNull() && !(e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && !e.getAsBoolean());
	}

	private static List<JsonObject> list(JsonObject o, String key) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		if (o != null && o.has(key)) {
			for (JsonElement e : o.getAsJsonArray(key)) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	private static List<String> strings(JsonArray a) {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : a) {
			out.add(e.getAsString());
		}
		return out;
	}

	private static int integer(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static Double decimal(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}
}
