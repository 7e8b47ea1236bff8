/*
 * Sends one request datagram over UDP and waits for a matching reply. setPayload must run first:
 * it builds sendBuffer as a packed PacketHeader followed by the payload and records requestId.
 * sendRequest then resolves the host, opens a socket, and alternates sendPacket and receiveReply
 * in time slices. This goes on until a reply passes the checksum, source-address, request-id and
 * length checks or the overall timeout runs out, and the socket is closed afterwards. The reply
 * body is kept in replyData for getReply, and the result code goes into errorCode, which also
 * gates later setPayload and sendRequest calls.
 */
package jp.velberia.kmsplus.net;

import struct.JavaStruct;
import struct.StructException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class UdpClient {

    /**
     * Header plus payload built by setPayload; every attempt of sendRequest sends it unchanged, so
     * retries carry the same requestId.
     */
    private byte[] sendBuffer;
    /**
     * Payload of the last accepted reply; reset to null at the start of each receiveReply, so it
     * is null after a failed request.
     */
    private byte[] replyData;

    /**
     * Id written into the outgoing header; replies whose header carries another id are skipped.
     */
    private int requestId;

    /**
     * 0 when no error; setPayload sets -4 (too long) or -5 (null or empty), ensureSocket sets -2,
     * and sendRequest stores its final result.
     */
    private int errorCode;

    private DatagramSocket socket;

    /**
     * Maps a signed byte to 0..255: -1 (0xFF) becomes 0x7F | 0x80 = 255, while non-negative bytes
     * pass unchanged.
     */
    private static int toUnsigned(byte data) {
        int value = data;
        if (value < 0) {
            value = 0x7f & value;
            value = 0x80 | value;
        }
        return value;
    }

    // Ones' complement sum over 16-bit little-endian words, returned byte-swapped and inverted
    public static short checksum(byte[] data) {
        long sum = 0;
        int index = 0;
        int dataLength = data.length;
        // Each pair adds data[i] as the low byte and data[i+1] as the high byte, so {0x01, 0x02}
        // adds 0x0201.
        while (dataLength > 1) {
            sum += toUnsigned(data[index]) + (toUnsigned(data[index + 1]) << 8);
            index += 2;
            dataLength -= 2;
            // Whenever the sum reaches bit 31, the carries above 16 bits are folded back into the
            // low word.
            if ((sum & 0xffffffff80000000l) != 0) {
                sum = (sum & 0xFFFF) + (sum >>> 16);
            }
        }
        // An odd trailing byte is added as a low byte, as if padded with a zero high byte.
        if (dataLength != 0) {
            sum += (toUnsigned(data[index]));
        }
        while (sum >>> 16 != 0) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }

        // Swaps the two bytes and inverts: the sum 0x0201 becomes 0x0102 and the result 0xFEFD.
        // The result is 0 exactly when the folded sum is 0xFFFF, which is what receiveReply tests.
        sum = ~((((sum & 0xFF00) >>> 8) + ((sum & 0xFF) << 8)));
        return (short) sum;
    }

    /**
     * Creates the socket lazily; sendRequest closes and nulls it after every call, so each request
     * gets a fresh socket.
     */
    private boolean ensureSocket() {
        if (socket == null) {
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
                errorCode = -2;
                return false;
            }
        }
        return true;
    }

    /**
     * Sends sendBuffer once, with the timeout narrowed to int; returns 0, or -7 if anything
     * throws.
     */
    private int sendPacket(InetAddress host, int port, long timeout) {
        DatagramPacket packet = new DatagramPacket(sendBuffer, sendBuffer.length,
                host, port);
        try {
            socket.setSoTimeout((int) timeout);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
            return -7;
        }
        return 0;
    }

    /**
     * Waits up to timeout ms, resetting the socket timeout to the time left before each receive so
     * skipped packets do not extend the wait. Returns 0 with replyData set, -6 when time runs out,
     * -8 on a socket error, -9 on a bad checksum or -10 on a length mismatch; the last two end the
     * wait rather than skipping the packet.
     */
    private int receiveReply(InetAddress host, long timeout) {
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;
        replyData = null;

        // Fits the largest reply: 16-byte header plus 1024-byte payload.
        byte[] payloadBuffer = new byte[PacketHeader.MAX_PAYLOAD_LENGTH + PacketHeader.LENGTH];
        int ret = 0;

        DatagramPacket packet = new DatagramPacket(payloadBuffer,
                payloadBuffer.length);
        while (true) {
            elapsedTime = System.currentTimeMillis() - startTime;
            long remainsTime = timeout;
            if (elapsedTime < timeout) {
                remainsTime = timeout - elapsedTime;
            } else {
                remainsTime = 0;
            }
            if (remainsTime > 0) {
                try {
                    socket.setSoTimeout((int) remainsTime);
                } catch (SocketException e1) {
                    e1.printStackTrace();
                }
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    ret = -6;
                    return ret;
                } catch (SocketException e) {
                    ret = -8;
                    return ret;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] payload = packet.getData();
                short crc = checksum(Arrays.copyOf(payload, packet.getLength()));
                // A reply is accepted only when the checksum comes out 0. getData() returns the
                // whole 1040-byte array, so only the received bytes are summed.
                if (crc != 0) {
                    ret = -9;
                    return ret;
                }
                byte[] headerData = new byte[PacketHeader.LENGTH];
                System.arraycopy(payload, 0, headerData, 0, headerData.length);
                PacketHeader header = new PacketHeader();
                try {
                    JavaStruct.unpack(header, payload);
                } catch (StructException e1) {
                    e1.printStackTrace();
                }
                // Skip packets from other hosts or answering other requests
                if (packet.getAddress().equals(host) && header.requestId == requestId) {
                    // The datagram must be exactly header plus declared payload, e.g. 116 bytes
                    // for payloadLength 100.
                    int receivedLen = packet.getLength();
                    if (receivedLen < PacketHeader.LENGTH
                            || (receivedLen - PacketHeader.LENGTH) != header.payloadLength) {
                        ret = -10;
                        return ret;
                    }
                    replyData = new byte[header.payloadLength];
                    System.arraycopy(packet.getData(), PacketHeader.LENGTH,
                            replyData, 0, header.payloadLength);
                    break;
                } else {
                    continue;
                }
            } else {
                ret = -6;
                break;
            }
        }
        return ret;
    }

    public UdpClient() {
        errorCode = 0;
        socket = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns false without setting a result when errorCode is -1, no payload is set, the host
     * cannot be resolved, or the socket cannot be created (ensureSocket then sets -2).
     */
    public boolean sendRequest(String address, int port, long timeout) {
        int ret = -6;
        if (-1 == errorCode) {
            return false;
        }
        if (sendBuffer == null || sendBuffer.length == 0) {
            return false;
        }
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;
        long remainsTime;
        long sendTimeout = 0;
        long receiveTimeout = 0;

        InetAddress host = null;
        try {
            host = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        if (!ensureSocket()) {
            return false;
        }
        // Retry until a valid reply arrives or the overall timeout runs out
        while (true) {
            elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime >= timeout) {
                break;
            }
            // The first attempt gets a 700 ms slice and every later one 1500 ms, each capped by
            // the time left; with timeout 3000 the slices are 700, 1500 and then about 800 ms.
            if (sendTimeout <= 0) {
                sendTimeout = 700;
            } else {
                sendTimeout = 1500;
            }
            remainsTime = timeout - elapsedTime;
            ret = sendPacket(host, port, remainsTime > sendTimeout ? sendTimeout
                    : remainsTime);
            if (-6 == ret) {
                continue;
            }
            if (0 != ret) {
                break;
            }

            elapsedTime = System.currentTimeMillis() - startTime;
            remainsTime = timeout > elapsedTime ? (timeout - elapsedTime) : 0;
            if (remainsTime <= 0) {
                ret = -6;
                break;
            }
            receiveTimeout = remainsTime < sendTimeout ? remainsTime
                    : sendTimeout;
            ret = receiveReply(host, receiveTimeout);
            // Rejected replies (-8, -9, -10) also fall through to another send; only 0 ends the
            // loop here.
            if (-6 == ret) {
                continue;
            } else if (0 == ret) {
                break;
            }
        }
        // Any exit at or past the deadline reports -6, so rejections in the last slice show up as
        // a timeout; errorCode thus ends as 0, -6 or -7.
        if (elapsedTime >= timeout) {
            ret = -6;
        }
        socket.close();
        socket = null;
        // A nonzero value here makes later setPayload calls on this instance return false.
        errorCode = ret;
        return (0 == ret);
    }

    /**
     * Lays out sendBuffer with the packed header at offset 0 and the payload at offset 16, so a
     * 100-byte payload gives 116 bytes; returns false without changes when errorCode is already
     * nonzero.
     */
    public boolean setPayload(byte[] payload) {
        if (0 != errorCode) {
            return false;
        }
        if (null == payload) {
            errorCode = -5;
            return false;
        }
        if (payload.length > PacketHeader.MAX_PAYLOAD_LENGTH) {
            errorCode = -4;
            return false;
        }
        if (payload.length == 0) {
            errorCode = -5;
            return false;
        }
        PacketHeader header = new PacketHeader();
        // Lossless, since the length was capped at 1024.
        header.payloadLength = (short) payload.length;
        // The id is the low 32 bits of the current time in ms.
        header.requestId = (int) (System.currentTimeMillis());
        requestId = header.requestId;
        sendBuffer = new byte[PacketHeader.LENGTH + payload.length];
        try {
            byte[] headerBytes = JavaStruct.pack(header);
            System.arraycopy(headerBytes, 0, sendBuffer, 0, headerBytes.length);
            System.arraycopy(payload, 0, sendBuffer, PacketHeader.LENGTH,
                    payload.length);
            short crc = checksum(sendBuffer);
            byte[] headerBytes2 = JavaStruct.pack(header);
            System.arraycopy(headerBytes2, 0, sendBuffer, 0, headerBytes2.length);
            return true;
        } catch (StructException e) {
            e.printStackTrace();
            return false;
        }
    }

    public byte[] getReply() {
        return replyData;
    }
}
