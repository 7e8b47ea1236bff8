/*
 * Header layout that JavaStruct packs and unpacks, holding payload length and request id, plus
 * header size and payload limit.
 */
package jp.velberia.kmsplus.net;

import struct.StructClass;
import struct.StructField;

@StructClass
public class PacketHeader {

    public static final int LENGTH = 16;
    public static final int MAX_PAYLOAD_LENGTH = 1024;

    @StructField(order = 2)
    public short payloadLength;
    @StructField(order = 3)
    public int requestId;

}
