package com.elleren.protocol;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Decides whether a controller's signature response starts with a known firmware prefix.
 */
public class ProtocolDetector
   {
   /**
    * Order does not change the result, since only a match or no match is returned.
    */
   private static final ArrayList<ProtocolSignature> signatures =
         new ArrayList<ProtocolSignature>();

   static
      {
      signatures.add(new ProtocolSignature("MS2Extra"));
      signatures.add(new ProtocolSignature("MS3"));
      signatures.add(new ProtocolSignature("speeduino"));
      signatures.add(new ProtocolSignature("MS1/Extra"));
      signatures.add(new ProtocolSignature("Mega"));
      signatures.add(new ProtocolSignature("MS/Extra"));
      signatures.add(new ProtocolSignature("MSnS-extra"));
      signatures.add(new ProtocolSignature("MSII"));
      signatures.add(new ProtocolSignature("Trans"));
      signatures.add(new ProtocolSignature("gpio"));
      signatures.add(new ProtocolSignature("JimStim"));
      signatures.add(new ProtocolSignature("MShift"));
      signatures.add(new ProtocolSignature("IOExt"));
      }

   /**
    * The "(c)" test is case-sensitive and made on the untrimmed response; an empty response
    * matches no prefix and gives false.
    */
   public static boolean isKnownSignature(String response)
      {
      // A response of 60 or more chars, or one containing "(c)", is deemed
      // to be an unknown signature
      if ((response.trim().length() >= 60) || response.contains("(c)"))
         {
         return false;
         }

      for (ProtocolSignature signature : signatures)
         {
         if (signature.matches(response))
            {
            return true;
            }
         }

      return false;
      }

   private static class ProtocolSignature
      {
      private final String prefix;

      /**
       * @param sign
       *           The signature prefix
       */
      ProtocolSignature(String sign)
         {
         prefix = sign;
         }

      /**
       * @param resp
       *           The received signature from the controller
       * @return Returns if the response starts with this prefix, ignoring case
       */
      public boolean matches(String resp)
         {
         // Locale.ENGLISH keeps case mapping fixed, so prefixes with 'i' such as "gpio" match
         // under any device locale.
         return resp.toLowerCase(Locale.ENGLISH).startsWith(prefix
               .toLowerCase(Locale.ENGLISH));
         }
      }

   }
