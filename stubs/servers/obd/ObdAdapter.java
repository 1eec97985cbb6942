/*
 * Stand-in for an OBD-II Wi-Fi adapter (a device; the ELM327 text protocol) plugged into a small
 * simulated car. A TCP server on 127.0.0.1 and a port of its own: it reads commands ended by \r
 * and answers each with its reply, \r and the prompt ">". AT commands answer OK (ATZ and ATI an
 * identification line); mode 01 PIDs 00, 05, 0C and 0D answer "41 <pid> <bytes>"; anything else
 * NO DATA. The app reaches it through the prefs conn_type=wifi, wifi_address=127.0.0.1 and
 * wifi_port=getPort().
 */
package obd;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ObdAdapter implements Closeable {
	private final ServerSocket server;
	private final long start = System.currentTimeMillis();

	public ObdAdapter() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "obd-adapter");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket link = server.accept();
				Thread session = new Thread(() -> serve(link), "obd-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket link) {
		try (Socket s = link; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			StringBuilder command = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\r') {
					out.write((answer(command.toString()) + "\r>").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					command.setLength(0);
				} else if (c != '\n') {
					command.append((char) c);
				}
			}
		} catch (IOException e) {
			// the app closed the link
		}
	}

	String answer(String command) {
		String c = command.replace(" ", "").toUpperCase();
		if (c.equals("ATZ") || c.equals("ATI"))
			return "ELM327 v1.5";
		if (c.startsWith("AT"))
			return "OK";
		if (c.length() == 4 && c.startsWith("01")) {
			String data = pid(c.substring(2));
			if (data != null)
				return "41 " + c.substring(2) + " " + data;
		}
		return "NO DATA";
	}

	/** The car: speed climbs from 0 to 120 km/h over a minute and starts over; the engine follows. */
	private String pid(String pid) {
		double seconds = (System.currentTimeMillis() - start) / 1000.0;
		int speed = (int) (seconds * 2) % 121;
		int rpm = 800 + speed * 25;
		int coolant = Math.min(90, 20 + (int) seconds);
		switch (pid) {
		case "00": // supported: 05, 0C, 0D
			return "08 18 00 00";
		case "05":
			return String.format("%02X", coolant + 40);
		case "0C":
			return String.format("%02X %02X", (rpm * 4) >> 8, (rpm * 4) & 0xFF);
		case "0D":
			return String.format("%02X", speed);
		default:
			return null;
		}
	}
}
