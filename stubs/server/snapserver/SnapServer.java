/*
 * Replacement of the app's web service, in stubs/: the real service cannot be had, so this small
 * server answers the endpoints that HttpHelper names, under http://127.0.0.1:<port>/API/Mobile/.
 * It keeps its data in memory, seeded from seed.json beside this class, and answers from what it
 * was sent.
 */
package snapserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;

public class SnapServer {

	private static final String BASE_PATH = "/API/Mobile/";
	private static final Pattern PHOTO_PATH = Pattern.compile("Photos/(\\d+)_(\\d+)(_thumb)?\\.jpg");
	private static final int THUMBNAIL_SIZE = 120;
	private static final String SUCCESS = "Success";
	private static final String FAILED = "Failed";

	/** Seed and response objects share the service's field names: "locationId" is "LocationId". */
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
			.serializeNulls().disableHtmlEscaping().create();

	static class Category {
		long id;
		String name;
	}

	static class Company {
		String name;
		List<Workplace> workplaces;
	}

	static class Workplace {
		long id;
		String number;
		int status;
		List<Location> locations;
	}

	static class Location {
		long locationId;
		String address;
		double latitude;
		double longitude;
	}

	static class Subscriber {
		long id;
		String email;
		String pin;
		String name;
		String contact;
		boolean shouldChangePin;
		List<Long> workplaces;
		transient String sessionToken;
	}

	static class Seed {
		int currentVersion;
		String updateMessage;
		List<Category> categories;
		List<Company> companies;
		List<Subscriber> subscribers;
	}

	static class Issue {
		long id;
		long informantId;
		String description;
		Location location;
		String status = "Submitted";
		String noteOnStatus = "";
		long createdAt;
		long updatedAt;
		List<byte[]> photos = new ArrayList<byte[]>();
		List<byte[]> thumbnails = new ArrayList<byte[]>();
	}

	/** The parameters of one request, from its query string and its body, and its photo parts. */
	static class Request {
		Map<String, String> params = new HashMap<String, String>();
		List<byte[]> photos = new ArrayList<byte[]>();

		String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value.trim();
		}

