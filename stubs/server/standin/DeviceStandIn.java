/*
 * Stand-in for the user's storage device (the box the app reaches through its P2P tunnel). A temp folder is its disk
 * (/media/share/ on the device), served over WebDAV in the device's own reply format on 127.0.0.1:18080 and :18081
 * (the tunnel's local ports of sessions 0 and 1, root /webdav/), and the device's goform web API (DeviceGoform) on
 * 127.0.0.1:10080, :10081 (tunnel) and :80 (the device's own address during setup). Like the device, it keeps
 * thumbnails of each image it stores in <dir>/.thumbnail/ (<name> and <base>.large<ext>, plain copies).
 * Seed: stubs/data/device/HDD (copied to <disk>/HDD) and stubs/data/device/networks.txt (what its Wi-Fi scan finds).
 * Plain JDK (com.sun.net.httpserver), for tests and the start command.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DeviceStandIn {
	static final String THUMBS = ".thumbnail";

	private final File root;
	final File seed;
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "device-stand-in");
		t.setDaemon(true);
		return t;
	});
	/** PUTs hold it shared while they write; a listing waits for them, as the device lists what it has stored. */
	private final ReadWriteLock storing = new ReentrantReadWriteLock();
	volatile String joinedNetwork, joinedPassword;

	private DeviceStandIn(File root, File seed) {
		this.root = root;
		this.seed = seed;
	}

	/** Copies the seed disk into a fresh temp folder and serves it on the device's ports. */
	public static DeviceStandIn start() throws IOException {
		File seed = new File("stubs/data/device");
		File root = Files.createTempDirectory("device-disk").toFile();
		DeviceStandIn device = new DeviceStandIn(root, seed);
		try {
			device.copySeed(new File(seed, "HDD").toPath(), new File(root, "HDD").toPath());
			DeviceGoform goform = new DeviceGoform(device);
			for (int port : new int[] {18080, 18081})
				device.serve(port, "/webdav", device::webdav);
			for (int port : new int[] {10080, 10081, 80})
				device.serve(port, "/goform/", goform::handle);
		} catch (IOException e) {
			device.stop();
			throw e;
		}
		return device;
	}

	/** The disk (/media/share/ on the device); its HDD folder is root()/HDD. */
	public File root() {
		return root;
	}

	/** The SSID the app last chose through ConnectToAP/, or null. */
	public String joinedNetwork() {
		return joinedNetwork;
	}

	/** The Wi-Fi password sent with that network. */
	public String joinedPassword() {
		return joinedPassword;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
		executor.shutdownNow();
		deleteTree(root);
	}

	private void serve(int port, String context, com.sun.net.httpserver.HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(context, handler);
		server.setExecutor(executor);
		server.start();
		servers.add(server);
	}

	private void copySeed(Path from, Path to) throws IOException {
		if (Files.isDirectory(from)) {
			Files.createDirectories(to);
			try (var children = Files.list(from)) {
				for (Path child : (Iterable<Path>) children::iterator)
					copySeed(child, to.resolve(child.getFileName().toString()));
			}
		} else {
			Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
			makeThumbnails(to.toFile());
		}
	}

	// ---- WebDAV ----

	private void webdav(HttpExchange ex) throws IOException {
		try {
			// A target must be a path ("/...") or an absolute URL: one encoded whole ("%2Fwebdav%2F...") names nothing.
			String raw = ex.getRequestURI().getRawPath();
			String path = raw != null && raw.startsWith("/") ? decode(raw) : "";
			File file = fileFor(path);
			String method = ex.getRequestMethod();
			if (file == null) {
				reply(ex, 403, null, new byte[0]);
			} else if (method.equals("PROPFIND")) {
				propfind(ex, path, file);
			} else if (method.equals("GET")) {
				if (!file.isFile()) {
					reply(ex, 404, null, new byte[0]);
					return;
				}
				ex.getResponseHeaders().set("Connection", "close");
				ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else if (method.equals("PUT")) {
				put(ex, file);
			} else if (method.equals("MKCOL")) {
				int code = file.exists() ? 405 : !file.getParentFile().isDirectory() ? 409 : file.mkdir() ? 201 : 500;
				reply(ex, code, null, new byte[0]);
			} else if (method.equals("DELETE")) {
				if (!file.exists() || file.equals(root)) {
					reply(ex, file.exists() ? 403 : 404, null, new byte[0]);
					return;
				}
				remove(file);
				reply(ex, 204, null, new byte[0]);
			} else if (method.equals("MOVE")) {
				move(ex, file);
			} else {
				reply(ex, 405, null, new byte[0]);
			}
		} catch (IOException e) {
			// The client may close without reading the reply (PUT, the size look-up): nothing to do.
		} finally {
			ex.close();
		}
	}

	private void propfind(HttpExchange ex, String path, File file) throws IOException {
		storing.writeLock().lock();
		storing.writeLock().unlock();
		if (!file.exists()) {
			reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		String href = encodePath(path);
		response(sb, href, file);
		if (file.isDirectory() && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
			String base = href.endsWith("/") ? href : href + "/";
			String[] names = file.list();
			Arrays.sort(names);
			for (String name : names)
				response(sb, base + encode(name), new File(file, name));
		}
		sb.append("</D:multistatus>\n");
		reply(ex, 207, "text/xml; charset=\"utf-8\"", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void response(StringBuilder sb, String href, File file) throws IOException {
		BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
		sb.append("<D:response>\n<D:href>").append(href).append("</D:href>\n<D:propstat>\n<D:prop>\n");
		sb.append("<D:creationdate>").append(format("yyyy-MM-dd'T'HH:mm:ss'Z'", attrs.creationTime().toMillis(), "UTC"))
				.append("</D:creationdate>\n");
		sb.append("<D:getlastmodified>").append(format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", file.lastModified(), "GMT"))
				.append("</D:getlastmodified>\n");
		if (file.isDirectory()) {
			sb.append("<D:resourcetype><D:collection/></D:resourcetype>\n");
			sb.append("<D:getcontenttype>httpd/unix-directory</D:getcontenttype>\n");
		} else {
			sb.append("<D:resourcetype/>\n");
			sb.append("<D:getcontentlength>").append(file.length()).append("</D:getcontentlength>\n");
			sb.append("<D:getcontenttype>").append(contentType(file.getName())).append("</D:getcontenttype>\n");
		}
		sb.append("</D:prop>\n<D:status>HTTP/1.1 200 OK</D:status>\n</D:propstat>\n</D:response>\n");
	}

	private void put(HttpExchange ex, File file) throws IOException {
		if (file.isDirectory() || !file.getParentFile().isDirectory()) {
			reply(ex, file.isDirectory() ? 405 : 409, null, new byte[0]);
			return;
		}
		boolean existed = file.exists();
		storing.readLock().lock();
		try {
			// Stored as the body arrives: the app's client closes right after the body, without reading a reply.
			try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}
			makeThumbnails(file);
		} finally {
			storing.readLock().unlock();
		}
		reply(ex, existed ? 204 : 201, null, new byte[0]);
	}

	private void move(HttpExchange ex, File file) throws IOException {
		String destination = ex.getRequestHeaders().getFirst("Destination");
		if (destination == null) {
			reply(ex, 400, null, new byte[0]);
			return;
		}
		// An absolute URL (http://host:port/webdav/...); the path is what names the target.
		int scheme = destination.indexOf("//");
		if (scheme >= 0 && scheme <= 6) {
			int slash = destination.indexOf('/', scheme + 2);
			destination = slash < 0 ? "/" : destination.substring(slash);
		}
		File target = fileFor(decode(destination));
		boolean overwrite = !"F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite"));
		int code;
		if (!file.exists()) code = 404;
		else if (target == null || file.equals(root) || target.equals(root)) code = 403;
		else if (!target.getParentFile().isDirectory()) code = 409;
		else if (target.exists() && !overwrite) code = 412;
		else {
			code = target.exists() ? 204 : 201;
			if (target.exists()) remove(target);
			dropThumbnails(file);
			Files.move(file.toPath(), target.toPath());
			makeThumbnails(target);
		}
		reply(ex, code, null, new byte[0]);
	}

	/** Deletes a file or folder; an image's thumbnails go with it. */
	private void remove(File file) {
		dropThumbnails(file);
		deleteTree(file);
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}

	// ---- thumbnails ----

	static boolean isImage(String name) {
		String n = name.toLowerCase(Locale.US);
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".bmp") || n.endsWith(".gif");
	}

	/** The two thumbnails of an image: .thumbnail/<name> and .thumbnail/<base>.large<ext>. */
	private static File[] thumbnails(File image) {
		File dir = new File(image.getParentFile(), THUMBS);
		String name = image.getName();
		int dot = name.lastIndexOf('.');
		return new File[] {new File(dir, name), new File(dir, name.substring(0, dot) + ".large" + name.substring(dot))};
	}

	private void makeThumbnails(File file) throws IOException {
		if (!file.isFile() || !isImage(file.getName()) || file.getParentFile().getName().startsWith("."))
			return;
		for (File thumb : thumbnails(file)) {
			thumb.getParentFile().mkdirs();
			Files.copy(file.toPath(), thumb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void dropThumbnails(File file) {
		if (file.isFile() && isImage(file.getName()) && !file.getParentFile().getName().startsWith("."))
			for (File thumb : thumbnails(file))
				thumb.delete();
	}

	// ---- paths and replies ----

	/** The disk file a /webdav/... path names, or null when it names none. */
	File fileFor(String path) throws IOException {
		if (!path.equals("/webdav") && !path.startsWith("/webdav/"))
			return null;
		File file = new File(root, path.substring("/webdav".length()));
		String rootPath = root.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(rootPath) ? root : filePath.startsWith(rootPath + File.separator) ? new File(filePath) : null;
	}

	/** The path of a disk file relative to the disk, with '/' separators ("HDD/Documents"). */
	String relative(File file) throws IOException {
		String rootPath = root.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.length() <= rootPath.length() ? "" : filePath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
	}

	/** Percent-decodes as UTF-8 (bytes that came raw in the request line count as UTF-8 too); '+' stays. */
	static String decode(String raw) {
		byte[] in = raw.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
				out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
				i += 2;
			} else {
				out.write(in[i]);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Encodes one path segment as the app's client does (android.net.Uri.encode): all but A-Z a-z 0-9 _-!.~'()*. */
	static String encode(String segment) {
		StringBuilder sb = new StringBuilder();
		for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "_-!.~'()*".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return sb.toString();
	}

	static String encodePath(String path) {
		StringBuilder sb = new StringBuilder();
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++)
			sb.append(i == 0 ? "" : "/").append(encode(segments[i]));
		return sb.toString();
	}

	static String format(String pattern, long time, String zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(zone));
		return f.format(time);
	}

	static String contentType(String name) {
		String n = name.toLowerCase(Locale.US);
		String ext = n.substring(n.lastIndexOf('.') + 1);
		switch (ext) {
			case "jpg": case "jpeg": return "image/jpeg";
			case "png": return "image/png";
			case "bmp": return "image/bmp";
			case "gif": return "image/gif";
			case "mp4": return "video/mp4";
			case "mpg": case "mpeg": return "video/mpeg";
			case "avi": return "video/x-msvideo";
			case "mp3": return "audio/mpeg";
			case "wav": return "audio/wav";
			case "txt": return "text/plain";
			case "html": case "htm": return "text/html";
			case "pdf": return "application/pdf";
			default: return "application/octet-stream";
		}
	}

	/** Every reply has a fixed length and Connection: close: the app's client reads a body to its end. */
	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Connection", "close");
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}
}
