package frameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the frame server, on 127.0.0.1. GET /template/NAME.png serves a template
 * (NAME.png beside this class); POST /upload/NAME?title=…&tag=… with a photo's bytes puts
 * the photo into that template inside its border and answers two lines, the result
 * picture's address and the result page's, or NO when the body is no image.
 * Run alone: java -cp target/classes frameserver.FrameServer [port]
 */
public class FrameServer {

	private final HttpServer server;
	private final AtomicInteger count = new AtomicInteger();
	private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> titles = new ConcurrentHashMap<String, String>();

	/** Starts on the given port; 0 takes any free one. */
	public FrameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = null;
		String type = "text/plain";
		if (path.startsWith("/template/")) {
			body = template(name.replace(".png", ""));
			type = "image/png";
		} else if (path.startsWith("/upload/")
				&& exchange.getRequestMethod().equals("POST")) {
			body = upload(name, exchange.getRequestURI().getRawQuery(),
					exchange.getRequestBody());
		} else if (path.startsWith("/result/") && name.endsWith(".jpg")) {
			body = pictures.get(name.replace(".jpg", ""));
			type = "image/jpeg";
		} else if (path.startsWith("/result/") && name.endsWith(".html")) {
			String title = titles.get(name.replace(".html", ""));
			if (title != null) {
				body = ("<html><body><h1>" + title.replace("&", "&amp;").replace("<", "&lt;")
						+ "</h1><img src=\"" + name.replace(".html", ".jpg")
						+ "\"></body></html>").getBytes("UTF-8");
				type = "text/html; charset=utf-8";
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private byte[] template(String name) throws IOException {
		InputStream in = FrameServer.class.getResourceAsStream(name + ".png");
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private byte[] upload(String name, String query, InputStream photoBytes) throws IOException {
		byte[] templateBytes = template(name);
		if (templateBytes == null) {
			return null;
		}
		BufferedImage photo = ImageIO.read(photoBytes);
		if (photo == null) {
			return "NO\n".getBytes("UTF-8");
		}
		BufferedImage frame = ImageIO.read(new ByteArrayInputStream(templateBytes));
		int width = frame.getWidth(), height = frame.getHeight();
		int border = Math.min(width, height) / 10;
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(frame, 0, 0, null);
		g.drawImage(photo, border, border, width - 2 * border, height - 2 * border, null);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(result, "jpg", jpeg);

		String id = Integer.toString(count.incrementAndGet());
		pictures.put(id, jpeg.toByteArray());
		titles.put(id, parameter(query, "title"));
		String base = address() + "/result/" + id;
		return (base + ".jpg\n" + base + ".html\n").getBytes("UTF-8");
	}

	private static String parameter(String query, String key) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	public static void main(String[] args) throws IOException {
		FrameServer server = new FrameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Frame server at " + server.address()
				+ " (templates: /template/classic.png, upload to /upload/classic)");
	}
}
