package com.elleren.protocol;

/** A CRC check failed on Megasquirt serial data */
public class CRC32Exception extends Exception
   {
   /** Constructor new-up a {@link CRC32Exception}
    *  @param msg the error message */
   public CRC32Exception(String msg)
      { super(msg); }
   }