		long getLong(String name) {
			try {
				return Long.parseLong(get(name));
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		double getDouble(String name) {
			try {
				return Double.parseDouble(get(name));
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
	}

	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;

	private Seed data;
	private List<Issue> issues;
	private Map<String, Long> informantIds;
	private long nextIssueId;
	private long nextSubscriberId;
	private int likeCount;

	public static SnapServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		SnapServer snapServer = new SnapServer();
		snapServer.reset();
		snapServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		snapServer.server.createContext(BASE_PATH, snapServer::handle);
		snapServer.executor = Executors.newFixedThreadPool(4);
		snapServer.server.setExecutor(snapServer.executor);
		snapServer.server.start();
		return snapServer;
	}

	public String getBaseAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized void reset() {
		try (InputStream in = SnapServer.class.getResourceAsStream("seed.json")) {
			data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
		} catch (IOException e) {
			throw new IllegalStateException("seed.json cannot be read", e);
		}
		issues = new ArrayList<Issue>();
		informantIds = new HashMap<String, Long>();
		nextIssueId = 1;
		nextSubscriberId = 1;
		for (Subscriber subscriber : data.subscribers) {
			nextSubscriberId = Math.max(nextSubscriberId, subscriber.id + 1);
		}
		likeCount = 0;
	}

	public synchronized void setCurrentVersion(int version) {
		data.currentVersion = version;
	}

	public synchronized int getLikeCount() {
		return likeCount;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
			Matcher photo = PHOTO_PATH.matcher(path);
			if (photo.matches()) {
				byte[] bytes = photo(Long.parseLong(photo.group(1)), Integer.parseInt(photo.group(2)),
						photo.group(3) != null);
				send(exchange, bytes == null ? 404 : 200, "image/jpeg", bytes);
				return;
			}
			String answer = answer(path, readRequest(exchange));
			send(exchange, answer == null ? 404 : 200, "application/json", answer == null ? null : toAscii(answer).getBytes(StandardCharsets.US_ASCII));
		} catch (IOException | RuntimeException e) {
			send(exchange, 400, "text/plain", null);
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	/** The app reads some answers a byte at a time as chars, so every other char is escaped. */
	private static String toAscii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray()) {
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/** Gathers the parameters from the query string and a form-urlencoded or multipart body. */
	private static Request readRequest(HttpExchange exchange) throws IOException {
		Request request = new Request();
		addUrlEncoded(request, exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type.toLowerCase();
		if (type.startsWith("multipart/form-data")) {
			readMultipart(request, body, exchange.getRequestHeaders().getFirst("Content-Type"));
		} else if (type.startsWith("application/x-www-form-urlencoded")) {
			addUrlEncoded(request, new String(body, StandardCharsets.US_ASCII));
		}
		return request;
	}

	private static void addUrlEncoded(Request request, String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			request.params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void readMultipart(Request request, byte[] body, String type) throws IOException {
		ParameterParser parser = new ParameterParser();
		parser.setLowerCaseNames(true);
		String boundary = parser.parse(type, new char[] { ';', ',' }).get("boundary");
		if (boundary == null) {
			throw new IOException("multipart body without boundary");
		}
		MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body),
				boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
		stream.setHeaderEncoding("UTF-8");
		boolean next_part = stream.skipPreamble();
		while (next_part) {
			String name = null;
			for (String header : stream.readHeaders().split("\r\n")) {
				if (header.toLowerCase().startsWith("content-disposition:")) {
					name = parser.parse(header.substring(header.indexOf(':') + 1), ';').get("name");
				}
			}
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			stream.readBodyData(part);
			if ("photo".equals(name)) {
				request.photos.add(part.toByteArray());
			} else if (name != null) {
				request.params.put(name, part.toString(StandardCharsets.UTF_8));
			}
			next_part = stream.readBoundary();
		}
	}

	/** Answers one endpoint, or null when the path names none. */
	private synchronized String answer(String path, Request request) {
		switch (path) {
		case "Services3.asmx/GetWorkSpaceConfiguration":
			return json("UpdateMessage", data.updateMessage, "Android", map("CurrentVersion", data.currentVersion));
		case "Services2.asmx/GetAllCategories":
			return GSON.toJson(data.categories);
		case "Services3.asmx/SubmitIssue":
			return submitIssue(request);
		case "Services2.asmx/StatisticsLike":
			likeCount++;
			return json("Status", SUCCESS);
		case "Services2.asmx/GetLocations":
			return getLocations(request);
		case "Services2.asmx/IssueStatuses":
			List<Object> statuses = new ArrayList<Object>();
			for (Issue issue : issues) {
				if (issue.informantId == request.getLong("informantId")) {
					statuses.add(map("Id", issue.id, "Status", issue.status));
				}
			}
			return json("Status", SUCCESS, "Result", statuses);
		case "Services2.asmx/Login":
			return login(request);
		case "Services2.asmx/ResetPin":
			Subscriber subscriber = findSubscriber(request.get("email"));
			if (subscriber == null) {
				return failed("Unknown email");
			}
			subscriber.pin = newPin(subscriber.email);
			subscriber.shouldChangePin = true;
			return json("Status", SUCCESS);
		case "Services3.asmx/GetIssues":
			return getIssues(request);
		case "Services2.asmx/UpdateIssue":
			return updateIssue(request);
		case "Services2.asmx/ChangePersonalInformation":
			return changePersonalInformation(request);
		case "Services3.asmx/ChangeSubscriberPin":
			return changeSubscriberPin(request);
		case "Services3.asmx/SubscribeToWorkplace":
			return subscribeToWorkplace(request);
		default:
			return null;
		}
	}

	private String submitIssue(Request request) {
		List<String> errors = new ArrayList<String>();
		boolean known_category = false;
		for (Category category : data.categories) {
			known_category |= category.id == request.getLong("categoryId");
		}
		if (!known_category) {
			errors.add("Unknown category");
		}
		if (request.get("description").isEmpty()) {
			errors.add("Description is required");
		}
		if (request.photos.isEmpty()) {
			errors.add("At least one photo is required");
		}
		if (!errors.isEmpty()) {
			return json("Status", FAILED, "Errors", errors, "Result", null);
		}
		Issue issue = new Issue();
		issue.id = nextIssueId++;
		String email = request.get("email").toLowerCase();
		if (!informantIds.containsKey(email)) {
			informantIds.put(email, (long) informantIds.size() + 1);
		}
		issue.informantId = informantIds.get(email);
		issue.description = request.get("description");
		issue.location = findLocation(request.getLong("locationId"));
		issue.createdAt = System.currentTimeMillis() / 1000;
		issue.updatedAt = issue.createdAt;
		for (byte[] photo : request.photos) {
			issue.photos.add(photo);
			issue.thumbnails.add(thumbnail(photo));
		}
		issues.add(issue);
		return json("Status", SUCCESS, "Errors", new String[0],
				"Result", map("Id", issue.id, "InformantId", issue.informantId));
	}

	private static byte[] thumbnail(byte[] photo) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
			if (image == null) {
				return photo;
			}
			double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
			int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = thumbnail.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, width, height, null);
			graphics.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumbnail, "jpg", out);
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			return photo;
		}
	}

