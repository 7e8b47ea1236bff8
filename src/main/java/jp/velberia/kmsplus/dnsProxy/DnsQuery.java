package jp.velberia.kmsplus.dnsProxy;

import java.nio.ByteBuffer;

/**
 * A DNS query read from the VPN interface: an IPv4 UDP packet to port 53. Keeps what the answer
 * packet needs: both addresses and ports, and the DNS message itself.
 */
public class DnsQuery {
	private static final int IP_HEADER_SIZE = 20;
	private static final int UDP_HEADER_SIZE = 8;

	private final byte[] sourceAddress = new byte[4];
	private final byte[] destinationAddress = new byte[4];
	private int sourcePort;
	private int destinationPort;
	private byte[] message;

	/**
	 * @param packet one IP packet, from position 0 to its limit
	 * @return the query, or null for any other packet
	 */
	public static DnsQuery parse(ByteBuffer packet) {
		if (packet.limit() < IP_HEADER_SIZE + UDP_HEADER_SIZE || (packet.get(0) >> 4 & 0x0f) != 4
				|| packet.get(9) != 17) {
			return null;
		}
		int headerLength = (packet.get(0) & 0x0f) * 4;
		int totalLength = Math.min(packet.getShort(2) & 0xffff, packet.limit());
		if (headerLength + UDP_HEADER_SIZE > totalLength || (packet.getShort(headerLength + 2) & 0xffff) != 53) {
			return null;
		}
		DnsQuery query = new DnsQuery();
		for (int i = 0; i < 4; i++) {
			query.sourceAddress[i] = packet.get(12 + i);
			query.destinationAddress[i] = packet.get(16 + i);
		}
		query.sourcePort = packet.getShort(headerLength) & 0xffff;
		query.destinationPort = 53;
		int messageLength = Math.min(packet.getShort(headerLength + 4) & 0xffff, totalLength - headerLength) - UDP_HEADER_SIZE;
		if (messageLength <= 0) {
			return null;
		}
		query.message = new byte[messageLength];
		for (int i = 0; i < messageLength; i++) {
			query.message[i] = packet.get(headerLength + UDP_HEADER_SIZE + i);
		}
		return query;
	}

	public byte[] getMessage() {
		return message;
	}

	/**
	 * The IP packet that carries answer back to the asking app: addresses and ports swapped.
	 */
	public ByteBuffer toAnswerPacket(ByteBuffer answer) {
		int udpLength = UDP_HEADER_SIZE + answer.remaining();
		ByteBuffer packet = ByteBuffer.allocate(IP_HEADER_SIZE + udpLength);
		packet.put((byte) 0x45).put((byte) 0).putShort((short) (IP_HEADER_SIZE + udpLength))
				.putShort((short) 0).putShort((short) 0x4000).put((byte) 64).put((byte) 17)
				.putShort((short) 0).put(destinationAddress).put(sourceAddress);
		int sum = 0;
		for (int i = 0; i < IP_HEADER_SIZE; i += 2) {
			sum += packet.getShort(i) & 0xffff;
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		packet.putShort(10, (short) ~sum);
		// A zero UDP checksum means none, which IPv4 allows.
		packet.putShort((short) destinationPort).putShort((short) sourcePort)
				.putShort((short) udpLength).putShort((short) 0);
		packet.put(answer.duplicate());
		packet.flip();
		return packet;
	}
}
