package com.elleren.protocolmsg;

import com.elleren.burst.SerialConnection;

/** A message on the wire */
public abstract class ProtocolMessage
   {
   /** The payload of the message */
   private byte[] payload;

   /** No public constructor */
   ProtocolMessage()
      {
      }

   /** Construct a new protocol message with a payload */
   ProtocolMessage(byte[] msgPayload)
      {
      payload = msgPayload;
      }

   /**
    * Read a protocol message off the serial stream
    * 
    * @param request
    *           The request that determines the message type
    * @param conn
    *           The serial stream to read from
    * @return The message read from the stream
    */
   public static ProtocolMessage readMessage(MessageRequest request,
         SerialConnection conn) throws InvalidProtocolMessageException
      {
      // The class comes from the request type; readFrom then fills its payload from the stream.
      Class<? extends ProtocolMessage> cls = request.getMessageClass();
      try
         {
         ProtocolMessage msg = cls.newInstance();
         msg.readFrom(conn,request);
         return msg;
         }
      catch (InstantiationException ex)
         {
         // Reflection failures surface as the same exception as a malformed message.
         throw new InvalidProtocolMessageException(ex);
         }
      catch (IllegalAccessException ex)
         {
         throw new InvalidProtocolMessageException(ex);
         }
      }


   /** Accept a message visitor */
   public abstract void accept(MessageVisitor visitor);

   /** @return the payload from the protocol message */
   public byte[] getPayload()
      { return payload; }

   /** @return the length of the payload */
   public int getLength()
      { return payload.length; }

   /**
    * Stream this protocol message to a serial stream
    * 
    * @param conn
    *           The serial stream to send the message to
    */
   public void send(SerialConnection conn, boolean flush, int flushSize)
      {
      // For a constructed new-protocol message the payload is already framed, so header and CRC
      // are sent too; getTimeouts may be null.
      conn.write(payload, flush, flushSize, getTimeouts());
      }

   /**
    * Modifies the internal payload state
    */
   protected void setPayload(byte data[])
      { payload = data; }

   /**
    * Reads a protocol message from a serial connection
    */
   protected abstract void readFrom(SerialConnection conn,
         MessageRequest request) throws InvalidProtocolMessageException;
   
   
   /**
    * Timeouts passed to the serial write; null when the subclass has none.
    */
   public abstract int[]  getTimeouts();
   }
