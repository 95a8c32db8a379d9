// Stand-in for the cloud web API (sign-in, accounts, devices, contacts, shares) that the app posts to at
// GlobalData.mIPAddress + "<name>.php". A plain local service for the tests and the start command, not the
// real service: form-encoded POSTs in, JSON out with the fields the app reads. State is kept in memory,
// seeded from stubs/data/cloud.json (relative to the working directory); changes never touch that file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {
	private static final String LOGIN_ERROR = "idUser or password error!";

	private static class Account {
		String idUser, password, name;
		List<String> contacts = new ArrayList<String>();
	}

	private static class Device {
		String uid, code, serialno, name, owner;
	}

	/** One shared file or folder: made by owner on device idACD, shared with the accounts in to. */
	private static class Share {
		String owner, idACD, path, fileType, sharedType, idExtra, update;
		List<String> to = new ArrayList<String>();
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<Device> devices = new ArrayList<Device>();
	private final List<Share> shares = new ArrayList<Share>();
	private final List<String> resetRequests = new ArrayList<String>();

	private CloudStandIn(HttpServer server) {
		this.server = server;
	}

	public static CloudStandIn start(int port) throws IOException {
		CloudStandIn c = new CloudStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/cloud.json")), StandardCharsets.UTF_8));
			JSONArray list = seed.getJSONArray("accounts");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Account a = new Account();
				a.idUser = o.getString("idUser");
				a.password = o.getString("password");
				a.name = o.getString("name");
				JSONArray contacts = o.getJSONArray("contacts");
				for (int j = 0; j < contacts.length(); j++)
					a.contacts.add(contacts.getString(j));
				c.accounts.put(a.idUser, a);
			}
			list = seed.getJSONArray("devices");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Device d = new Device();
				d.uid = o.getString("uid");
				d.code = o.getString("code");
				d.serialno = o.getString("serialno");
				d.name = o.getString("name");
				d.owner = o.getString("owner");
				c.devices.add(d);
			}
		} catch (JSONException e) {
			throw new IOException("stubs/data/cloud.json: " + e.getMessage(), e);
		}
		c.server.createContext("/", c::handle);
		c.server.start();
		return c;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/webapi/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized boolean hasUser(String idUser) {
		return accounts.containsKey(idUser);
	}

	/** The account a device is registered to, "" when not registered, null for an unknown UID. */
	public synchronized String ownerOf(String uid) {
		for (Device d : devices)
			if (d.uid.equals(uid))
				return d.owner;
		return null;
	}

	/** Paths ("/webdav/...") of the shares made for idUser by other accounts. */
	public synchronized List<String> sharedWith(String idUser) {
		List<String> paths = new ArrayList<String>();
		for (Share s : shares)
			if (s.to.contains(idUser))
				paths.add(s.path);
		return paths;
	}

	/** Adds the account idUser to owner's contacts, as the cloud's own friend list would (the app only reads it). */
	public synchronized void addContact(String owner, String idUser) {
		accounts.get(owner).contacts.add(idUser);
	}

	/** The e-mails ForgetPassword.php accepted, in order (the stand-in sends no mail). */
	public synchronized List<String> resetRequests() {
		return new ArrayList<String>(resetRequests);
	}

	private void handle(HttpExchange ex) throws IOException {
		// The app joins its base URL and the script name in several ways, so "//" is taken as "/".
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		// StringEntity sends its text as ISO-8859-1; the values inside are percent-encoded UTF-8 or plain.
		Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		JSONObject reply;
		String text;
		try {
			synchronized (this) {
				switch (path) {
				case "/webapi/Login.php": reply = login(p); break;
				case "/webapi/isUserRegistered.php": reply = isUserRegistered(p); break;
				case "/webapi/UserRegister.php": reply = userRegister(p); break;
				case "/webapi/ForgetPassword.php": reply = forgetPassword(p); break;
				case "/webapi/isACDRegistered.php": reply = isACDRegistered(p); break;
				case "/webapi/ACDRegister.php": reply = acdRegister(p); break;
				case "/webapi/getContactList.php": reply = getContactList(p); break;
				case "/webapi/setSharedData.php": reply = setSharedData(p); break;
				case "/webapi/getSharedData.php": reply = getSharedData(p); break;
				default: reply = null;
				}
			}
			text = reply == null ? null : reply.toString();
		} catch (JSONException e) {
			// filedata or idSharedUser was not the JSON array expected
			text = "{\"status\":false,\"errorMessage\":\"input field error\",\"msg\":\"\",\"data\":[]}";
		}
		byte[] out = (text == null ? "no such script: " + path : text).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", text == null ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(text == null ? 404 : 200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				m.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s; // a value sent without encoding that holds a stray '%'
		}
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/** Every reply carries status, errorMessage, msg and data: the app reads errorMessage and msg unguarded. */
	private static JSONObject reply(boolean status, String errorMessage, String msg, Object data) throws JSONException {
		return new JSONObject().put("status", status).put("errorMessage", errorMessage).put("msg", msg).put("data", data);
	}

	/** The account when idUser and password match, else null. */
	private Account signIn(Map<String, String> p) {
		Account a = accounts.get(get(p, "idUser"));
		return a != null && a.password.equals(get(p, "password")) ? a : null;
	}

	private Device deviceByCode(String code) {
		for (Device d : devices)
			if (d.code.equals(code))
				return d;
		return null;
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		boolean exists = accounts.containsKey(get(p, "idUser"));
		Account a = signIn(p);
		JSONArray box = new JSONArray();
		if (a != null)
			for (Device d : devices)
				if (d.owner.equals(a.idUser))
					box.put(new JSONObject().put("Name", d.name).put("idACD", d.uid));
		JSONObject data = new JSONObject().put("userExists", exists).put("enabled", exists).put("passwordIsCorrect", a != null);
		return reply(a != null, a != null ? "" : LOGIN_ERROR, a != null ? "Login successful" : "", data).put("box", box);
	}

	private JSONObject isUserRegistered(Map<String, String> p) throws JSONException {
		return reply(true, "", "", new JSONObject().put("userExists", accounts.containsKey(get(p, "idUser"))));
	}

	private JSONObject userRegister(Map<String, String> p) throws JSONException {
		String idUser = get(p, "idUser"), password = get(p, "password");
		if (accounts.containsKey(idUser))
			return reply(false, "idUser already exists", "", new JSONObject().put("userExists", true));
		if (!idUser.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty())
			return reply(false, "input field error", "", new JSONObject().put("userExists", false));
		Account a = new Account();
		a.idUser = idUser;
		a.password = password;
		a.name = (get(p, "Fname") + " " + get(p, "Lname")).trim();
		if (a.name.isEmpty())
			a.name = idUser.substring(0, idUser.indexOf('@'));
		accounts.put(idUser, a);
		return reply(true, "", "User registration is successful", new JSONObject().put("userExists", false));
	}

	private JSONObject forgetPassword(Map<String, String> p) throws JSONException {
		String idUser = get(p, "idUser");
		boolean exists = accounts.containsKey(idUser);
		if (exists)
			resetRequests.add(idUser);
		return reply(exists, exists ? "" : "idUser not found", exists ? "Password reset mail sent" : "", new JSONObject().put("userExists", exists));
	}

	private JSONObject isACDRegistered(Map<String, String> p) throws JSONException {
		Device d = deviceByCode(get(p, "code"));
		String idACD = get(p, "idACD");
		if (d == null || !(idACD.isEmpty() || idACD.equals(d.uid)))
			return reply(false, "code error", "", new JSONObject());
		// The stand-in takes every known device as online (Boxstatus).
		JSONObject data = new JSONObject().put("Boxstatus", true).put("ACDExists", !d.owner.isEmpty()).put("serialno", d.serialno);
		return reply(true, "", "", data);
	}

	private JSONObject acdRegister(Map<String, String> p) throws JSONException {
		Account a = signIn(p);
		Device d = deviceByCode(get(p, "code"));
		String error = a == null ? LOGIN_ERROR : d == null ? "code error" : !d.owner.isEmpty() ? "ACD already registered" : "";
		if (error.isEmpty()) {
			d.owner = a.idUser;
			if (!get(p, "BName").isEmpty())
				d.name = get(p, "BName");
		}
		boolean ok = error.isEmpty();
		return reply(ok, error, ok ? "ACD registration is successful" : "", new JSONObject().put("ACDWasNew", ok));
	}

	private JSONObject getContactList(Map<String, String> p) throws JSONException {
		Account a = signIn(p);
		if (a == null)
			return reply(false, LOGIN_ERROR, "", new JSONArray());
		JSONArray list = new JSONArray();
		for (String id : a.contacts) {
			Account c = accounts.get(id);
			if (c != null)
				list.put(new JSONObject().put("name", c.name).put("idUser", c.idUser));
		}
		return reply(true, "", "", list);
	}

	/**
	 * Action "A" adds one share per entry of filedata ([{"path":"/dir/name"}], the path below the device's
	 * HDD folder) for the accounts in idSharedUser ([{"email":"..."}]), on device idACD, which must be the
	 * caller's. The stored path is "/webdav" + path, which ShareFragment turns into "/webdav/HDD/...".
	 */
	private JSONObject setSharedData(Map<String, String> p) throws JSONException {
		Account a = signIn(p);
		if (a == null)
			return reply(false, LOGIN_ERROR, "", new JSONArray());
		if (!a.idUser.equals(ownerOf(get(p, "idACD"))))
			return reply(false, "idACD error", "", new JSONArray());
		if (!get(p, "Action").equals("A"))
			return reply(false, "Action error", "", new JSONArray());
		JSONArray files = new JSONArray(get(p, "filedata"));
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < files.length(); i++)
			paths.add(files.getJSONObject(i).getString("path"));
		JSONArray users = new JSONArray(get(p, "idSharedUser"));
		List<String> to = new ArrayList<String>();
		for (int i = 0; i < users.length(); i++) {
			String email = users.getJSONObject(i).getString("email");
			if (!accounts.containsKey(email))
				return reply(false, "idSharedUser error: " + email, "", new JSONArray());
			to.add(email);
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		JSONArray made = new JSONArray();
		for (String path : paths) {
			Share s = new Share();
			s.owner = a.idUser;
			s.idACD = get(p, "idACD");
			s.path = "/webdav" + path;
			String name = s.path.substring(s.path.lastIndexOf('/') + 1);
			// Only the path is sent: a last segment without an extension is taken as a folder.
			s.fileType = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".DIR";
			s.sharedType = get(p, "sharedType");
			s.idExtra = get(p, "extraType");
			s.update = now;
			s.to = to;
			shares.add(s);
			made.put(entry(s, s.sharedType));
		}
		return reply(true, "", "Shared data is saved", made);
	}

	/**
	 * data is two lists: [0] the shares the caller made (their own sharedType, "Q" for the links the app
	 * makes), [1] the shares others made for the caller (sharedType "S"). With a sharedType parameter only
	 * the entries of that type are listed.
	 */
	private JSONObject getSharedData(Map<String, String> p) throws JSONException {
		Account a = signIn(p);
		if (a == null)
			return reply(false, LOGIN_ERROR, "", new JSONArray());
		String type = get(p, "sharedType");
		JSONArray made = new JSONArray(), received = new JSONArray();
		for (Share s : shares) {
			if (s.owner.equals(a.idUser) && (type.isEmpty() || type.equals(s.sharedType)))
				made.put(entry(s, s.sharedType));
			if (s.to.contains(a.idUser) && (type.isEmpty() || type.equals("S")))
				received.put(entry(s, "S"));
		}
		return reply(true, "", "", new JSONArray().put(made).put(received));
	}

	private static JSONObject entry(Share s, String sharedType) throws JSONException {
		return new JSONObject().put("idACD", s.idACD).put("path", s.path).put("fileType", s.fileType)
				.put("sharedType", sharedType).put("idExtra", s.idExtra).put("update", s.update);
	}
}
