/* Stand-in for the native SIP/media stack (pjsip/pjsua): SIP-shaped UDP text messages, no SDP, no audio. */
package org.pjsip.pjsua;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends each request and reply once as a single UDP datagram and never resends it, unlike pjsip,
 * which retransmits unanswered requests over UDP on SIP's transaction timers.
 */
public class SipStack {
	public interface Listener {
		void onRegistrationState(int accId, int code, String reason, int expires);
		void onIncomingCall(int callId, String remoteContact, String sas);
		void onCallState(int callId, int state, int code, String reason);
	}

	private static class Acc {
		InetSocketAddress addr;
		String user;
	}

	private static class Call {
		int id, state, cseq;
		boolean incoming;
		String cid, uri, local, remote;
		InetSocketAddress addr;
		Map<String, String> invite;
	}

	private final Listener listener;
	private DatagramSocket socket;
	private ScheduledExecutorService exec; // sends (never on the caller's thread) and the register timeout
	private final AtomicInteger next = new AtomicInteger(1);
	private final Map<Integer, Acc> accounts = new ConcurrentHashMap<Integer, Acc>();
	private final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();
	private final Map<String, Integer> pendingReg = new ConcurrentHashMap<String, Integer>();

	public SipStack(Listener listener) {
		this.listener = listener;
	}