	/** Photo number is 1 for the first photo of an issue. */
	private synchronized byte[] photo(long issueId, int number, boolean thumbnail) {
		for (Issue issue : issues) {
			if (issue.id == issueId && number >= 1 && number <= issue.photos.size()) {
				return (thumbnail ? issue.thumbnails : issue.photos).get(number - 1);
			}
		}
		return null;
	}

	private String getLocations(Request request) {
		double latitude = request.getDouble("latitude");
		double longitude = request.getDouble("longitude");
		double radius = request.getDouble("squareRadius");
		List<Object> result = new ArrayList<Object>();
		for (Company company : data.companies) {
			for (Workplace workplace : company.workplaces) {
				for (Location location : workplace.locations) {
					if (Math.abs(location.latitude - latitude) <= radius && Math.abs(location.longitude - longitude) <= radius) {
						result.add(map("LocationId", location.locationId, "WorkplaceId", workplace.id,
								"WorkplaceNumber", workplace.number, "CompanyName", company.name,
								"Latitude", location.latitude, "Longitude", location.longitude,
								"Address", location.address));
					}
				}
			}
		}
		return GSON.toJson(result);
	}

	private String login(Request request) {
		Subscriber subscriber = findSubscriber(request.get("email"));
		if (subscriber == null || !subscriber.pin.equals(request.get("pin"))) {
			return failed("Invalid email or PIN");
		}
		subscriber.sessionToken = UUID.randomUUID().toString().replace("-", "");
		return json("Status", SUCCESS, "Errors", new String[0], "Result", map("Id", subscriber.id,
				"Name", subscriber.name, "Email", subscriber.email, "Contact", subscriber.contact,
				"SessionToken", subscriber.sessionToken, "ShouldChangePin", subscriber.shouldChangePin));
	}

	private String getIssues(Request request) {
		Subscriber subscriber = findSession(request);
		if (subscriber == null) {
			return failed("Invalid session");
		}
		List<Object> companies = new ArrayList<Object>();
		for (Company company : data.companies) {
			List<Object> workplaces = new ArrayList<Object>();
			for (Workplace workplace : company.workplaces) {
				if (!subscriber.workplaces.contains(workplace.id)) {
					continue;
				}
				List<Object> locations = new ArrayList<Object>();
				for (Location location : workplace.locations) {
					List<Object> location_issues = new ArrayList<Object>();
					for (Issue issue : issues) {
						if (issue.location == location) {
							String photo_url = getBaseAddress() + "Photos/" + issue.id + "_1";
							location_issues.add(map("Id", issue.id, "PhotoUrlOriginal", photo_url + ".jpg",
									"PhotoUrlThumb", photo_url + "_thumb.jpg", "Description", issue.description,
									"Status", issue.status, "NoteOnStatus", issue.noteOnStatus,
									"CreatedAt", issue.createdAt, "UpdatedAt", issue.updatedAt));
						}
					}
					locations.add(map("LocationId", location.locationId, "Address", location.address,
							"Latitude", location.latitude, "Longitude", location.longitude, "Issues", location_issues));
				}
				workplaces.add(map("Id", workplace.id, "Number", workplace.number, "Status", workplace.status,
						"Locations", locations));
			}
			if (!workplaces.isEmpty()) {
				companies.add(map("CompanyName", company.name, "Workplaces", workplaces));
			}
		}
		return GSON.toJson(companies);
	}

