package jp.velberia.kmsplus.net;

import h.f_2;
import h.i;

@f_2
public class PacketHeader {

    /**
     * Bytes before the payload in every packet.
     */
    public static final int LENGTH = 16;
    public static final int MAX_PAYLOAD_LENGTH = 1024;

    @i(order = 2)
    public short payloadLength;
    @i(order = 3)
    public int requestId;

}
