/*
 * Wraps outgoing command bytes in the message type the request names: new-protocol messages get a
 * length header and CRC32, and old ones stay raw.
 */
package com.elleren.protocolmsg;

public class MessageFactory
   {

   public static ProtocolMessage create(byte[] msg, MessageRequest request)
      {
      switch (request.getType())
         {
         case MEGASQUIRT_OLD:
            return new OldProtocolMessage(msg);

         case MEGASQUIRT_NEW:
            return new NewProtocolMessage(msg);
         }
      return null;
      }
   }
