/*
 * Serves the proxy protocol on loopback: it invokes the named CmsService method on a
 * FileCmsService and answers 200 with the unwrapped exception (or null), then the result; the
 * proxy's credentials are never read.
 */
package cms;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import no.cylatra.remoting.services.CmsService;

/**
 * Stand-in for the CMS server that the applet talks to, on loopback: POST /remoting/CmsService
 * answers the calls of ServiceProxyFactory's proxies with a FileCmsService, and /files/ is the
 * file archive over WebDAV. Arguments: port and data folder.
 */
public class CmsServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("CMS-serveren svarer på http://localhost:" + args[0] + "/");
	}

	public static HttpServer start(int port, File folder) throws IOException {
		final CmsService service = new FileCmsService(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/remoting/CmsService", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Object result = null;
				Throwable thrown = null;
				try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
					String name = (String)in.readObject();
					Class[] types = (Class[])in.readObject();
					Object[] args = (Object[])in.readObject();
					result = CmsService.class.getMethod(name, types).invoke(service, args);
				} catch (InvocationTargetException e) {
					thrown = e.getCause();
				} catch (Exception e) {
					thrown = e;
				}
				exchange.sendResponseHeaders(200, 0);
				try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
					out.writeObject(thrown);
					out.writeObject(result);
				}
			}
		});
		server.createContext("/files", new WebDavHandler(new File(folder, "files")));
		server.start();
		return server;
	}
}
