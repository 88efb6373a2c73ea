/*
 * An empty class with no state and only a no-argument constructor.
 */
package com.elleren.protocol;

public class ProtocolStub
   {

   public ProtocolStub()
      {
      }
   }
