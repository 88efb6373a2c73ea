/*
 * Judges a message read from the controller against the request it answers, by visiting it as
 * either protocol. sendAndWait stores the request, resets success and error, and dispatches
 * through accept to visitNewProtocol or visitOldProtocol, which set those fields. A known
 * new-protocol error status becomes an exception that is reported and then thrown from
 * sendAndWait. A size mismatch only makes it return false.
 */
package com.elleren.protocolmsg;

import com.elleren.error.ApplicationException;
import com.elleren.error.ErrorHandler;
import com.elleren.error.NewProtocolError;
import com.elleren.error.TuneConfigurationError;
import com.elleren.log.DebugLog;
import com.elleren.protocol.ProtocolStub;

import lombok.SneakyThrows;

public class ResponseHandler implements MessageVisitor
   {
   private ApplicationException error;
   private MessageRequest request;
   private boolean success;

   private final ProtocolStub placeholder = new ProtocolStub();

   /**
    * Lombok's SneakyThrows lets the stored error be thrown here without a throws clause. The
    * request must be set before accept, because both visit methods read its expected size.
    */
   @SneakyThrows
   public boolean sendAndWait(ProtocolMessage message, MessageRequest request)
      {
      this.request = request;
      success = true;
      error = null;
      message.accept(this);
      this.request = null;


      if (error != null)
         {
         throw error;
         }

      return success;

      }

   /**
    * getStatus is the status byte read as 0 to 255. For example, status 0 with a 10-byte payload
    * against an expected size of 10 succeeds, while the same reply with 9 bytes logs and fails.
    */
   public void visitNewProtocol(NewProtocolMessage message)
      {
      // Status below 128, other than the config error 3, means success, but the payload length
      // must still equal the expected size exactly.
      if (message.getStatus() < 128 && message.getStatus() != 3)
         {
         if (message.getLength() == request.getExpectedSize())
            {
            success = true;
            }
         else
            {
            success = false;
            DebugLog.error("New serial payload size "
                  + message.getLength() + " didn't match expected "
                  + request.getExpectedSize());
            }
         }
      else
         {
         // This branch handles status 3 and every status from 128 to 255.
         DebugLog
               .error("New serial protocol status byte has negative error value"
                     + " "
                     + message.getStatus());
         int status = message.getStatus();
         DebugLog.debug("Testing status byte of value " + status
               + " against known error values");
         ApplicationException ex;
         switch (status)
            {
            case 3:
               // Status 3 carries a message text in the payload, decoded with the platform default
               // charset.
               ex = new TuneConfigurationError(new String(message.getPayload()));
               break;
            case 128:
               ex = new NewProtocolError(status, "Controller reported an under-run");
               break;
            case 129:
               ex = new NewProtocolError(status, "Controller reported an over-run");
               break;
            case 130:
               ex = new NewProtocolError(status, "Controller reported a CRC mismatch");
               break;
            case 131:
               ex = new NewProtocolError(status, "Controller reported an unrecognized command");
               break;
            case 132:
               ex = new NewProtocolError(status, "Controller reported an out of range");
               break;
            case 133:
               ex = new NewProtocolError(status, "Controller reported busy");
               break;
            case 134:
               ex = new NewProtocolError(status, "Controller reported flash locked");
               break;
            case 135:
               ex = new NewProtocolError(status, "Controller reported sequence failure 1");
               break;
            case 136:
               ex = new NewProtocolError(status, "Controller reported sequence failure 2");
               break;
            case 137:
               ex = new NewProtocolError(status, "Controller reported CAN queue full");
               break;
            case 138:
               ex = new NewProtocolError(status, "Controller reported CAN timeout");
               break;
            case 139:
               ex = new NewProtocolError(status, "Controller reported CAN failure");
               break;
            // Statuses from 140 to 255 map to no exception, so they only make the result false.
            default:
               ex = null;
               break;
            }
         if (ex != null)
            {
            error = ex;
            // The error is both reported here and kept, so sendAndWait throws it after the visit
            // returns.
            ErrorHandler.INSTANCE.report(ex);
            }
         success = false;
         }
      }

   public void visitOldProtocol(OldProtocolMessage message)
      {
      // An expected size of -1, as forOldWithTimeout gives, accepts a payload of any length.
      if ((request.getExpectedSize() != -1)
               && (request.getExpectedSize() != message.getLength()))
         {
         success = false;
         }
      }

   }
