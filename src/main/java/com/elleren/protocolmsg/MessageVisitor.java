/*
 * A marker interface with no methods; ResponseHandler implements it, and each message's accept
 * casts the visitor to ResponseHandler.
 */
package com.elleren.protocolmsg;

public interface MessageVisitor
   {
   }
