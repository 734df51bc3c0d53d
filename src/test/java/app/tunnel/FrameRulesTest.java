/*
 * Checks frame encoding and decoding, the non-IPv4 guard of the checksum helper, and IPv4 text
 * parsing on hand-picked inputs.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import sdwan.host.Packets;

/** The tunnel frame rules and the packet helpers of TunnelProtocol. */
public class FrameRulesTest {
    @Test
    public void framesRoundTripAndBadOnesAreRefused() {
        byte[] frame = TunnelProtocol.encodeFrame(7, new byte[]{1, 2, 3});
        // Length 3 and seq 7 appear as 4-byte big-endian values ahead of the payload.
        assertArrayEquals(new byte[]{0, 0, 0, 3, 0, 0, 0, 7, 1, 2, 3}, frame);
        Frame parsed = TunnelProtocol.decodeFrame(frame.length, frame);
        assertEquals(7, parsed.seq);
        assertArrayEquals(new byte[]{1, 2, 3}, parsed.payload);
        // 7 bytes is below the 8-byte header, and 10 bytes leave only 2 for a declared payload of
        // 3, so both decode to null.
        assertNull(TunnelProtocol.decodeFrame(7, frame));
        assertNull(TunnelProtocol.decodeFrame(10, frame));
        // A zero length with any seq decodes to an empty payload, which is the heartbeat form.
        byte[] heartbeat = {0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78};
        assertEquals(0, TunnelProtocol.decodeFrame(8, heartbeat).payload.length);
    }

    @Test
    public void checksumIsLeftAloneForNonIpv4() {
        byte[] packet = Packets.udp("10.0.0.1:1", "10.0.0.2:2", new byte[4]);
        // 0x65 puts 6 in the version nibble, so the packet is not IPv4 and must stay byte for byte
        // the same.
        packet[0] = 0x65;
        byte[] before = packet.clone();
        TunnelProtocol.recomputeIpv4Checksum(packet);
        assertArrayEquals(before, packet);
    }

    @Test
    public void ipv4TextParsing() {
        assertArrayEquals(new byte[]{10, 0, 0, (byte) 254}, TunnelProtocol.parseIpv4("10.0.0.254"));
        assertNull(TunnelProtocol.parseIpv4("10.0.0.256"));
        assertNull(TunnelProtocol.parseIpv4("10.0.0"));
        assertNull(TunnelProtocol.parseIpv4("a.b.c.d"));
        assertNull(TunnelProtocol.parseIpv4(""));
    }
}
