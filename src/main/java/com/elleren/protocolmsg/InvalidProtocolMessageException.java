package com.elleren.protocolmsg;

import java.io.IOException;

/** A message read from the Megasquirt serial stream is invalid */
public class InvalidProtocolMessageException extends IOException
   {

   /**
    * Wraps a lower-level cause such as a CRC32Exception or reflection failure.
    */
   public InvalidProtocolMessageException(Throwable e)
      {
      super(e);
      }

   public InvalidProtocolMessageException(String msg)
      {
      super(msg);
      }
   }
