package jp.velberia.kmsplus.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UdpClientTest {

    @Test
    public void theRequestPayloadFollowsTheFullHeader() throws Exception {
        DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("localhost"));
        try {
            byte[] payload = {1, 0x10, 0x20, 0x30};
            UdpClient client = new UdpClient();
            client.setPayload(payload);
            // nobody answers, so the client gives up after its timeout
            assertFalse(client.sendRequest("localhost", server.getLocalPort(), 300));

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            server.setSoTimeout(1000);
            server.receive(packet);
            assertEquals(PacketHeader.LENGTH + payload.length, packet.getLength());
            // the reply reader takes its payload from the same offset
            assertArrayEquals(payload, Arrays.copyOfRange(packet.getData(), PacketHeader.LENGTH, packet.getLength()));
        } finally {
            server.close();
        }
    }
}
