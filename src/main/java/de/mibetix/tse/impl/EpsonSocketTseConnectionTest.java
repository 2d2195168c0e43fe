package de.mibetix.tse.impl;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mibetix.tse.TseGetExportDataResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class EpsonSocketTseConnectionTest {

   /**
    * Collects the payloads of one GetExportData answer, which may come split over several frames
    * because a frame's length field holds 16 bits. The answer is complete once the collected JSON
    * parses; a prefix of it never does.
    */
   public static class TseGetExportDataResponseJsonParser {
      private final Gson gson;
      private final ByteArrayOutputStream data = new ByteArrayOutputStream();
      private TseGetExportDataResponse response;

      public TseGetExportDataResponseJsonParser(Gson gson) {
         this.gson = gson;
      }

      /**
       * True when no answer is half-read: at the start, after reset and once an answer is complete.
       */
      public boolean isReady() {
         return data.size() == 0 || response != null;
      }

      public void parse(byte[] payload) {
         data.write(payload, 0, payload.length);
         try {
            response = gson.fromJson(new String(data.toByteArray(), StandardCharsets.UTF_8), TseGetExportDataResponse.class);
         } catch (JsonSyntaxException e) {
            // die Antwort ist noch nicht vollständig
            response = null;
         }
      }

      public TseGetExportDataResponse toTseGetExportDataResponse() {
         return response;
      }

      public void reset() {
         data.reset();
         response = null;
      }
   }

}
