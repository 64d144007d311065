/*
 * Stand-in for the operator's servers: the provisioning server (SOAP over HTTP) and the SIP registrar
 * and remote party (SIP-shaped UDP text, no SDP, no audio), from one accounts file.
 * Run: java stubs/operator/operator/OperatorServer.java stubs/operator/accounts.txt [httpPort sipPort]
 * then type "call USER FROM [SAS]" or "bye USER".
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperatorServer {
	private static final String[] SHOWN = {"From", "CSeq", "Expires", "X-SAS", "X-DTMF", "X-Hold", "X-SAS-Verified"};

	private static class Call {
		String cid, local, remote;
		InetSocketAddress addr;
	}

	private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // user -> password, active, balance
	private final Map<String, InetSocketAddress> contacts = new ConcurrentHashMap<String, InetSocketAddress>();
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>(); // app user -> call
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>(); // provisioning value -> text
	private final InetAddress host = InetAddress.getLoopbackAddress();
	private HttpServer http;
	private DatagramSocket sip;
	private int next = 1;

	public OperatorServer(Path accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile)) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 4 && !f[0].startsWith("#"))
				accounts.put(f[0], new String[] {f[1], f[2], f[3]});
		}
	}

	public void start(int httpPort, int sipPort) throws IOException {
		sip = new DatagramSocket(new InetSocketAddress(host, sipPort));
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/", ex -> provision(ex));
		http.start();
		Thread t = new Thread(() -> {
			byte[] b = new byte[8192];
			while (!sip.isClosed()) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					sip.receive(p);
					handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), (InetSocketAddress) p.getSocketAddress());
				} catch (IOException e) {
					break;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, "operator-sip");
		t.setDaemon(true);
		t.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int sipPort() {
		return sip.getLocalPort();
	}

	public String url() {
		return "http://" + host.getHostAddress() + ":" + httpPort() + "/";
	}

	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public void stop() {
		http.stop(0);
		sip.close();
	}

	/** From now on, answers the named provisioning value (such as rereg) with this text. */
	public void answer(String name, String value) {
		answers.put(name, value);
	}

	public void command(String line) {
		String[] a = line.trim().split("\\s+");
		InetSocketAddress to = a.length > 1 ? contacts.get(a[1]) : null;
		if (a[0].equals("call") && a.length >= 3 && to != null) {
			Call c = new Call();
			c.cid = "op" + (next++) + "-" + System.currentTimeMillis() + "@operator";
			c.local = "\"" + a[2] + "\" <sip:" + a[2] + "@" + host.getHostAddress() + ">";
			c.remote = "<sip:" + a[1] + "@" + host.getHostAddress() + ">";
			c.addr = to;
			calls.put(a[1], c);
			send(to, "INVITE sip:" + a[1] + "@" + to.getAddress().getHostAddress() + ":" + to.getPort() + " SIP/2.0",
					"From: " + c.local, "To: " + c.remote, "Call-ID: " + c.cid, "CSeq: 1 INVITE",
					a.length > 3 ? "X-SAS: " + a[3] : null);
		} else if (a[0].equals("bye") && a.length > 1 && calls.containsKey(a[1])) {
			Call c = calls.remove(a[1]);
			send(c.addr, "BYE sip:" + a[1] + "@" + c.addr.getAddress().getHostAddress() + ":" + c.addr.getPort() + " SIP/2.0",
					"From: " + c.local, "To: " + c.remote, "Call-ID: " + c.cid, "CSeq: 2 BYE");
		} else
			System.out.println("? " + line + " (call USER FROM [SAS] | bye USER; the user must be registered / in a call)");
	}

	private void provision(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String user = value(body, "username");
		String[] a = accounts.get(user);
		int status = a == null ? 1 : a[1].equals("active") ? 5 : 2;
		String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		StringBuilder sent = new StringBuilder();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
		while (m.find())
			if (!m.group(1).equals("password"))
				sent.append(" " + m.group(1) + "=" + m.group(2));
		log("POST " + ex.getRequestURI() + " | SOAPAction: " + action + " |" + sent + " | status: " + status);
		StringBuilder r = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + action + "Response>");
		if (status == 5) {
			String[] v = {"registrarIp", ex.getLocalAddress().getAddress().getHostAddress() + ":" + sipPort(), "sprt", "0",
					"rtrp", "4000", "rereg", "1800", "keep", "15", "vpn", "off", "ip", "", "size", "20", "prefix", "",
					"en_pref", "0", "oldkey", "", "newkey", "", "balance", a[2]};
			for (int i = 0; i < v.length; i += 2)
				r.append("<" + v[i] + ">" + answers.getOrDefault(v[i], v[i + 1]) + "</" + v[i] + ">");
		}
		r.append("<status>" + status + "</status></" + action + "Response></soap:Body></soap:Envelope>");
		byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private void handle(String msg, InetSocketAddress from) {
		String[] lines = msg.split("\r\n");
		Map<String, String> h = new HashMap<String, String>();
		StringBuilder shown = new StringBuilder(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			int k = lines[i].indexOf(':');
			if (k > 0)
				h.put(lines[i].substring(0, k).trim().toLowerCase(Locale.ROOT), lines[i].substring(k + 1).trim());
		}
		for (String s : SHOWN)
			if (h.containsKey(s.toLowerCase(Locale.ROOT)))
				shown.append(" | " + s + ": " + h.get(s.toLowerCase(Locale.ROOT)));
		log(shown.toString());
		String method = lines[0].split(" ")[0], cid = h.get("call-id");
		String user = h.get("from").replaceAll(".*sip:([^@>]*).*", "$1");
		Call c = null;
		for (Call x : calls.values())
			if (x.cid.equals(cid))
				c = x;
		if (method.equals("SIP/2.0")) {
			if (c != null && lines[0].startsWith("SIP/2.0 2") && h.get("cseq").endsWith("INVITE"))
				send(c.addr, "ACK " + h.get("to").replaceAll(".*<(.*)>.*", "$1") + " SIP/2.0", "From: " + c.local,
						"To: " + c.remote, "Call-ID: " + cid, "CSeq: 1 ACK");
			else if (c != null && lines[0].matches("SIP/2.0 [3-6].*"))
				calls.values().remove(c);
		} else if (method.equals("REGISTER")) {
			String[] a = accounts.get(user);
			String exp = h.containsKey("expires") ? h.get("expires") : "3600";
			if (a == null)
				reply(from, "404 Not Found", h);
			else if (!a[0].equals(h.get("x-password")))
				reply(from, "403 Forbidden", h);
			else {
				if (exp.equals("0"))
					contacts.remove(user);
				else
					contacts.put(user, from);
				reply(from, "200 OK", h, "Expires: " + exp);
			}
		} else if (method.equals("INVITE") && c == null) {
			String number = lines[0].replaceAll(".*sip:([^@ ]*).*", "$1");
			if (!accounts.containsKey(number)) {
				reply(from, "404 Not Found", h);
				return;
			}
			c = new Call();
			c.cid = cid;
			c.local = h.get("to");
			c.remote = h.get("from");
			c.addr = from;
			calls.put(user, c);
			reply(from, "180 Ringing", h);
			reply(from, "200 OK", h);
		} else if (!method.equals("ACK")) {
			reply(from, "200 OK", h);
			if (method.equals("BYE") && c != null)
				calls.values().remove(c);
		}
	}

	private void log(String line) {
		received.add(line);
		System.out.println(line);
	}

	private void reply(InetSocketAddress to, String status, Map<String, String> h, String... extra) {
		List<String> l = new ArrayList<String>(Arrays.asList("SIP/2.0 " + status, "From: " + h.get("from"),
				"To: " + h.get("to"), "Call-ID: " + h.get("call-id"), "CSeq: " + h.get("cseq")));
		l.addAll(Arrays.asList(extra));
		send(to, l.toArray(new String[0]));
	}

	private void send(InetSocketAddress to, String... lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines)
			if (l != null)
				sb.append(l).append("\r\n");
		byte[] b = sb.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
		try {
			sip.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			System.out.println("send failed: " + e);
		}
	}

	private static String value(String xml, String name) {
		Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>(.*?)</", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(3).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&") : "";
	}

	public static void main(String[] args) throws Exception {
		OperatorServer s = new OperatorServer(Paths.get(args[0]));
		s.start(args.length > 2 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 5060);
		System.out.println("Operator stand-in: provisioning " + s.url() + " , SIP registrar udp "
				+ s.host.getHostAddress() + ":" + s.sipPort() + " ; commands: call USER FROM [SAS] | bye USER");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (line.trim().length() > 0)
				s.command(line);
		Thread.currentThread().join();
	}
}
