package dlserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the game's download server, which these machines lack (not the real server): a small
 * HTTP server on loopback that serves the files of a folder by the request's path, whatever the host
 * name, and answers 404 for a missing one. The app reaches it as its HTTP proxy (the JVM's
 * http.proxyHost/http.proxyPort), so the addresses in the app stay as they are.
 *
 * Alone: java stubs/dlserver/DownloadServer.java FOLDER PORT
 */
public class DownloadServer {
	private final HttpServer _server;

	public DownloadServer(Path root, int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", exchange -> {
			// A proxy's absolute-form request still has the file's path here
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new DownloadServer(Paths.get(args[0]), Integer.parseInt(args[1]));
	}
}
