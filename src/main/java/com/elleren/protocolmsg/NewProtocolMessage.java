package com.elleren.protocolmsg;

import com.elleren.burst.SerialConnection;
import com.elleren.protocol.CRC32Exception;

import java.util.zip.CRC32;

/** New protocol communication message */
public class NewProtocolMessage extends ProtocolMessage
   {
   /** The status byte code */
   private byte statusByte;

   /**
    * Used by readMessage, which creates the message by reflection before reading it.
    */
   NewProtocolMessage()
      {}


   @Override
   public void accept(MessageVisitor visitor)
      {
      ((ResponseHandler) visitor).visitNewProtocol(this);
      }


   @Override
   protected void readFrom(SerialConnection conn, MessageRequest request)
         throws InvalidProtocolMessageException
      {
      int size;
      byte[] buffer = conn.read(2, request.getTimeout());
      if (!(buffer != null && buffer.length == 2))
         {
         throw new InvalidProtocolMessageException(
               "Didn't read a new protocol header from stream");
         }

      // Two-byte big-endian payload length
      size = ((buffer[0] & 0xFF) << 8);
      size += (buffer[1] & 0xFF);

      // Read the entire length the message header said we have, plus the CRC
      buffer = conn.read(size + 4, request.getTimeout());

      // Only a null or empty read is rejected here.
      if (!(buffer != null && buffer.length != 0))
         {
         throw new InvalidProtocolMessageException(
               "Got new protocol header from stream, but no remainder of the message");
         }

      try
         {
         // Test the CRC check sum of the message
         byte payload[] = checkAndUnwrap(buffer);

         // The first byte after the length header is the status byte.
         statusByte = buffer[0];

         setPayload(payload);
         }
      catch (CRC32Exception ex)
         {
         throw new InvalidProtocolMessageException(ex);
         }
      }

   public int getStatus()
      {
      // Masked to 0 to 255, so error codes sent as negative signed bytes compare as 128 and up.
      return statusByte & 0xFF;
      }

   /**
    * Checks the CRC32 of a received frame body (status byte, data, then 4-byte big-endian CRC32 of
    * the status byte and data) and returns the data without the status byte and the CRC.
    */
   static byte[] checkAndUnwrap(byte[] body) throws CRC32Exception
      {
      if (body.length < 5)
         {
         throw new CRC32Exception("New protocol message too short for status and CRC: " + body.length);
         }
      int end = body.length - 4;
      CRC32 checksum = new CRC32();
      checksum.update(body, 0, end);
      long received = ((body[end] & 0xFFL) << 24) | ((body[end + 1] & 0xFFL) << 16)
            | ((body[end + 2] & 0xFFL) << 8) | (body[end + 3] & 0xFFL);
      if (received != checksum.getValue())
         {
         throw new CRC32Exception("CRC32 mismatch: received " + Long.toHexString(received)
               + ", computed " + Long.toHexString(checksum.getValue()));
         }
      byte data[] = new byte[end - 1];
      System.arraycopy(body, 1, data, 0, data.length);
      return data;
      }

   /** Construct a new protocol message */
   NewProtocolMessage(byte[] payload)
      { super(frame(payload)); }

   /** Frame a payload with the necessary new protocol transport layer */
   private static byte[] frame(byte[] payload)
      {
      // Layout is 2-byte big-endian length, payload, then 4-byte big-endian CRC32; a 3-byte
      // payload gives a 9-byte frame.
      byte frame[] = new byte[payload.length + 2 + 4];
      System.arraycopy(payload, 0, frame, 2, payload.length);

      // Only the low 16 bits of the length fit in the header.
      frame[0] = (byte) (payload.length >> 8);
      frame[1] = (byte) (payload.length >> 0);

      CRC32 checksum = new CRC32();
      // The CRC covers the payload only, not the length header.
      checksum.update(payload);

      long crcValue = checksum.getValue();
      frame[payload.length + 2] = (byte) (crcValue >> 24);
      frame[payload.length + 2 + 1] = (byte) (crcValue >> 16);
      frame[payload.length + 2 + 2] = (byte) (crcValue >> 8);
      frame[payload.length + 2 + 3] = (byte) (crcValue >> 0);

      return frame;
      }


   @Override
   public int[] getTimeouts()
      {
      // No per-message timeouts for the new protocol.
      return null;
      }
   }
