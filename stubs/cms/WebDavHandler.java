package cms;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Part of the CMS server stand-in: WebDAV under /files/ over a folder. PROPFIND (Depth 0, 1 and
 * infinity), MKCOL, PUT, GET, DELETE, MOVE and COPY; "//" in a path counts as "/".
 */
public class WebDavHandler implements HttpHandler {

	private File root;

	public WebDavHandler(File root) {
		this.root = root;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		File file = file(exchange.getRequestURI().getPath());
		int status;
		if ("GET".equals(method) && file.isFile()) {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
			return;
		} else if ("PROPFIND".equals(method) && file.exists()) {
			String depth = exchange.getRequestHeaders().getFirst("Depth");
			// The request body is never read, so every PROPFIND answers with the same four
			// properties, whereas WebDAV lets a client ask for named properties only.
			byte[] body = multiStatus(file, "0".equals(depth) ? 0 : "1".equals(depth) ? 1 : Integer.MAX_VALUE).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(207, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			return;
		} else if ("PUT".equals(method)) {
			status = !file.getParentFile().isDirectory() ? 409 : file.exists() ? 204 : 201;
			if (status != 409) {
				Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} else if ("MKCOL".equals(method)) {
			status = file.exists() ? 405 : file.mkdir() ? 201 : 409;
		} else if ("DELETE".equals(method) && file.exists()) {
			delete(file.toPath());
			status = 204;
		} else if (("MOVE".equals(method) || "COPY".equals(method)) && file.exists()) {
			status = copy(exchange, file, "MOVE".equals(method));
		} else {
			status = file.exists() ? 405 : 404;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private File file(String path) {
		return new File(root, path.replaceAll("/+", "/").replaceFirst("^/files", ""));
	}

	private int copy(HttpExchange exchange, File file, boolean move) throws IOException {
		File target;
		try {
			target = file(new URI(exchange.getRequestHeaders().getFirst("Destination")).getPath());
		} catch (URISyntaxException e) {
			return 400;
		}
		boolean existed = target.exists();
		if (existed && "F".equals(exchange.getRequestHeaders().getFirst("Overwrite"))) {
			return 412;
		}
		if (!target.getParentFile().isDirectory()) {
			return 409;
		}
		if (existed) {
			delete(target.toPath());
		}
		if (move) {
			Files.move(file.toPath(), target.toPath());
		} else {
			// COPY reads no Depth header and always copies a collection with all its members,
			// whereas WebDAV copies only the collection itself for Depth 0.
			for (Path source : walk(file.toPath(), Integer.MAX_VALUE)) {
				Files.copy(source, target.toPath().resolve(file.toPath().relativize(source)));
			}
		}
		return existed ? 204 : 201;
	}

	private void delete(Path path) throws IOException {
		List<Path> paths = walk(path, Integer.MAX_VALUE);
		paths.sort(Comparator.reverseOrder());
		for (Path each : paths) {
			Files.delete(each);
		}
	}

	private List<Path> walk(Path path, int depth) throws IOException {
		try (Stream<Path> paths = Files.walk(path, depth)) {
			return paths.sorted().collect(Collectors.toList());
		}
	}

	/**
	 * The resource itself first, then its members down to the depth.
	 */
	private String multiStatus(File file, int depth) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		for (Path path : walk(file.toPath(), depth)) {
			File each = path.toFile();
			String href = "/files/" + root.toPath().relativize(path).toString().replace(File.separatorChar, '/') + (each.isDirectory() ? "/" : "");
			try {
				href = new URI(null, null, href.replace("//", "/"), null).toASCIIString();
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
			xml.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
				.append("<D:displayname>").append(each.getName().replace("&", "&amp;").replace("<", "&lt;")).append("</D:displayname>")
				.append("<D:resourcetype>").append(each.isDirectory() ? "<D:collection/>" : "").append("</D:resourcetype>")
				.append("<D:getcontentlength>").append(each.isDirectory() ? 0 : each.length()).append("</D:getcontentlength>")
				.append("<D:getlastmodified>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(each.lastModified()).atZone(ZoneOffset.UTC))).append("</D:getlastmodified>")
				.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
		}
		return xml.append("</D:multistatus>\n").toString();
	}
}
