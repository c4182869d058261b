package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, none of which can be reached from here: one HTTPS
 * server on 127.0.0.1:443, to which stubs/hosts points their names. By the Host header it answers
 * as the lessons' video host (the placeholder files in stubs/videos), as the contact service
 * (Contacts) and as Amazon SNS (Sns). Its certificate is the key store that -Dstandin.keystore
 * names, which the JVM also trusts.
 */
public class StandInHost implements HttpHandler {
	static StandInHost sRunning;

	public final Sns sns = new Sns();
	public final Contacts contacts = new Contacts();
	final File mVideos = new File("stubs/videos");

	public static synchronized StandInHost start() throws Exception {
		if (sRunning == null) {
			char[] password = "standin".toCharArray();
			KeyStore keys = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);

			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			StandInHost host = new StandInHost();
			server.createContext("/", host);
			server.start();
			sRunning = host;
		}
		return sRunning;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = form(exchange.getRequestBody().readAllBytes());
		byte[] body = null;
		int status = 404;
		if (host.equals("sns.us-east-1.amazonaws.com")) {
			String[] reply = sns.handle(form);
			status = Integer.parseInt(reply[0]);
			body = reply[1].getBytes("UTF-8");
		} else if (host.equals("api.moon-ray.com") && path.equals("/cdata.php")) {
			status = 200;
			body = contacts.handle(form).getBytes("UTF-8");
		} else if (host.equals("video.example.com")) {
			File video = new File(mVideos, new File(path).getName());
			if (video.isFile()) {
				status = 200;
				body = Files.readAllBytes(video.toPath());
			}
		}
		if (body == null)
			body = "Not Found".getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// An application/x-www-form-urlencoded body.
	static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
