/*
 * Unit tests for the socket connection's framing and helpers, run without the full device. A
 * one-shot server thread checks each request frame and answers it in two pieces. The export parser
 * is fed partial JSON. The last-state byte conversion is round-tripped. The connection under test
 * is built with port 0 and handed sockets directly, so its own connect() is never used.
 */
package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibetix.tse.TseGetExportDataFunction;
import de.mibetix.tse.TseGetExportDataResponse;
import de.mibetix.tse.TseGetStorageInfoFunction;
import de.mibetix.tse.TseGetStorageInfoResponse;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class EpsonProtocolTest {

   /**
    * A device that checks each request frame and answers it with a frame split over two writes,
    * the second after a pause, then reads the acknowledging byte 6.
    */
   private static FutureTask<Void> splitFrameDevice(ServerSocket server, String answer, String function) {
      // FutureTask wraps the callable, so an assertion failing on the device thread surfaces in
      // the test through get().
      FutureTask<Void> t = new FutureTask<>(() -> {
         try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Nine header bytes: a three-byte prefix, a two-byte little-endian length, and four
            // fixed bytes.
            byte[] head = new byte[9];
            in.readFully(head);
            assertArrayEquals(new byte[] { 28, 40, 80 }, Arrays.copyOf(head, 3));
            assertArrayEquals(new byte[] { 73, 0, 0, 0 }, Arrays.copyOfRange(head, 5, 9));
            // The length counts the four fixed bytes plus the JSON, hence the minus 4. For
            // example, the bytes 0x2C and 0x01 give 300, leaving 296 JSON bytes.
            byte[] json = new byte[(head[3] & 0xFF) + ((head[4] & 0xFF) << 8) - 4];
            in.readFully(json);
            JsonObject request = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(function, request.get("function").getAsString());
            assertEquals("TSE1", request.getAsJsonObject("storage").get("vendor").getAsString());
            assertFalse(request.getAsJsonObject("compress").get("required").getAsBoolean());
            byte[] payload = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            // The answer header carries the payload length, low byte then high byte, followed by
            // only the first payload byte, so the client must keep reading after a short read.
            out.write(new byte[] { 83, 39, 0, 0, (byte) payload.length, (byte) (payload.length >> 8), payload[0] });
            out.flush();
            // The pause makes it likely that the first write arrives as a read of its own on the
            // client side.
            Thread.sleep(200L);
            out.write(payload, 1, payload.length - 1);
            out.flush();
            // After a complete answer the client must send byte 6; end of stream or any other byte
            // fails the device task.
            assertEquals(6, in.read());
         }
         return null;
      });
      new Thread(t).start();
      return t;
   }

   @Test
   @Timeout(20)
   void frameParsersReadAFrameSplitOverTwoReads() throws Exception {
      EpsonSocketTseConnection2 tse = new EpsonSocketTseConnection2("127.0.0.1", 0, "POS1");
      String info = "{\"result\":\"EXECUTION_OK\",\"output\":{\"tseInformation\":{\"serialNumber\":\"AAEC\"}}}";
      try (ServerSocket server = new ServerSocket(0)) {
         FutureTask<Void> device = splitFrameDevice(server, info, "GetStorageInfo");
         try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            // A reader waiting for more than the frame length fails here after one second instead
            // of hanging; @Timeout caps the whole test at 20 seconds.
            socket.setSoTimeout(1000);
            TseGetStorageInfoResponse r = (TseGetStorageInfoResponse) tse.transact(socket, new TseGetStorageInfoFunction());
            assertEquals("EXECUTION_OK", r.getResult());
            assertEquals("AAEC", r.getOutput().getTseInformation().getSerialNumber());
         }
         // get() rethrows any failure of the device thread; the same server socket then accepts
         // the second exchange.
         device.get();

         device = splitFrameDevice(server, "{\"result\":\"EXECUTION_OK\"}", "GetExportData");
         try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            socket.setSoTimeout(1000);
            byte[] data = tse.transactData(socket, new TseGetExportDataFunction());
            assertEquals("{\"result\":\"EXECUTION_OK\"}", new String(data, StandardCharsets.UTF_8));
         }
         device.get();
      }
   }

   @Test
   void exportDataParserJoinsOneAnswerOverSeveralFrames() {
      EpsonSocketTseConnectionTest.TseGetExportDataResponseJsonParser parser =
            new EpsonSocketTseConnectionTest.TseGetExportDataResponseJsonParser(new Gson());
      assertTrue(parser.isReady());
      byte[] answer = "{\"result\":\"EXECUTION_OK\",\"output\":{\"exportData\":\"QUJD\",\"exportStatus\":\"EXPORT_COMPLETE\"}}"
            .getBytes(StandardCharsets.UTF_8);
      // The answer is split at byte 30 and before its last byte, so neither of the first two parts
      // parses.
      parser.parse(Arrays.copyOfRange(answer, 0, 30));
      assertFalse(parser.isReady());
      parser.parse(Arrays.copyOfRange(answer, 30, answer.length - 1));
      assertFalse(parser.isReady());
      parser.parse(Arrays.copyOfRange(answer, answer.length - 1, answer.length));
      assertTrue(parser.isReady());
      TseGetExportDataResponse r = parser.toTseGetExportDataResponse();
      assertEquals("QUJD", r.getOutput().getExportData());
      assertEquals("EXPORT_COMPLETE", r.getOutput().getExportStatus());

      // A half-read answer left behind must be dropped by reset() before the next answer starts.
      parser.parse("{\"result\":".getBytes(StandardCharsets.UTF_8));
      parser.reset();
      assertTrue(parser.isReady());
      parser.parse("{\"result\":\"EXPORT_ERROR\"}".getBytes(StandardCharsets.UTF_8));
      assertEquals("EXPORT_ERROR", parser.toTseGetExportDataResponse().getResult());
   }

   @Test
   void lastStateBytesRoundTrip() throws Exception {
      // Eight bytes, big-endian: 258 is 0x0102, so the array ends in 1, 2.
      assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 2 }, EpsonSocketTseConnection2.longToBytes(258L));
      // Values with high bits set in several bytes, including a negative long, check sign handling
      // in both directions.
      for (long no : new long[] { 0L, 258L, 0x80FF80FFL, 0x8081828384858687L, Long.MAX_VALUE }) {
         assertEquals(no, EpsonSocketTseConnection2.bytesToLong(EpsonSocketTseConnection2.longToBytes(no)));
      }
      // Null gives null, which is why the method returns a boxed Long.
      assertNull(EpsonSocketTseConnection2.bytesToLong(null));
   }
}
