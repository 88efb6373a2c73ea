/*
 * Describes the reply a caller expects: which protocol's message class to read, how many payload
 * bytes, and a read timeout. Instances come only from the three static factories.
 * ProtocolMessage.readMessage creates the type's message class by reflection and passes the
 * request to its readFrom.
 */
package com.elleren.protocolmsg;

public class MessageRequest
   {
   /** The type of request to process */
   public static enum RequestType
      {
      /** Ye olde Megasquirt communication protocol */
      MEGASQUIRT_OLD(OldProtocolMessage.class),
      /** The new Megasquirt communication protocol */
      MEGASQUIRT_NEW(NewProtocolMessage.class);

      /** The message class to use */
      Class<? extends ProtocolMessage> messageClass;

      /** Sets the message class to use */
      RequestType(Class<? extends ProtocolMessage> messageClass)
         {
         // ProtocolMessage.readMessage calls newInstance on this class, so each listed class needs
         // a no-argument constructor.
         this.messageClass = messageClass;
         }
      }

   /** The type of request */
   private final RequestType type;
   /**
    * -1 marks a request with no expected size, and ResponseHandler.visitOldProtocol then skips its
    * length check.
    */
   private final int expectedSize;
   /**
    * Stays 1000 unless forOldWithTimeout sets it; both message types use it for every read.
    */
   private int timeout = 1000;

   private MessageRequest(RequestType type, int size, int controllerTimeout)
      {
      this.type = type;
      this.expectedSize = size;
      }

   private MessageRequest(RequestType type)
      {
      this.type = type;
      this.expectedSize = -1;
      }

   public static MessageRequest forNew(int size, int controllerTimeout)
      { return new MessageRequest(RequestType.MEGASQUIRT_NEW, size, controllerTimeout); }

   public static MessageRequest forOld(int size)
      { return new MessageRequest(RequestType.MEGASQUIRT_OLD, size, 0); }

   /**
    * Uses the size-less constructor, so expectedSize is -1.
    */
   public static MessageRequest forOldWithTimeout(int timeout)
      {
      MessageRequest r = new MessageRequest(RequestType.MEGASQUIRT_OLD);
      r.timeout = timeout;
      return r;
      }

   public int getExpectedSize()
      {
      return expectedSize;
      }


   public Class<? extends ProtocolMessage> getMessageClass()
      {
      return type.messageClass;
      }


   public RequestType getType()
      {
      return type;
      }
   
   public int getTimeout()
      {
      return timeout;
      }

   }
