/*
 * Stand-in for the maker's web site, which cannot be reached here. A small HTTP server on loopback that the program
 * reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the URL constants in the code stay.
 * It keeps the public servers that addserver.pl posts and removeserver.pl drops and lists them in servers.html,
 * refuses every registration, and keeps the feedback it receives (appended to a file as well).
 *
 * Usage: java -cp target/classes site.SiteStandIn [port] [feedback file]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class SiteStandIn
{
	/** The public servers, "address port" to name. */
	public final Map<String, String> servers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** The feedback texts received. */
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	private final File feedbackFile;
	private final HttpServer http;

	public SiteStandIn(int port, File feedbackFile) throws IOException
	{
		this.feedbackFile = feedbackFile;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = parseForm(ex);
		String reply;
		int status = 200;
		if (page.equals("addserver.pl") || page.equals("removeserver.pl")) {
			String key = form.get("address") + " " + form.get("port");
			if (form.get("address") == null || form.get("port") == null) { status = 400; reply = "missing address or port"; }
			else if (page.startsWith("add")) { servers.put(key, form.getOrDefault("name", "")); reply = "added"; }
			else { servers.remove(key); reply = "removed"; }
		} else if (page.equals("servers.html")) {
			StringBuilder sb = new StringBuilder("<html><body><pre>\n");
			synchronized (servers) {
				for (Map.Entry<String, String> e : servers.entrySet()) sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
			}
			reply = sb.append("</pre></body></html>").toString();
		} else if (page.startsWith("register")) {
			reply = "The registration code was not accepted.";
		} else if (page.equals("feedback.pl") && form.get("text") != null) {
			String text = form.get("text");
			feedback.add(text);
			if (feedbackFile != null) {
				try (Writer w = new OutputStreamWriter(new FileOutputStream(feedbackFile, true), StandardCharsets.UTF_8)) {
					w.write("--- " + new Date() + " version " + form.get("version") + "\n" + text + "\n");
				}
			}
			reply = "Thank you for your feedback.";
		} else { status = 404; reply = "not found: " + path; }
		byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", page.endsWith(".html") && status == 200 && !page.startsWith("register") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	/** The query and the url-encoded body, name to value. */
	private static Map<String, String> parseForm(HttpExchange ex) throws IOException
	{
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SiteStandIn site = new SiteStandIn(port, new File(args.length > 1 ? args[1] : "feedback.txt"));
		System.out.println("Site stand-in on 127.0.0.1:" + site.getPort());
	}
}