	private String updateIssue(Request request) {
		Subscriber subscriber = findSession(request);
		if (subscriber == null) {
			return failed("Invalid session");
		}
		for (Issue issue : issues) {
			if (issue.id == request.getLong("issueId")) {
				Workplace workplace = findWorkplace(issue.location);
				if (workplace == null || !subscriber.workplaces.contains(workplace.id)) {
					return failed("The issue is not at one of your workplaces");
				}
				issue.status = "Acknowledged";
				issue.noteOnStatus = request.get("noteOnStatus");
				issue.updatedAt = System.currentTimeMillis() / 1000;
				return json("Status", SUCCESS, "Errors", new String[0]);
			}
		}
		return failed("Unknown issue");
	}

	private String changePersonalInformation(Request request) {
		Subscriber subscriber = findSession(request);
		if (subscriber == null) {
			return failed("Invalid session");
		}
		subscriber.email = request.get("email");
		subscriber.name = request.get("name");
		subscriber.contact = request.get("contact");
		return information("Your profile has been updated.");
	}

	private String changeSubscriberPin(Request request) {
		Subscriber subscriber = findSession(request);
		if (subscriber == null) {
			return failed("Invalid session");
		}
		if (!subscriber.pin.equals(request.get("currentPin"))) {
			return failed("Current PIN is incorrect");
		}
		subscriber.pin = request.get("newPin");
		subscriber.shouldChangePin = false;
		return information("Your PIN has been changed.");
	}

	private String subscribeToWorkplace(Request request) {
		String workplace_id = request.get("workplaceID");
		Workplace found = null;
		for (Company company : data.companies) {
			for (Workplace workplace : company.workplaces) {
				if (workplace_id.equals(String.valueOf(workplace.id)) || workplace_id.equalsIgnoreCase(workplace.number)) {
					found = workplace;
				}
			}
		}
		if (found == null) {
			return failed("Unknown workplace");
		}
		Subscriber subscriber = findSubscriber(request.get("email"));
		if (subscriber == null) {
			subscriber = new Subscriber();
			subscriber.id = nextSubscriberId++;
			subscriber.email = request.get("email");
			subscriber.name = request.get("name");
			subscriber.contact = request.get("contact");
			subscriber.pin = newPin(subscriber.email);
			subscriber.shouldChangePin = true;
			subscriber.workplaces = new ArrayList<Long>();
			data.subscribers.add(subscriber);
		}
		if (!subscriber.workplaces.contains(found.id)) {
			subscriber.workplaces.add(found.id);
		}
		return information("You are now subscribed to workplace " + found.number + ".");
	}

	private Subscriber findSubscriber(String email) {
		for (Subscriber subscriber : data.subscribers) {
			if (!email.isEmpty() && subscriber.email.equalsIgnoreCase(email)) {
				return subscriber;
			}
		}
		return null;
	}

	/** The subscriber whose id and session token the request carries, or null. */
	private Subscriber findSession(Request request) {
		for (Subscriber subscriber : data.subscribers) {
			if (subscriber.id == request.getLong("subscriberId") && subscriber.sessionToken != null
					&& subscriber.sessionToken.equals(request.get("sessionToken"))) {
				return subscriber;
			}
		}
		return null;
	}

	private Location findLocation(long locationId) {
		for (Company company : data.companies) {
			for (Workplace workplace : company.workplaces) {
				for (Location location : workplace.locations) {
					if (location.locationId == locationId) {
						return location;
					}
				}
			}
		}
		return null;
	}

	private Workplace findWorkplace(Location location) {
		for (Company company : data.companies) {
			for (Workplace workplace : company.workplaces) {
				if (workplace.locations.contains(location)) {
					return workplace;
				}
			}
		}
		return null;
	}

	/**
	 * A random four-digit PIN other than "0000". The real service mails it; this one prints the
	 * e-mail address and its new PIN on its output instead.
	 */
	private String newPin(String email) {
		String pin = String.format("%04d", 1 + random.nextInt(9999));
		System.out.println("SnapServer mail to " + email + ": your new PIN is " + pin);
		return pin;
	}

	private static String failed(String error) {
		return json("Status", FAILED, "Errors", new String[] { error }, "Result", null);
	}

	private static String information(String information) {
		return json("Status", SUCCESS, "Errors", new String[0], "Result", map("Information", information));
	}

	private static String json(Object... keysAndValues) {
		return GSON.toJson(map(keysAndValues));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
