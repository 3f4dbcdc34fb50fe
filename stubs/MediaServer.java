/*
 * MediaServer: a small stand-in for the web and SHOUTcast servers that the app's remote tracks
 * point at (http://127.0.0.1:8765/...). It is not part of the app. Plain Java, no build; from the
 * project's root:
 *
 *     java stubs/MediaServer.java [media folder, default stubs/media]
 *
 * It serves, on 127.0.0.1 port 8765:
 *   /<name>   the files of the media folder: MP3 files and feed.xml, an RSS feed whose items
 *             enclose MP3 files of the same folder;
 *   /stream   a live MP3 stream: radio.mp3 over and over, sent at its bitrate to each listener;
 *   /7.html   the stream's status in the SHOUTcast form
 *             <html><body>current,status,peak,max,unique,bitrate,song title</body></html>,
 *             computed from the open stream connections.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class MediaServer
{
	static final int PORT = 8765;
	static final int BITRATE_KBPS = 32;
	static final int MAX_LISTENERS = 32;
	static final String SONG_TITLE = "Med Ghayti radio - C major scale";

	/** Addresses of the open stream connections, one entry per connection. */
	static final List<InetAddress> listeners = new CopyOnWriteArrayList<>();
	static volatile int peakListeners;

	public static void main(String[] args) throws IOException
	{
		Path media = Paths.get((args.length > 0) ? args[0] : "stubs/media").toAbsolutePath().normalize();
		byte[] radio = Files.readAllBytes(media.resolve("radio.mp3"));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> serveFile(exchange, media));
		server.createContext("/stream", exchange -> stream(exchange, radio));
		server.createContext("/7.html", MediaServer::status);
		server.start();

		System.out.println("MediaServer: http://127.0.0.1:" + PORT + "/ serving " + media);
	}

	static void serveFile(HttpExchange exchange, Path media) throws IOException
	{
		Path file = media.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();

		if (!file.startsWith(media) || !Files.isRegularFile(file))
		{
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}

		String name = file.getFileName().toString();
		String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	/** Sends the looped MP3 at its bitrate, in tenths of a second, until the listener leaves. */
	static void stream(HttpExchange exchange, byte[] radio) throws IOException
	{
		InetAddress address = exchange.getRemoteAddress().getAddress();
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);

		listeners.add(address);
		peakListeners = Math.max(peakListeners, listeners.size());

		int chunk = BITRATE_KBPS * 1000 / 8 / 10;

		try (OutputStream out = exchange.getResponseBody())
		{
			for (int offset = 0; ; )
			{
				int count = Math.min(chunk, radio.length - offset);
				out.write(radio, offset, count);
				out.flush();
				offset = (offset + count) % radio.length;
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener went away.
		}
		finally
		{
			listeners.remove(address);
			exchange.close();
		}
	}

	static void status(HttpExchange exchange) throws IOException
	{
		int current = listeners.size();
		long unique = listeners.stream().distinct().count();
		String body = "<html><body>" + current + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
			+ BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";

		send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);

		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
