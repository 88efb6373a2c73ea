/*
 * Checks the framing rules of ProtocolMessage, MessageFactory and ResponseHandler against canned
 * byte streams. In the new framing, a two-byte big-endian length counts the status byte plus the
 * data, and a big-endian CRC32 of those bytes follows. The old framing is a bare reply of fixed
 * length. Replies are fed through an in-memory SerialConnection, and check() parses a stream and
 * then asks ResponseHandler to judge it against the request.
 */
package com.elleren.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import com.elleren.burst.SerialConnection;
import com.elleren.error.NewProtocolError;
import com.elleren.error.TuneConfigurationError;
import com.elleren.io.ConnectionType;
import com.elleren.io.IntentRequest;
import com.elleren.protocol.CRC32Exception;
import com.elleren.protocolmsg.InvalidProtocolMessageException;
import com.elleren.protocolmsg.MessageFactory;
import com.elleren.protocolmsg.MessageRequest;
import com.elleren.protocolmsg.ProtocolMessage;
import com.elleren.protocolmsg.ResponseHandler;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wire rules the ECU jobs rest on: framing, CRC32, status codes, fixed-length replies. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

  /** A link whose far end has already sent {@code incoming}; a read takes what is there. */
  private static SerialConnection link(byte[] incoming) {
    // Writes are dropped. Reads and purge advance a shared position through incoming, so each byte
    // is given out once.
    return new SerialConnection() {
      int pos;
      @Override protected void openConnection() {}
      @Override protected void closeConnection() {}
      // Purge discards the rest and returns how many bytes were left.
      @Override public int purge() { int n = incoming.length - pos; pos = incoming.length; return n; }
      @Override public String getDriverName() { return "test"; }
      @Override public ConnectionType getType() { return ConnectionType.NETWORK; }
      @Override public IntentRequest checkRequirements(Activity context) { return null; }
      @Override protected boolean isConfigured() { return true; }
      @Override protected void writeBytes(byte[] b, boolean atomic, int iwd, int[] ibd) {}
      @Override protected byte[] readBytes(int n, long timeoutMs) {
        // A negative count takes everything left. Otherwise the read is clamped to the end, so a
        // short stream yields fewer bytes than asked.
        int end = n < 0 ? incoming.length : Math.min(incoming.length, pos + n);
        byte[] out = Arrays.copyOfRange(incoming, pos, end);
        pos = end;
        return out;
      }
    };
  }

  private static byte[] crc(byte[] b) {
    CRC32 c = new CRC32();
    c.update(b);
    long v = c.getValue();
    // Gives the CRC32 value high byte first.
    return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
  }

  /** u16 length | status | data | CRC32(status + data). */
  private static byte[] reply(int status, byte... data) {
    // For example, reply(0x02, 7, 8, 9) gives 0, 4, 2, 7, 8, 9 followed by four CRC bytes.
    byte[] body = new byte[data.length + 1];
    body[0] = (byte) status;
    System.arraycopy(data, 0, body, 1, data.length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(body.length >> 8);
    out.write(body.length);
    out.writeBytes(body);
    out.writeBytes(crc(body));
    return out.toByteArray();
  }

  private static boolean check(byte[] incoming, MessageRequest request) throws Exception {
    // Parsing and judging are separate steps, so a frame can parse and still be rejected by
    // sendAndWait.
    ProtocolMessage message = ProtocolMessage.readMessage(request, link(incoming));
    return new ResponseHandler().sendAndWait(message, request);
  }

  @Test
  public void newRequestsAreFramedWithLengthAndCrc32OfThePayload() {
    byte[] payload = {'r', 0, 1, 0, 0, 0, 32};
    // A 7-byte payload gives a 13-byte frame: length bytes 0 and 7, the payload, then its CRC.
    byte[] frame = MessageFactory.create(payload, MessageRequest.forNew(32, 0)).getPayload();
    assertEquals(2 + payload.length + 4, frame.length);
    assertEquals(0, frame[0]);
    assertEquals(payload.length, frame[1]);
    assertArrayEquals(payload, Arrays.copyOfRange(frame, 2, 2 + payload.length));
    assertArrayEquals(crc(payload), Arrays.copyOfRange(frame, 2 + payload.length, frame.length));
  }

  @Test
  public void newRepliesGiveTheirDataAndAreCheckedByCrc32() throws Exception {
    MessageRequest request = MessageRequest.forNew(3, 0);
    ProtocolMessage message = ProtocolMessage.readMessage(request, link(reply(0x02, (byte) 7, (byte) 8, (byte) 9)));
    assertArrayEquals(new byte[] {7, 8, 9}, message.getPayload());
    assertTrue(new ResponseHandler().sendAndWait(message, request));
    // Two data bytes against a request expecting three yields false rather than an exception.
    assertFalse("data length must match", check(reply(0x02, (byte) 7, (byte) 8), request));

    byte[] corrupt = reply(0x02, (byte) 7, (byte) 8, (byte) 9);
    // Index 4 is the second data byte, so the 8 becomes 9 while the stored CRC stays the same.
    corrupt[4] ^= 1;
    try {
      ProtocolMessage.readMessage(request, link(corrupt));
      fail("a CRC32 mismatch must be refused");
    } catch (InvalidProtocolMessageException e) {
      assertTrue(e.getCause() instanceof CRC32Exception);
    }
  }

  @Test
  public void errorStatusesBecomeNewProtocolErrors() throws Exception {
    MessageRequest request = MessageRequest.forNew(0, 0);
    // Each status from 0x80 through 0x8B must throw NewProtocolError.
    for (int status = 0x80; status <= 0x8B; status++) {
      try {
        check(reply(status), request);
        fail("status " + status);
      } catch (NewProtocolError e) {
        assertTrue(e.getMessage().startsWith("Controller reported"));
      }
    }
    // 0x8C, just past that range, returns false instead.
    assertFalse("an unlisted error code fails without an error", check(reply(0x8C), request));
    try {
      // Status 3 turns its data into the message of a TuneConfigurationError.
      check(reply(3, "bad".getBytes()), MessageRequest.forNew(3, 0));
      fail("status 3");
    } catch (TuneConfigurationError e) {
      assertEquals("bad", e.getMessage());
    }
  }

  @Test
  public void oldRepliesAreReadAtTheirFixedLength() throws Exception {
    byte[] incoming = {1, 2, 3, 4, 5, 6};
    // Old replies have no length or CRC: four of the six bytes are taken and the rest left unread.
    ProtocolMessage message = ProtocolMessage.readMessage(MessageRequest.forOld(4), link(incoming));
    assertArrayEquals(new byte[] {1, 2, 3, 4}, message.getPayload());
    assertTrue(check(incoming, MessageRequest.forOld(4)));
    assertFalse("a short reply fails", check(new byte[] {1, 2, 3}, MessageRequest.forOld(4)));
    // With only a timeout, the reply is accepted whatever its length.
    assertTrue("no fixed length: whatever came", check(incoming, MessageRequest.forOldWithTimeout(500)));
  }
}
