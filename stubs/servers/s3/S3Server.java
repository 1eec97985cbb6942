/*
 * Stand-in for Amazon S3 (a service that cannot be reached here), for AWSManager's uploads through
 * the served AWS SDK, whose endpoint is fixed inside it. An HTTPS server on 127.0.0.1:443 that
 * stores each PUT's bytes as <folder>/<bucket>/<key> and answers 200 with the ETag of their MD5,
 * which the SDK checks; any other request, such as the SDK's HEAD region probe, gets 200. Buckets
 * are read from virtual-host names (carfrenzy.s3.amazonaws.com) or from the path.
 * The test JVM's settings point the SDK here: jdk.net.hosts.file (stubs/servers/s3/hosts) maps the
 * S3 names to 127.0.0.1, and javax.net.ssl.trustStore trusts the key pair that keytool makes during
 * the build (its key store is passed as s3.keystore).
 */
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class S3Server implements Closeable {
	private final HttpsServer server;
	private final File folder;

	public S3Server(File folder) throws Exception {
		this.folder = folder;
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("s3.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath().substring(1);
			int s3 = host.indexOf(".s3");
			String objectPath = (s3 > 0) ? host.substring(0, s3) + "/" + path : path;
			byte[] body = ex.getRequestBody().readAllBytes();

			if (ex.getRequestMethod().equals("PUT")) {
				File object = new File(folder, objectPath);
				object.getParentFile().mkdirs();
				Files.write(object.toPath(), body);
				StringBuilder md5 = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(body))
					md5.append(String.format("%02x", b));
				ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
			}
			ex.sendResponseHeaders(200, -1);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			ex.close();
		}
	}
}