	public synchronized void start(int localPort) throws IOException {
		if (socket != null)
			return;
		final DatagramSocket s = new DatagramSocket(localPort);
		socket = s;
		ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "sip-send");
			t.setDaemon(true);
			return t;
		});
		e.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		exec = e;
		Thread t = new Thread("sip-receive") {
			@Override
			public void run() {
				byte[] b = new byte[8192];
				while (!s.isClosed()) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					try {
						s.receive(p);
						handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), (InetSocketAddress) p.getSocketAddress());
					} catch (IOException e) {
						break;
					} catch (RuntimeException e) {
						// a malformed datagram is dropped
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public boolean isStarted() {
		return socket != null;
	}

	public int getLocalPort() {
		DatagramSocket s = socket;
		return s == null ? 0 : s.getLocalPort();
	}

	public synchronized void stop() {
		if (socket != null) {
			// what is already queued (such as an unregister) is sent before the socket closes
			exec.execute(socket::close);
			exec.shutdown();
			try {
				exec.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		socket = null;
		calls.clear();
		pendingReg.clear();
	}

	public synchronized void register(final int accId, String host, int port, String user, String password, int expires) {
		Acc a = new Acc();
		a.addr = new InetSocketAddress(host, port);
		a.user = user;
		accounts.put(accId, a);
		final String cid = "reg" + accId + "-" + next.getAndIncrement() + "@" + getLocalPort();
		pendingReg.put(cid, accId);
		if (exec != null)
			exec.schedule(() -> {
				if (pendingReg.remove(cid) != null)
					listener.onRegistrationState(accId, 408, "Request Timeout", 0);
			}, 5, TimeUnit.SECONDS);
		String aor = "<sip:" + user + "@" + host + ">";
		// pjsip authenticates by answering a 401 digest challenge and never sends the password
		// itself; here the password goes out in a plain X-Password header, and no challenge is
		// handled.
		send(a.addr, "REGISTER sip:" + host + ":" + port + " SIP/2.0", "From: " + aor, "To: " + aor, "Call-ID: " + cid,
				"CSeq: 1 REGISTER", "Expires: " + expires, "X-Password: " + password);
	}

	public int makeCall(int accId, String number) {
		Acc a = accounts.get(accId);
		if (a == null)
			return -1;
		Call c = new Call();
		c.id = next.getAndIncrement();
		c.cid = "call" + c.id + "-" + System.currentTimeMillis() + "@" + getLocalPort();
		c.addr = a.addr;
		String host = a.addr.getHostString();
		c.uri = "sip:" + number + "@" + host + ":" + a.addr.getPort();
		c.local = "\"" + a.user + "\" <sip:" + a.user + "@" + host + ">";
		c.remote = "<sip:" + number + "@" + host + ">";
		c.state = 1;
		calls.put(c.id, c);
		listener.onCallState(c.id, 1, 0, "Calling");
		request(c, "INVITE");
		return c.id;
	}

	public void answer(int callId, int code) {
		Call c = calls.get(callId);
		if (c == null)
			return;
		String reason = code == 200 ? "OK" : code == 486 ? "Busy Here" : "Decline";
		reply(c.addr, code, reason, c.invite);
		if (code == 200)
			state(c, 5, 200, "OK");
		else
			end(c, code, reason);
	}

	public void hangup(int callId, int code) {
		Call c = calls.get(callId);
		if (c == null)
			return;
		if (c.incoming && c.state != 5) {
			reply(c.addr, 603, "Decline", c.invite);
			end(c, 603, "Decline");
		} else {
			request(c, "BYE");
			end(c, 200, "Normal call clearing");
		}
	}

	public void hold(int callId) {
		Call c = calls.get(callId);
		if (c != null)
			request(c, "INVITE", "X-Hold: sendonly");
	}

	public void sendDtmf(int callId, char digit) {
		Call c = calls.get(callId);
		if (c != null)
			request(c, "INFO", "X-DTMF: " + digit);
	}

	public void sasVerified(int callId, boolean verified) {
		Call c = calls.get(callId);
		if (c != null)
			request(c, "INFO", "X-SAS-Verified: " + (verified ? "yes" : "no"));
	}

	private void handle(String msg, InetSocketAddress from) {
		String[] lines = msg.split("\r\n");
		Map<String, String> h = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int k = lines[i].indexOf(':');
			if (k > 0)
				h.put(lines[i].substring(0, k).trim().toLowerCase(Locale.ROOT), lines[i].substring(k + 1).trim());
		}
		String[] first = lines[0].split(" ", 3);
		String cid = h.get("call-id");
		Call c = null;
		for (Call x : calls.values())
			if (x.cid.equals(cid))
				c = x;
		if (first[0].equals("SIP/2.0")) {
			int code = Integer.parseInt(first[1]);
			String reason = first.length > 2 ? first[2] : "";
			if (h.get("cseq").endsWith("REGISTER")) {
				Integer acc = pendingReg.remove(cid);
				if (acc != null)
					listener.onRegistrationState(acc, code, reason, code == 200 ? Integer.parseInt(h.get("expires")) : 0);
			} else if (c != null && h.get("cseq").endsWith("INVITE") && !c.incoming) {
				if (code > 100 && code < 200 && c.state != 5)
					state(c, 3, code, reason);
				else if (code >= 200 && code < 300) {
					request(c, "ACK");
					if (c.state != 5)
						state(c, 5, code, reason);
				} else if (code >= 300)
					end(c, code, reason);
			}
			return;
		}
		if (first[0].equals("ACK"))
			return;
		if (first[0].equals("INVITE") && c == null) {
			c = new Call();
			c.id = next.getAndIncrement();
			c.incoming = true;
			c.cid = cid;
			c.addr = from;
			c.invite = h;
			c.local = h.get("to");
			c.remote = h.get("from");
			String user = c.remote.replaceAll(".*sip:([^@>]*).*", "$1");
			String hostPort = from.getAddress().getHostAddress() + ":" + from.getPort();
			c.uri = "sip:" + user + "@" + hostPort;
			c.state = 2;
			calls.put(c.id, c);
			reply(from, 180, "Ringing", h);
			listener.onIncomingCall(c.id, "\"" + user + "\" <sip:" + user + "@" + hostPort + ">", h.get("x-sas"));
			return;
		}
		reply(from, 200, "OK", h);
		if (first[0].equals("BYE") && c != null)
			end(c, 200, "Normal call clearing");
	}

	private void state(Call c, int state, int code, String reason) {
		c.state = state;
		listener.onCallState(c.id, state, code, reason);
	}

	private void end(Call c, int code, String reason) {
		if (calls.remove(c.id) != null)
			state(c, 6, code, reason);
	}

	private void request(Call c, String method, String... extra) {
		List<String> l = new ArrayList<String>(Arrays.asList(method + " " + c.uri + " SIP/2.0", "From: " + c.local,
				"To: " + c.remote, "Call-ID: " + c.cid, "CSeq: " + (method.equals("ACK") ? c.cseq : ++c.cseq) + " " + method));
		l.addAll(Arrays.asList(extra));
		send(c.addr, l.toArray(new String[0]));
	}

	private void reply(InetSocketAddress to, int code, String reason, Map<String, String> h) {
		send(to, "SIP/2.0 " + code + " " + reason, "From: " + h.get("from"), "To: " + h.get("to"),
				"Call-ID: " + h.get("call-id"), "CSeq: " + h.get("cseq"));
	}

	private synchronized void send(InetSocketAddress to, String... lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines)
			sb.append(l).append("\r\n");
		byte[] b = sb.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
		DatagramSocket s = socket;
		if (s != null)
			exec.execute(() -> {
				try {
					s.send(new DatagramPacket(b, b.length, to));
				} catch (IOException e) {
					// lost like any UDP datagram
				}
			});
	}
}
