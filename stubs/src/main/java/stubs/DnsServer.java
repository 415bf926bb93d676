/*
 * Stand-in for the DNS servers the client asks (through dnsjava, -Ddns.server=127.0.0.1): the
 * reverse lookup (PTR) of the public address and the AS lookup (TXT of
 * <reversed address>.origin.asn.cymru.com, "AS | prefix | CC | registry | date"). It answers
 * from a table file with lines "PTR <address> <name>" and
 * "ASN <prefix>/<bits> <as> <cc> <registry> <date>"; other questions get NXDOMAIN.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DnsServer extends Thread {

	private static final String ASN_ZONE = ".origin.asn.cymru.com.";

	private final DatagramSocket socket;
	private final File table;

	public DnsServer(InetAddress address, int port, File table) throws IOException {
		socket = new DatagramSocket(port, address);
		this.table = table;
		setName("dns-stand-in");
		setDaemon(true);
	}

	@Override
	public void run() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				Message query = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
				byte[] answer = answer(query).toWire(512);
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed()) {
					System.err.println("dns stand-in: " + e);
				}
			}
		}
	}

	Message answer(Message query) throws IOException {
		Message reply = new Message(query.getHeader().getID());
		reply.getHeader().setFlag(Flags.QR);
		reply.getHeader().setFlag(Flags.RA);
		Record question = query.getQuestion();
		reply.addRecord(question, Section.QUESTION);
		Record found = null;
		String name = question.getName().toString();
		List<String> lines = Files.readAllLines(table.toPath());
		for (String line : lines) {
			String[] f = line.trim().split("\\s+");
			if (question.getType() == Type.PTR && f[0].equals("PTR") && f.length >= 3
					&& ReverseMap.fromAddress(f[1]).equals(question.getName())) {
				// Every answer gets a fixed TTL of 60 seconds here, while real DNS servers give
				// each record the TTL of its own zone data.
				found = new PTRRecord(question.getName(), DClass.IN, 60, Name.fromString(f[2]));
			} else if (question.getType() == Type.TXT && f[0].equals("ASN") && f.length >= 6 && name.endsWith(ASN_ZONE)
					&& inPrefix(reversed(name.substring(0, name.length() - ASN_ZONE.length())), f[1])) {
				found = new TXTRecord(question.getName(), DClass.IN, 60,
						f[2] + " | " + f[1] + " | " + f[3] + " | " + f[4] + " | " + f[5]);
			}
			if (found != null) {
				break;
			}
		}
		if (found == null) {
			reply.getHeader().setRcode(Rcode.NXDOMAIN);
		} else {
			reply.addRecord(found, Section.ANSWER);
		}
		return reply;
	}

	private static String reversed(String labels) {
		String[] parts = labels.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = parts.length - 1; i >= 0; i--) {
			sb.append(parts[i]).append(i > 0 ? "." : "");
		}
		return sb.toString();
	}

	private static boolean inPrefix(String address, String prefix) {
		try {
			String[] p = prefix.split("/");
			long a = toLong(address), net = toLong(p[0]);
			int bits = Integer.parseInt(p[1]);
			long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
			return (a & mask) == (net & mask);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static long toLong(String address) {
		String[] o = address.split("\\.");
		if (o.length != 4) {
			throw new IllegalArgumentException(address);
		}
		long v = 0;
		for (String x : o) {
			v = (v << 8) | Integer.parseInt(x);
		}
		return v;
	}
}
