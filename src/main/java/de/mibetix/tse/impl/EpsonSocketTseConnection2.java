/*
 * Runs a TSE signing device over TCP sockets from one background worker thread. Callers hand
 * command objects to sendCommand or sendCommandWait and block on that object's monitor. The worker
 * thread started by connect loops over a small state machine (idle, info, setup, register client,
 * self test, set time). The periodic states refresh the cached device information, run self tests
 * and push the current time; idle pops queued transaction and backup commands. Every device
 * exchange opens a fresh socket, sends a fixed enable-access byte sequence, trades length-framed
 * JSON functions and replies, then sends the disable sequence and closes. The worker writes
 * cacheTseStatus and the getters read it, each under that object's lock.
 */
package de.mibetix.tse.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mibetix.tse.TseArchiveExportFunction;
import de.mibetix.tse.TseArchiveExportInput;
import de.mibetix.tse.TseAuthenticateHostFunction;
import de.mibetix.tse.TseAuthenticateHostInput;
import de.mibetix.tse.TseAuthenticateUserForAdminFunction;
import de.mibetix.tse.TseAuthenticateUserForAdminInput;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminFunction;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminInput;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseDeauthenticateHostFunction;
import de.mibetix.tse.TseDeauthenticateHostInput;
import de.mibetix.tse.TseExportFilteredByTransactionNumberIntervalFunction;
import de.mibetix.tse.TseExportFilteredByTransactionNumberIntervalInput;
import de.mibetix.tse.TseFactoryResetFunction;
import de.mibetix.tse.TseFinalizeExportFunction;
import de.mibetix.tse.TseFinalizeExportInput;
import de.mibetix.tse.TseFinishTransactionFunction;
import de.mibetix.tse.TseFinishTransactionInput;
import de.mibetix.tse.TseFinishTransactionResponse;
import de.mibetix.tse.TseFunction;
import de.mibetix.tse.TseGetAuthenticatedUserListFunction;
import de.mibetix.tse.TseGetAuthenticatedUserListInput;
import de.mibetix.tse.TseGetChallengeFunction;
import de.mibetix.tse.TseGetChallengeInput;
import de.mibetix.tse.TseGetChallengeResponse;
import de.mibetix.tse.TseGetExportDataFunction;
import de.mibetix.tse.TseGetExportDataResponse;
import de.mibetix.tse.TseGetLastTransactionResponseFunction;
import de.mibetix.tse.TseGetLastTransactionResponseInput;
import de.mibetix.tse.TseGetLastTransactionResponseResponse;
import de.mibetix.tse.TseGetRegisteredClientListFunction;
import de.mibetix.tse.TseGetRegisteredClientListOutput;
import de.mibetix.tse.TseGetRegisteredClientListResponse;
import de.mibetix.tse.TseGetStorageInfoFunction;
import de.mibetix.tse.TseGetStorageInfoResponse;
import de.mibetix.tse.TseInformation;
import de.mibetix.tse.TseLogOutForAdminFunction;
import de.mibetix.tse.TseLogOutForAdminInput;
import de.mibetix.tse.TseLogOutForTimeAdminFunction;
import de.mibetix.tse.TseLogOutForTimeAdminInput;
import de.mibetix.tse.TseRegisterClientFunction;
import de.mibetix.tse.TseRegisterClientInput;
import de.mibetix.tse.TseResponse;
import de.mibetix.tse.TseRunTSESelfTestFunction;
import de.mibetix.tse.TseSetupFunction;
import de.mibetix.tse.TseSetupInput;
import de.mibetix.tse.TseStartTransactionFunction;
import de.mibetix.tse.TseStartTransactionInput;
import de.mibetix.tse.TseStartTransactionResponse;
import de.mibetix.tse.TseStatus;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;
import de.mibetix.tse.TseUpdateTimeFunction;
import de.mibetix.tse.TseUpdateTimeInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class EpsonSocketTseConnection2 extends EpsonTseConnection {
   
   /**
    * Delay after a successful self test before idle schedules the next one: 60 * 60 * 1000 = 3 600
    * 000 ms.
    */
   public static final long MILLIS_BETWEEN_SELF_TEST = 60L * 60L * 1000L;
   /**
    * Delay before idle pushes the time again: 30 * 60 * 1000 = 1 800 000 ms. It is set after
    * stateSetTime succeeds and after every signed transaction, because those log in as time admin.
    */
   public static final long MILLIS_BETWEEN_SET_TIME = 30L * 60L * 1000L;
   
   /**
    * Gson adapter that writes and reads Date fields as UTC text with millisecond precision and a
    * literal trailing Z. Both methods are synchronized because the one SimpleDateFormat instance
    * keeps mutable parse state and Gson may call the adapter from several threads.
    */
   public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
      private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.GERMAN);
      public GsonUTCDateAdapter() {
         // Without this, the literal Z in the pattern would be paired with the local zone's clock
         // reading.
         dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      @Override
      public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
         return new JsonPrimitive(dateFormat.format(date));
      }
      @Override
      public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
         try {
            // Text that does not match the pattern throws ParseException, which is rewrapped so
            // that Gson reports it as a JSON error.
            return dateFormat.parse(jsonElement.getAsString());
         } catch (ParseException e) {
            throw new JsonParseException(e);
         }
      }
   }

   /**
    * Local-time pattern used only for the prefix of log lines.
    */
   private final SimpleDateFormat tseLogFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMAN);
   /**
    * Pattern of device log times and certificate expiry strings. It has second precision, and the
    * initializer below switches it to UTC.
    */
   private final SimpleDateFormat tseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);
   {
      // Runs at construction, before any parse in transact, cacheTseInformation or the backup log.
      tseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   protected final Gson gson = new GsonBuilder()
         .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
         .disableHtmlEscaping()
         .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
         .create();
   
   /**
    * The host and port are dialled anew for every exchange; no socket is kept between them.
    */
   protected final String host;
   protected final int port;
   /**
    * Client id used for registration, time admin login, time updates, transactions and filtered
    * exports.
    */
   protected final String clientId;
   /**
    * PIN sent with every administrator and time admin login, and used for both PIN fields of
    * setup.
    */
   protected final static String pin = "<ADMIN_PIN>";
   /**
    * Used only when stateSetup initialises the device.
    */
   protected final static String puk = "<ADMIN_PUK>";
   
   /**
    * Last storage information, kept so the getters can answer without a device round trip. Its
    * fields stay at their initial values until the first successful cacheTseInformation.
    */
   private final TseStatus cacheTseStatus = new TseStatus();
   /**
    * Pending commands. sendCommand and sendCommandWait append to the end and stateIdle removes
    * from the front, so commands run one at a time in arrival order. The vector also serves as the
    * wait/notify monitor that wakes the idle worker.
    */
   private final Vector<Object> queue = new Vector<>();
   
   /**
    * Only stores the parameters; nothing touches the network until the worker or a direct call
    * needs a socket.
    */
   public EpsonSocketTseConnection2(String host, int port, String clientId) throws IOException {
      this.host = host;
      this.port = port;
      this.clientId = clientId;
   }
   
   /**
    * Prints a timestamped line to standard error with surrounding whitespace trimmed; null is
    * printed as "null".
    */
   public void logTse(String data) {
      Date now = new Date();
      System.err.println("[" + tseLogFormat.format(now) + "] " + (data == null ? data : data.trim()));
   }
   
   @Override
   public void connect() throws IOException {
      // Each call starts another thread running run(). Two workers would share the queue, the
      // state fields and the device.
      Thread t = new Thread(this);
      t.start();
   }
   
   /**
    * Read at the top of every pass in run. The worker stops only after the exchange it is in
    * finishes, because no state method checks it.
    */
   private boolean stop = false;
   
   @Override
   public void close()  {
      stop = true;
      synchronized (queue) {
         // Wakes a worker parked in queue.wait, so it sees stop without waiting out its 50 ms.
         queue.notifyAll();
      }
   }

   @Override
   public void sendCommand(Object command)  {
      // The caller holds the command's lock from before queuing until wait releases it. A notify
      // made under that lock therefore cannot fire before the caller starts waiting. The caller
      // returns when notified, after 60 s, or on interrupt. The result must be read from the
      // command itself and is absent if the worker had not finished.
      synchronized (command) {
         synchronized (queue) {
            queue.add(command);
            queue.notifyAll();
         }
         try {
            command.wait(60000L);
         } catch (InterruptedException e) {
            // interrupt
         }
      }
   }

   @Override
   public void sendCommandWait(Object command)  {
      // Same hand-off as sendCommand, but with no time limit. Only a notify on the command or an
      // interrupt ends the wait, and a stopped worker never drains the queue.
      synchronized (command) {
         synchronized (queue) {
            queue.add(command);
            queue.notifyAll();
         }
         try {
            command.wait();
         } catch (InterruptedException e) {
            // interrupt
         }
      }
   }

   @Override
   public boolean isConnected() {
      // No connection is held between exchanges, so there is no state to report here.
      return true;
   }

   /**
    * Needs a socket that is already in access mode, with an administrator logged in as stateInfo
    * does. A null id list yields an empty set, so the caller's contains check treats the client as
    * unregistered.
    */
   protected HashSet<String> listRegisteredClientIds(Socket socket) throws Exception {
      // === list registered clients
      HashSet<String> registeredClientIds = new HashSet<>();
      TseResponse response = this.transact(socket, new TseGetRegisteredClientListFunction());
      if (!(response instanceof TseGetRegisteredClientListResponse)) {
         throw new IOException("invalid response");
      }
      TseGetRegisteredClientListResponse r = (TseGetRegisteredClientListResponse) response;
      TseGetRegisteredClientListOutput o = r.getOutput();
      if (o.getRegisteredClientIdList() != null) {
         registeredClientIds.addAll(o.getRegisteredClientIdList());
      }
      return registeredClientIds;
   }
   
   @Override
   public void testConnection() throws IOException {
   }

   /**
    * Sends one function on a fresh connection, with access switched on before and off after, and
    * returns the device's answer, an error result included.
    */
   protected TseResponse transact(TseFunction message) throws IOException {
      Socket socket = new Socket(host, port);
      try {
         // The one-second read timeout makes each blocked read return regularly, so the read loops
         // can check their own deadlines.
         socket.setSoTimeout(1000);
         this.enableTseAccess(socket);
         try {
            return this.transact(socket, message);
         } finally {
            // Runs even when the exchange throws, so access is switched off before the socket
            // closes.
            this.disableTseAccess(socket);
         }
      } finally {
         socket.close();
      }
   }

   @Override
   public TseGetChallengeResponse getChallenge(TseGetChallengeInput tseInput) throws IOException {
      // These direct calls run on the caller's thread with their own socket and bypass the worker
      // queue, so they may overlap the worker's exchanges with the device.
      return (TseGetChallengeResponse) this.transact(new TseGetChallengeFunction(tseInput));
   }

   @Override
   public TseResponse authenticateUserForAdmin(TseAuthenticateUserForAdminInput tseInput) throws IOException {
      return this.transact(new TseAuthenticateUserForAdminFunction(tseInput));
   }

   @Override
   public TseResponse authenticateUserForTimeAdmin(TseAuthenticateUserForTimeAdminInput tseInput) throws IOException {
      return this.transact(new TseAuthenticateUserForTimeAdminFunction(tseInput));
   }

   @Override
   public TseResponse authenticateHost(TseAuthenticateHostInput tseInput) throws IOException {
      return this.transact(new TseAuthenticateHostFunction(tseInput));
   }

   @Override
   public TseResponse logOutUserForAdmin(TseLogOutForAdminInput tseInput) throws IOException {
      return this.transact(new TseLogOutForAdminFunction(tseInput));
   }

   @Override
   public TseResponse logOutUserForTimeAdmin(TseLogOutForTimeAdminInput tseInput) throws IOException {
      return this.transact(new TseLogOutForTimeAdminFunction(tseInput));
   }

   @Override
   public TseResponse deauthenticateHost(TseDeauthenticateHostInput tseInput) throws IOException {
      return this.transact(new TseDeauthenticateHostFunction(tseInput));
   }
   
   /**
    * Frames JSON for the device. The frame has three fixed header bytes, a 16-bit little-endian
    * length, a function byte, three zero parameter bytes, then the UTF-8 JSON. The length counts
    * the four bytes after the length field plus the JSON. For example, 100 JSON bytes give len
    * 104, so pL 0x68 and pH 0x00. The field holds 16 bits, so it fits JSON of up to 65531 bytes.
    */
   private byte[] composeMessage(String json) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      bout.write(28);
      bout.write(40);
      bout.write(80);
      byte[] bjson = json.getBytes("UTF-8");
      int len = bjson.length + 4;
      bout.write(len & 0xff);                    // pL
      bout.write((len >> 8) & 0xff);             // pH
      bout.write(73);                            // text data
      bout.write(0);                             // m
      bout.write(0);                             // tp1
      bout.write(0);                             // tp2
      bout.write(bjson);
      return bout.toByteArray();
   }
   
   /**
    * Separates a complete frame with an empty or null body (holder present, content null) from an
    * unfinished frame (parseResponse returns null).
    */
   private class JsonResponse {
      private final Object response;
      public JsonResponse(Object response) {
         this.response = response;
      }
      public Object getResponse() {
         return response;
      }
   }
   
   /**
    * Incremental parser for one reply frame. Its state survives between calls, so a frame spread
    * over several socket reads is assembled. It skips bytes until 83 then 39, ignores the next
    * two, reads a little-endian 16-bit body length, then collects that many bytes. For example,
    * length bytes 0x05 0x00 expect five body bytes. Any bytes after the frame in the same buffer
    * are discarded because the method returns at the frame's end.
    */
   private class JsonResponseParser {
      private int state = 0; // wait-s, wait-fs, wait-len, wait-len, data, wait-ack
      private int bytesExpected = 0;
      private ByteArrayOutputStream bresp = new ByteArrayOutputStream();
      private Class<?> responseClass;
      public JsonResponseParser(Class<?> responseClass) {
         this.responseClass = responseClass;
      }
      public JsonResponse parseResponse(byte[] buf, int len) throws IOException {
         ByteArrayInputStream bin = new ByteArrayInputStream(buf, 0, len);
         int ch;
         while (-1 < (ch = bin.read())) {
            switch (state) {
            case 0: // wait s
               if (83 == ch) {
                  state = 1;
               }
               break;
            case 1: // wait fs
               if (39 == ch) {
                  state = 2;
               }
               break;
            case 2: // pl
               state = 3;
               break;
            case 3: // ph
               state = 4;
               break;
            case 4: // pl
               bytesExpected = ch & 0xFF;
               state = 5;
               break;
            case 5: // ph
               bytesExpected += ((ch & 0xFF) << 8);
               if (bytesExpected > 0) {
                  state = 6;
               } else {
                  state = 98;
               }
               break;
            case 6: // data
               bresp.write(ch);
               --bytesExpected;
               if (bytesExpected == 0) {
                  if (bresp.size() > 0) {
                     String srs = new String(bresp.toByteArray(), "UTF-8");
                     logTse("RECV< " + srs);
                     // Gson builds the response class named by the function, so the caller
                     // receives the concrete response subtype.
                     return new JsonResponse(gson.fromJson(srs, responseClass));
                  } else {
                     return new JsonResponse(null);
                  }
               }
               break;
            }
         }
         return null;
      }
   }
   
   /**
    * Same frame scanning as JsonResponseParser, but it returns the body bytes undecoded. backupTar
    * uses it because an export reply may need several frames before its JSON is complete.
    */
   private class DataResponseParser {
      private int state = 0; // wait-s, wait-fs, wait-len, wait-len, data, wait-ack
      private int bytesExpected = 0;
      private ByteArrayOutputStream bresp = new ByteArrayOutputStream();
      public DataResponseParser() {
      }
      public byte[] parseResponse(byte[] buf, int len) throws IOException {
         ByteArrayInputStream bin = new ByteArrayInputStream(buf, 0, len);
         int ch;
         while (-1 < (ch = bin.read())) {
            switch (state) {
            case 0: // wait s
               if (83 == ch) {
                  state = 1;
               }
               break;
            case 1: // wait fs
               if (39 == ch) {
                  state = 2;
               }
               break;
            case 2: // pl
               state = 3;
               break;
            case 3: // ph
               state = 4;
               break;
            case 4: // pl
               bytesExpected = ch & 0xFF;
               state = 5;
               break;
            case 5: // ph
               bytesExpected += ((ch & 0xFF) << 8);
               if (bytesExpected > 0) {
                  state = 6;
               } else {
                  state = 98;
               }
               break;
            case 6: // data
               bresp.write(ch);
               --bytesExpected;
               if (bytesExpected == 0) {
                  state = 0;
                  return bresp.toByteArray();
               }
               break;
            }
         }
         return null;
      }
   }
   
   /**
    * Sends one function on a socket already in access mode and waits up to five minutes (300 000
    * ms) for its reply frame. Setup and the two user logins carry the PIN or PUK, so only their
    * class name is logged. Once a frame is complete, the byte 6 is written back before the reply
    * is returned.
    */
   public TseResponse transact(Socket socket, TseFunction message) throws IOException {
      // 5 minuten timeout
      long timeout = System.currentTimeMillis() + 300000L;
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      String jsmsg = gson.toJson(message);
      if (message instanceof TseAuthenticateUserForAdminFunction || message instanceof TseAuthenticateUserForTimeAdminFunction
            || message instanceof TseSetupFunction) {
         // messages carrying credentials are not written to the log
         logTse("SEND> " + message.getClass().getSimpleName());
      } else {
         logTse("SEND> " + jsmsg);
      }
      byte[] msg = composeMessage(jsmsg);
      out.write(msg);
      out.flush();
      byte[] buf = new byte[8192];
      int bytes = 0;
      try {
         // The reply type comes from the function's class name; an unknown name is reported as an
         // IOException.
         JsonResponseParser parser = new JsonResponseParser(Class.forName(message.getResponseClassName()));
         do {
            try {
               // When the caller has set a read timeout, an idle second raises
               // SocketTimeoutException, which is swallowed so the deadline is rechecked. A closed
               // stream returns -1, which also just loops until the deadline.
               bytes = in.read(buf);
               if (bytes > 0) {
                  JsonResponse o = parser.parseResponse(buf, bytes);
                  if (o != null) {
                     out.write(6);
                     return (TseResponse) o.getResponse();
                  }
               }
            } catch (SocketTimeoutException e) {
               // ignoriere
            }
         } while (System.currentTimeMillis() <= timeout);
      } catch (ClassNotFoundException e) {
         throw new IOException(e);
      }
      // Reached only when the deadline passes without a complete frame.
      throw new IOException("timed out.");
   }

   /**
    * Like transact, but returns the raw frame body, waits at most 40 s and reads into a 100
    * 000-byte buffer. The catch rewraps every exception, including its own timeout, so callers see
    * an IOException whose cause carries the original.
    */
   public byte[] transactData(Socket socket, TseFunction message) throws IOException {
      // 40 sekunden timeout
      long timeout = System.currentTimeMillis() + 40000L;
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      String jsmsg = gson.toJson(message);
      logTse("SEND> " + jsmsg);
      byte[] msg = composeMessage(jsmsg);
      out.write(msg);
      out.flush();
      byte[] buf = new byte[1000 * 100];
      int bytes = 0;
      try {
         DataResponseParser parser = new DataResponseParser();
         do {
            try {
               bytes = in.read(buf);
               if (bytes > 0) {
                  byte[] data = parser.parseResponse(buf, bytes);
                  if (data != null) {
                     out.write(6);
                     return data;
                  }
               }
            } catch (SocketTimeoutException e) {
               // ignoriere
            }
         } while (System.currentTimeMillis() <= timeout);
         throw new IOException("timed out.");
      } catch (Exception e) {
         throw new IOException(e);
      }
   }

   /**
    * Reads one more frame without sending anything. backupTar calls it while a previous reply's
    * JSON is still incomplete; it has the same 40 s deadline, acknowledgement byte and exception
    * wrapping.
    */
   public byte[] transactData(Socket socket) throws IOException {
      // 40 sekunden timeout
      long timeout = System.currentTimeMillis() + 40000L;
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      byte[] buf = new byte[1000 * 100];
      int bytes = 0;
      try {
         DataResponseParser parser = new DataResponseParser();
         do {
            try {
               bytes = in.read(buf);
               if (bytes > 0) {
                  byte[] data = parser.parseResponse(buf, bytes);
                  if (data != null) {
                     out.write(6);
                     return data;
                  }
               }
            } catch (SocketTimeoutException e) {
               // ignoriere
            }
         } while (System.currentTimeMillis() <= timeout);
         throw new IOException("timed out.");
      } catch (Exception e) {
         throw new IOException(e);
      }
   }

   /**
    * Discards only the bytes already buffered locally, as reported by available(); bytes still in
    * transit remain. Errors are ignored.
    */
   public void flush(Socket socket) {
      try {
         InputStream in = socket.getInputStream();
         int i = in.available();
         if (i > 0) {
            in.skip(i);
         }
      } catch (IOException e) {
         // ignoriere
      }
   }

   /**
    * Checks the device's reply to the access sequences: the bytes 55, 92 and 48 in that order,
    * then any one byte. A wrong byte in the first three positions throws with that byte's value.
    * The state survives between calls, so the reply may arrive split across reads.
    */
   private class TseAccessResponseParser {
      private int state = 0;
      public TseAccessResponseParser() {
      }
      public Boolean parseResponse(byte[] buf, int len) throws IOException {
         ByteArrayInputStream bin = new ByteArrayInputStream(buf, 0, len);
         int ch;
         while (-1 < (ch = bin.read())) {
            switch (state) {
            case 0: // wait 55
               if (55 == ch) {
                  state = 1;
               } else {
                  throw new IOException("invalid response from device. (" + ch);
               }
               break;
            case 1: // wait 92
               if (92 == ch) {
                  state = 2;
               } else {
                  throw new IOException("invalid response from device. (" + ch);
               }
               break;
            case 2: // wait 48
               if (48 == ch) {
                  state = 3;
               } else {
                  throw new IOException("invalid response from device. (" + ch);
               }
               break;
            case 3: // any byte
               state = 4;
               return Boolean.TRUE;
            }
         }
         return null;
      }
   }
   
   /**
    * Must run on each new socket before any transact, and every caller here pairs it with
    * disableTseAccess in a finally block. It writes a fixed 12-byte sequence and waits up to 10 s
    * for the four-byte reply. It returns true or throws.
    */
   public boolean enableTseAccess(Socket socket) throws IOException {
      // 10 sekunden timeout
      long timeout = System.currentTimeMillis() + 10000L;
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      
      ByteArrayOutputStream msgOut = new ByteArrayOutputStream();
      msgOut.write(0x10);
      msgOut.write(0x14);
      msgOut.write(0x06);
      msgOut.write(0x01);
      msgOut.write(0x03);
      msgOut.write(0x01);
      msgOut.write(0x03);
      msgOut.write(0x14);
      msgOut.write(0x01);
      msgOut.write(0x06);
      msgOut.write(0x02);
      msgOut.write(0x08);
      out.write(msgOut.toByteArray());
    
      byte[] buf = new byte[8];
      int bytes = 0;
      TseAccessResponseParser parser = new TseAccessResponseParser();
      do {
         // Reset on every pass because a SocketTimeoutException leaves bytes unchanged, and the
         // stale count would make the old buffer be parsed again.
         bytes = 0;
         try {
            bytes = in.read(buf);
         } catch (SocketTimeoutException e) {
            // ignoriere
         }
         if (bytes > 0) {
            Boolean b = parser.parseResponse(buf, bytes);
            if (b != null) {
               return b;
            }
         }
      } while (System.currentTimeMillis() <= timeout);
      throw new IOException("timed out.");
   }

   /**
    * Its byte sequence differs from enableTseAccess only in the fifth byte. It checks the same
    * four-byte reply within 10 s and throws on timeout, so callers in finally blocks can replace
    * an earlier exception with this one.
    */
   public void disableTseAccess(Socket socket) throws IOException {
      // 10 sekunden timeout
      long timeout = System.currentTimeMillis() + 10000L;
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();

      ByteArrayOutputStream msgOut = new ByteArrayOutputStream();
      msgOut.write(0x10);
      msgOut.write(0x14);
      msgOut.write(0x06);
      msgOut.write(0x01);
      msgOut.write(0x01);
      msgOut.write(0x01);
      msgOut.write(0x03);
      msgOut.write(0x14);
      msgOut.write(0x01);
      msgOut.write(0x06);
      msgOut.write(0x02);
      msgOut.write(0x08);
      out.write(msgOut.toByteArray());

      byte[] buf = new byte[8];
      int bytes = 0;
      TseAccessResponseParser parser = new TseAccessResponseParser();
      do {
         bytes = 0;
         try {
            bytes = in.read(buf);
         } catch (SocketTimeoutException e) {
            // ignoriere
         }
         if (bytes > 0) {
            Boolean b = parser.parseResponse(buf, bytes);
            if (b != null) {
               return;
            }
         }
      } while (System.currentTimeMillis() <= timeout);
      throw new IOException("timed out.");
   }

   @Override
   public boolean isInitialized() {
      // Reports false whatever the device's state is.
      return false;
   }

   @Override
   public String getSignatureAlgorithm() {
      // This and the getters below read the cache under its lock, because the worker thread
      // rewrites it in cacheTseInformation.
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getSignatureAlgorithm();
      }
   }

   @Override
   public String getVersion() {
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getVersion();
      }
   }

   @Override
   public String getTimeFormat() {
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getTimeFormat();
      }
   }

   @Override
   public Date getCertificateExpirationDate() {
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getCertificateExpirationDate();
      }
   }

   @Override
   public Long getRemainingSignatures() {
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getRemainingSignatures();
      }
   }

   @Override
   public String getSerialNumber() {
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getSerialNumber();
      }
   }

   @Override
   public String getPublicKey() {
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getPublicKey();
      }
   }

   @Override
   public String getCertificate() {
      synchronized(cacheTseStatus) {
         return cacheTseStatus.getCertificate();
      }
   }
 
   public String scanForMountPoint() {
      // Always returns null.
      return null;
   }

   /**
    * View over one storage information reply. The setup, self-test and valid-time checks read text
    * fields case-insensitively and treat a null reply or null field as false. The three required
    * flags default to false and are set only through their setters.
    */
   protected class EpsonInfo {
      private boolean registerClientRequired;
      private boolean loginAdminRequired;
      private boolean loginTimeAdminRequired;
      private final TseInformation tseInformation;
      
      public EpsonInfo(TseInformation tseInformation) {
         this.tseInformation = tseInformation;
      }
      
      /**
       * True only when the initialization state reads UNINITIALIZED in any letter case.
       */
      public boolean isSetupRequired() {
         if (tseInformation != null 
               && (tseInformation.getTseInitializationState() != null
               && tseInformation.getTseInitializationState().equalsIgnoreCase("UNINITIALIZED"))) {
            return true;
         }
         return false;
      }

      public boolean isRegisterClientRequired() {
         return registerClientRequired;
      }

      public void setRegisterClientRequired(boolean registerClientRequired) {
         this.registerClientRequired = registerClientRequired;
      }

      public boolean hasPassedSelfTest() {
         // Compares against the string "true" because the device reports this flag as text.
         if (tseInformation != null 
               && (tseInformation.getHasPassedSelfTest() != null
               && tseInformation.getHasPassedSelfTest().equalsIgnoreCase("true"))) {
            return true;
         }
         return false;
      }

      public boolean hasValidTime() {
         if (tseInformation != null 
               && (tseInformation.getHasValidTime() != null
               && tseInformation.getHasValidTime().equalsIgnoreCase("true"))) {
            return true;
         }
         return false;
      }

      public boolean isLoginAdminRequired() {
         return loginAdminRequired;
      }

      public void setLoginAdminRequired(boolean loginAdminRequired) {
         this.loginAdminRequired = loginAdminRequired;
      }

      public boolean isLoginTimeAdminRequired() {
         return loginTimeAdminRequired;
      }

      public void setLoginTimeAdminRequired(boolean loginTimeAdminRequired) {
         this.loginTimeAdminRequired = loginTimeAdminRequired;
      }

      public TseInformation getTseInformation() {
         return tseInformation;
      }

      @Override
      public String toString() {
         if (tseInformation == null) {
            return "";
         }
         return tseInformation.toString();
      }
   }
   
   /**
    * The first call on most sockets here; its reply feeds both the cache and the decisions about
    * self test, time and setup.
    */
   protected EpsonInfo getEpsonInfo(Socket socket) throws Exception {
      // === Get Storage Info
      TseGetStorageInfoFunction tseGetStorageInfo = new TseGetStorageInfoFunction();
      TseResponse response = this.transact(socket, tseGetStorageInfo);
      if (!(response instanceof TseGetStorageInfoResponse)) {
         throw new IOException("invalid response");
      }
      TseGetStorageInfoResponse r = (TseGetStorageInfoResponse) response;
      EpsonInfo epsonInfo = new EpsonInfo(r.getOutput().getTseInformation());
      return epsonInfo;
   }

   protected TseResponse getAdminUsers(Socket socket) throws Exception {
      // Asks for the users currently authenticated in the Admin role, with an empty second field.
      // The reply is returned without checking its result.
      TseGetAuthenticatedUserListFunction f = new TseGetAuthenticatedUserListFunction(new TseGetAuthenticatedUserListInput("Admin", ""));
      return this.transact(socket, f);
   }

   protected TseResponse getTimeAdminUsers(Socket socket) throws Exception {
      // Same query for the TimeAdmin role.
      TseGetAuthenticatedUserListFunction f = new TseGetAuthenticatedUserListFunction(new TseGetAuthenticatedUserListInput("TimeAdmin", ""));
      return this.transact(socket, f);
   }

   /**
    * Any result other than EXECUTION_OK becomes an IOException carrying the device's result code.
    */
   protected void epsonSelfTest(Socket socket) throws Exception {
      // === Run TSE Self Test
      TseRunTSESelfTestFunction tseRunTSESelfTestFunction = new TseRunTSESelfTestFunction();
      TseResponse response = this.transact(socket, tseRunTSESelfTestFunction);
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("SelfTest: " + response.getResult());
      }
   }

   /**
    * Challenge-response login for the time admin role. It fetches a challenge for the client id,
    * hashes the challenge bytes followed by a fixed key string with SHA-256, and Base64-encodes
    * the 32-byte digest into 44 characters. It sends that together with the PIN. The result is
    * checked before the type, so an error reply reports its code instead of a type mismatch. Both
    * getBytes calls use the platform default charset.
    */
   protected void loginTimeAdmin(Socket socket, String clientId, String pin) throws Exception {
      // === get Challenge
      TseGetChallengeFunction tseGetChallenge = new TseGetChallengeFunction(
            new TseGetChallengeInput(clientId));
      TseResponse response = this.transact(socket, tseGetChallenge);
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("getChallenge: " + response.getResult());
      }
      if (!(response instanceof TseGetChallengeResponse)) {
         throw new IOException("getChallenge: invalid response");
      }
      TseGetChallengeResponse tseGetChallengeResponse = (TseGetChallengeResponse) response;
      String challenge = tseGetChallengeResponse.getOutput().getChallenge();
      
      // === create hash
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(challenge.getBytes());
      md.update("EPSONKEY".getBytes());
      String hash = new String(Base64.getEncoder().encode(md.digest()));
      
      // === Log in as TimeAdmin
      TseAuthenticateUserForTimeAdminFunction tseAuthenticateUserForTimeAdminFunction = new TseAuthenticateUserForTimeAdminFunction(
            new TseAuthenticateUserForTimeAdminInput(clientId, pin, hash));
      response = this.transact(socket, tseAuthenticateUserForTimeAdminFunction);
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("TimeAdminLogin: " + response.getResult());
      }
   }

   /**
    * Same hash scheme, authenticating the host as Administrator without a PIN. Unlike the other
    * logins, the challenge reply's result code is not checked, only its type.
    */
   protected void loginHost(Socket socket) throws Exception {
      // === get Challenge
      TseGetChallengeFunction tseGetChallenge = new TseGetChallengeFunction(
            new TseGetChallengeInput("Administrator"));
      TseResponse response = this.transact(socket, tseGetChallenge);
      if (!(response instanceof TseGetChallengeResponse)) {
         throw new IOException("getChallenge: invalid response");
      }
      TseGetChallengeResponse tseGetChallengeResponse = (TseGetChallengeResponse) response;
      String challenge = tseGetChallengeResponse.getOutput().getChallenge();
      
      // === erzeuge Hash
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(challenge.getBytes());
      md.update("EPSONKEY".getBytes());
      String hash = new String(Base64.getEncoder().encode(md.digest()));
      
      TseAuthenticateHostFunction tseAuthenticateHostFunction = new TseAuthenticateHostFunction(
            new TseAuthenticateHostInput("Administrator", hash));
      response = this.transact(socket, tseAuthenticateHostFunction);
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("TimeAdminLogin: " + response.getResult());
      }
   }

   /**
    * Sends the current instant as UTC at second precision. Every caller here first logs in as time
    * admin on the same socket. A local formatter is used, so the shared tseDateFormat is not
    * touched.
    */
   protected void setTime(Socket socket, String clientId) throws Exception {
      // === set time for client
      Date date = new Date();
      final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
      SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT);
      TimeZone utc = TimeZone.getTimeZone("UTC");
      sdf.setTimeZone(utc);
      String time = sdf.format(date);
      TseResponse response = this.transact(socket,
            new TseUpdateTimeFunction(new TseUpdateTimeInput(clientId, time, true)));
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("SetTime: " + response.getResult());
      }
   }

   /**
    * Returns the number of this client's last transaction. The backup handler skips the export
    * entirely when that number is null.
    */
   protected Long getLastTransactionNumber(Socket socket, String clientId) throws Exception {
      TseResponse response = this.transact(socket,
            new TseGetLastTransactionResponseFunction(new TseGetLastTransactionResponseInput(clientId)));
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("getLastTransactionResponse: " + response.getResult());
      }
      if (!(response instanceof TseGetLastTransactionResponseResponse)) {
         throw new IOException("Invalid Response: " + response);
      }
      TseGetLastTransactionResponseResponse tResponse = (TseGetLastTransactionResponseResponse) response;
      return tResponse.getOutput().getTransactionNumber();
   }

   /**
    * Closes any export left open on the device, without checking that reply, then starts an
    * archive export of everything and streams it into the file.
    */
   protected void backupTar(Socket socket, String clientId, File f) throws Exception {
      // === finalize any export
      this.transact(socket, new TseFinalizeExportFunction(new TseFinalizeExportInput(false)));
      // === Initialize export
      TseResponse response1 = this.transact(socket, new TseArchiveExportFunction(new TseArchiveExportInput()));
      if (!response1.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("backupTar: " + response1.getResult());
      }
      // === write export to local file
      this.backupTar(socket, f);
   }

   /**
    * Same sequence, but the export is limited to the client's transactions from start to end
    * number, both passed as given.
    */
   protected void backupTar(Socket socket, String clientId, Long startTransactionNumber, Long endTransactionNumber, File f)
         throws Exception {
      // === finalize any export
      this.transact(socket, new TseFinalizeExportFunction(new TseFinalizeExportInput(false)));
      // === Initialize export
      TseResponse response1 = this.transact(socket,
            new TseExportFilteredByTransactionNumberIntervalFunction(new TseExportFilteredByTransactionNumberIntervalInput(clientId,
                  startTransactionNumber, endTransactionNumber)));
      if (!response1.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("backupTar: " + response1.getResult());
      }
      // === write export to local file
      this.backupTar(socket, f);
   }

   /**
    * Streams the open export into the file and returns the bytes written. If the parser holds no
    * partial reply, a data request is sent; otherwise the next frame is read unsent until the
    * reply is complete. SEARCHING waits 1 s and asks again, up to 1000 times. INCOMPLETE appends a
    * chunk, COMPLETE appends the last one and finalizes with true, and any other status or error
    * ends the loop. Failure finalizes with false and leaves the partial file on disk.
    */
   private long backupTar(Socket socket, File f) throws Exception {
      EpsonSocketTseConnectionTest.TseGetExportDataResponseJsonParser parser = new EpsonSocketTseConnectionTest.TseGetExportDataResponseJsonParser(this.gson);
      
      boolean exported = false;
      long size = 0L;
      int retries = 0;
      // Holds the time of the last progress, not a deadline. The logged TIMEOUT value is 60000
      // minus the time since then; 15 s without progress logs 45000.
      long timeout = System.currentTimeMillis();
      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(f);
         while (retries < 1000) {
            byte[] data;
            if (parser.isReady()) {
               data = this.transactData(socket, new TseGetExportDataFunction());
            } else {
               data = this.transactData(socket);
            }
            parser.parse(data);
            if (parser.isReady()) {
               TseGetExportDataResponse tseGetExportDataResponse = parser.toTseGetExportDataResponse();
               if (tseGetExportDataResponse.getResult().equals("EXECUTION_OK")) {
                  String exportStatus = tseGetExportDataResponse.getOutput().getExportStatus();
                  logTse("[" + tseDateFormat.format(new Date()) + "] BACKUP (STATUS=" + exportStatus
                        + ") (RETRIES=" + retries + ") (TIMEOUT="
                        + (60000L - (System.currentTimeMillis() - timeout)) + ") (DATA="
                        + tseGetExportDataResponse.getOutput().getExportData().length() + ")");
                  if (exportStatus.equalsIgnoreCase("EXPORT_INCOMPLETE_SEARCHING")) {
                     try {
                        Thread.sleep(1000);
                     } catch (InterruptedException e) {
                        // interrupt ignorieren
                     }
                     parser.reset();
                     ++retries;
                     timeout = System.currentTimeMillis();
                  } else if (exportStatus.equalsIgnoreCase("EXPORT_INCOMPLETE")) {
                     // Chunks arrive Base64-encoded inside the JSON and are decoded before
                     // writing, so size counts decoded bytes.
                     byte[] exportData = Base64.getDecoder().decode(tseGetExportDataResponse.getOutput().getExportData().getBytes());
                     fos.write(exportData);
                     size += exportData.length;
                     fos.flush();
                     parser.reset();
                     timeout = System.currentTimeMillis();
                  } else if (exportStatus.equalsIgnoreCase("EXPORT_COMPLETE")) {
                     byte[] exportData = Base64.getDecoder().decode(tseGetExportDataResponse.getOutput().getExportData().getBytes());
                     fos.write(exportData);
                     size += exportData.length;
                     fos.flush();
                     fos.close();
                     parser.reset();
                     this.transact(socket, new TseFinalizeExportFunction(new TseFinalizeExportInput(true)));
                     exported = true;
                     return size;
                  } else {
                     break;
                  }
               } else {
                  break;
               }
            }
            // Aborts once 60 s pass with no chunk and no SEARCHING reply, because every such reply
            // resets the progress time.
            if (System.currentTimeMillis() - timeout > 60000L) {
               break;
            }
         }
      } finally {
         // Only the abort paths get here with exported false. Finalizing with false closes the
         // export on the device, and close errors are ignored.
         if (!exported) {
            try {
               this.transact(socket, new TseFinalizeExportFunction(new TseFinalizeExportInput(false)));
            } catch (IOException e) {
               System.err.println(e.getMessage());
            }
            if (fos != null) {
               try {
                  fos.close();
               } catch (IOException e) {
                  // ignore
               }
            }
         }
      }
      throw new IOException("backupTar: timed out");
   }

   /**
    * Signs one message as a start-then-finish transaction pair. Start sends empty fields except
    * the client. Finish sends the started transaction's number, the message as Base64 of its UTF-8
    * bytes, and the type. Log times are parsed as UTC seconds. The signature is recoded from
    * standard to URL-safe Base64 without padding; for example, "+/8=" becomes "-_8". A signature
    * counter above Integer.MAX_VALUE wraps when narrowed by intValue.
    */
   protected TseTransactionResult transact(Socket socket, String clientId, String messageType, String message) throws Exception {
      // === start transaction
      TseResponse response = this.transact(socket,
            new TseStartTransactionFunction(new TseStartTransactionInput(clientId, "", "", "")));
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("Start Trans: " + response.getResult());
      }
      if (!(response instanceof TseStartTransactionResponse)) {
         throw new IOException("Invalid Response: " + response);
      }
      TseStartTransactionResponse stResponse = (TseStartTransactionResponse) response;
      
      // === finish transaction
      String messageBase64 = new String(Base64.getEncoder().encode(message.getBytes(StandardCharsets.UTF_8)));
      TseResponse response2 = this.transact(socket, new TseFinishTransactionFunction(new TseFinishTransactionInput(clientId, stResponse.getOutput().getTransactionNumber(), messageBase64, messageType, "")));
      if (!response2.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("Start Trans: " + response2.getResult());
      }
      if (!(response2 instanceof TseFinishTransactionResponse)) {
         throw new IOException("Invalid Response: " + response2);
      }
      TseFinishTransactionResponse ftResponse = (TseFinishTransactionResponse) response2;

      // === transformiere response
      TseTransactionResult tseTransactionResult = new TseTransactionResult();
      tseTransactionResult.setStartTs(tseDateFormat.parse(stResponse.getOutput().getLogTime()));
      tseTransactionResult.setEndTs(tseDateFormat.parse(ftResponse.getOutput().getLogTime()));
      tseTransactionResult.setSignatureCount(ftResponse.getOutput().getSignatureCounter().intValue());
      tseTransactionResult.setTransactionNo(stResponse.getOutput().getTransactionNumber());
      tseTransactionResult.setSignature(Base64.getUrlEncoder().withoutPadding()
            .encodeToString(Base64.getDecoder().decode(ftResponse.getOutput().getSignature().getBytes())));
      return tseTransactionResult;
   }

   /**
    * Any result other than EXECUTION_OK is thrown as an IOException with the device's result code.
    */
   protected void registerClient(Socket socket, String clientId) throws Exception {
      // === register new Client in TSE
      TseResponse response = this.transact(socket, new TseRegisterClientFunction(new TseRegisterClientInput(clientId)));
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("Start Trans: " + response.getResult());
      }
   }

   /**
    * Same challenge and hash scheme as loginTimeAdmin, for the Administrator user with the PIN. It
    * must precede listing clients, registering a client and starting exports on the same socket.
    */
   protected void loginAdministrator(Socket socket, String pin) throws Exception {
      // === get Challenge
      TseGetChallengeFunction tseGetChallenge = new TseGetChallengeFunction(
            new TseGetChallengeInput("Administrator"));
      TseResponse response = this.transact(socket, tseGetChallenge);
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("getChallenge: " + response.getResult());
      }
      if (!(response instanceof TseGetChallengeResponse)) {
         throw new IOException("getChallenge: invalid response");
      }
      TseGetChallengeResponse tseGetChallengeResponse = (TseGetChallengeResponse) response;
      String challenge = tseGetChallengeResponse.getOutput().getChallenge();
      
      // === create hash
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(challenge.getBytes());
      md.update("EPSONKEY".getBytes());
      String hash = new String(Base64.getEncoder().encode(md.digest()));
      
      // === Log in as Admin
      TseAuthenticateUserForAdminFunction tseAuthenticateUserForAdminFunction = new TseAuthenticateUserForAdminFunction(
            new TseAuthenticateUserForAdminInput("Administrator", pin, hash));
      response = this.transact(socket, tseAuthenticateUserForAdminFunction);
      if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
         throw new IOException("TimeAdminLogin: " + response.getResult());
      }
   }

   /**
    * The same PIN fills both PIN parameters of the setup input. transact logs only the class name,
    * and the reply is returned unchecked.
    */
   protected TseResponse setup(Socket socket, String puk, String pin) throws Exception {
      // === setup TSE
      TseSetupFunction tseSetup = new TseSetupFunction(
         new TseSetupInput(puk, pin, pin) 
      );
      return this.transact(socket, tseSetup);
   }
   
   /**
    * The reply is returned without checking its result.
    */
   protected TseResponse factoryReset(Socket socket) throws Exception {
      // === factory reset TSE
      TseFactoryResetFunction f = new TseFactoryResetFunction();
      return this.transact(socket, f);
   }
   
   /**
    * Copies storage information into the cache under its lock. Version and time format are fixed
    * strings, and the expiry date is parsed as UTC. Serial number and public key are recoded from
    * standard to URL-safe Base64 with padding kept, whereas transaction results drop it. A
    * ParseException leaves fields set before it updated and the rest unchanged.
    */
   private void cacheTseInformation(EpsonInfo i) throws ParseException {
      if (i != null) {
         synchronized (cacheTseStatus) {
            cacheTseStatus.setVersion("1.0.0");
            cacheTseStatus.setTimeFormat("unixTime");
            cacheTseStatus.setCertificateExpirationDate(tseDateFormat.parse(i.getTseInformation().getCertificateExpirationDate()));
            cacheTseStatus.setRemainingSignatures(i.getTseInformation().getRemainingSignatures());
            cacheTseStatus.setSerialNumber(Base64.getUrlEncoder().encodeToString(Base64.getDecoder().decode(i.getTseInformation().getSerialNumber())));
            cacheTseStatus.setSignatureAlgorithm(i.getTseInformation().getSignatureAlgorithm());
            cacheTseStatus.setPublicKey(Base64.getUrlEncoder().encodeToString(Base64.getDecoder().decode(i.getTseInformation().getTsePublicKey())));
         }
      }
   }
   
   /**
    * Current worker state: 0 idle, 1 info, 2 setup, 3 register client, 4 self test, 5 set time.
    * Only the worker thread reads or writes it.
    */
   private int state = 0;
   /**
    * Due times in epoch milliseconds. Starting at 0 makes all three due, so the first idle pass
    * goes to info.
    */
   private long nextInfo = 0L;
   private long nextSelfTest = 0L;
   private long nextSetTime = 0L;
   private int prevState = 0;
   
   /**
    * Each state method sets its fallback successor first and overwrites it only on success, so an
    * exception still moves the machine on. Only idle waits (50 ms); every other state spends its
    * time in device exchanges.
    */
   @Override
   public void run() {
      logTse("EPSON UP");
      state = 0;
      nextInfo = 0L;
      nextSelfTest = 0L;
      nextSetTime = 0L;
      prevState = 0;
      while (true) {
         if (stop) {
            logTse("EPSON DOWN");
            return;
         }
         if (state != prevState) {
            prevState = state;
         }
         switch (state) {
         case 0:
            this.stateIdle();
            break;
         case 1:
            this.stateInfo();
            break;
         case 2:
            this.stateSetup();
            break;
         case 3:
            this.stateRegisterClient();
            break;
         case 4:
            this.stateSelfTest();
            break;
         case 5:
            this.stateSetTime();
            break;
         }
      }
   }

   /**
    * Periodic work has priority over queued commands, in the order info, self test, time. For
    * example, on a fresh start with an uninitialised device the trace is idle, info, setup,
    * register, info, idle, self test, set time, idle. Only then is the queue served.
    */
   private void stateIdle() {
      if (nextInfo < System.currentTimeMillis()) {
         state = 1;
         return;
      }
      if (nextSelfTest < System.currentTimeMillis()) {
         state = 4;
         return;
      }
      if (nextSetTime < System.currentTimeMillis()) {
         state = 5;
         return;
      }
      Object command = null;
      synchronized (queue) {
         if (queue.size() > 0) {
            command = queue.remove(0);
         } else {
            try {
               // Waits at most 50 ms so the due times are rechecked; a notify from sendCommand or
               // close ends it sooner.
               queue.wait(50L);
            } catch (InterruptedException e) {
               // ignoriere
            }
         }
      }
      if (command != null) {
         // Transaction path on its own socket: refresh and cache storage info, self test only if
         // the device says it has not passed, always log in as time admin, set the time only if
         // the device reports it invalid, then sign. Public key and serial number are added as
         // URL-safe Base64 without padding. Any failure is printed and no result is handed over by
         // this path.
         if (command instanceof TseTransaction) {
            TseTransaction tseTransaction = (TseTransaction) command;
            Socket socket = null;
            try {
               try {
                  socket = new Socket(host, port);
                  socket.setSoTimeout(1000);
                  this.enableTseAccess(socket);
                  try {
                     EpsonInfo i = this.getEpsonInfo(socket);
                     cacheTseInformation(i);
                     if (!i.hasPassedSelfTest()) {
                        this.epsonSelfTest(socket);
                        nextSelfTest = System.currentTimeMillis() + MILLIS_BETWEEN_SELF_TEST;
                     }
                     this.loginTimeAdmin(socket, clientId, pin);
                     if (!i.hasValidTime()) {
                        this.setTime(socket, clientId);
                     }
                     nextSetTime = System.currentTimeMillis() + MILLIS_BETWEEN_SET_TIME;
                     TseTransactionResult tseTransactionResult = this.transact(socket, clientId, tseTransaction.getType(), tseTransaction.getData());
                     tseTransactionResult.setPublicKey(Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(i.getTseInformation().getTsePublicKey().getBytes())));
                     tseTransactionResult.setSignatureAlgorithm(i.getTseInformation().getSignatureAlgorithm());
                     tseTransactionResult.setTimeFormat("unixTime");
                     tseTransactionResult.setSerialNo(Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(i.getTseInformation().getSerialNumber().getBytes())));
                     tseTransaction.setTseTransactionResult(tseTransactionResult);
                  } catch (Exception e) {
                     System.err.println(e.getMessage());
                  } finally {
                     this.disableTseAccess(socket);
                  }
               } catch (Exception e) {
                  System.err.println(e.getMessage());
               }
               return;
            } finally {
               // wakes the waiting caller, keeping the result handed over above
               tseTransaction.setTseTransactionResult(tseTransaction.getTseTransactionResult());
               if (socket != null) {
                  try {
                     socket.close();
                  } catch (IOException e) {
                     // ignoriere
                  }
               }
            }
         } else if (command instanceof TseCmdBackupTar) {
            // Backup path: self test and time update only when the device needs them, then
            // administrator login and the last transaction number as the export's end. The stored
            // lastState is that end number as eight big-endian bytes. For example, lastState 120
            // with last transaction 150 exports 120 to 150 and returns no 121 with lastState 150.
            // A null or zero lastState gives a full export, and no transactions gives no response.
            TseCmdBackupTar tseCmdBackupTar = (TseCmdBackupTar) command;
            Socket socket = null;
            try {
               try {
                  socket = new Socket(host, port);
                  socket.setSoTimeout(1000);
                  this.enableTseAccess(socket);
                  try {
                     EpsonInfo i = this.getEpsonInfo(socket);
                     cacheTseInformation(i);
                     if (!i.hasPassedSelfTest()) {
                        this.epsonSelfTest(socket);
                        nextSelfTest = System.currentTimeMillis() + MILLIS_BETWEEN_SELF_TEST;
                     }
                     if (!i.hasValidTime()) {
                        this.loginTimeAdmin(socket, clientId, pin);
                        this.setTime(socket, clientId);
                        nextSetTime = System.currentTimeMillis() + MILLIS_BETWEEN_SET_TIME;
                     }
                     this.loginAdministrator(socket, pin);
                     Long transactionNo = this.getLastTransactionNumber(socket, clientId);
                     if (transactionNo != null) {
                        Long startNo = 0L;
                        byte[] lastState = tseCmdBackupTar.getLastState();
                        if (lastState != null) {
                           try {
                              startNo = bytesToLong(lastState);
                           } catch (IOException e) {
                              // defekter lastState, dann full backup
                           }
                        }
                        File backupFile = tseCmdBackupTar.getFile();
                        // FULLBACKUP
                        Long endNo = transactionNo;
                        if (startNo == 0L) {
                           logTse("BACKUP (CLIENT=" + clientId + ") (FULLBACKUP)");
                           this.backupTar(socket, clientId, backupFile);
                        } else {
                           logTse("BACKUP (CLIENT=" + clientId + ") (FROM=" + startNo + ", TO="
                              + endNo + ") (FILE=" + backupFile + ") STARTED");
                           this.backupTar(socket, clientId, startNo, endNo, backupFile);
                        }
                        TseCmdBackupTarResponse resp = new TseCmdBackupTarResponse();
                        resp.setNo(startNo + 1L);
                        resp.setLastState(longToBytes(endNo));
                        tseCmdBackupTar.setTseCmdBackupTarResponse(resp);
                     }
                  } catch (Exception e) {
                     System.err.println(e.getMessage());
                  } finally {
                     this.disableTseAccess(socket);
                  }
               } catch (Exception e) {
                  System.err.println(e.getMessage());
               }
            } finally {
               // wakes the waiting caller, keeping the response handed over above
               tseCmdBackupTar.setTseCmdBackupTarResponse(tseCmdBackupTar.getTseCmdBackupTarResponse());
               if (socket != null) {
                  try {
                     socket.close();
                  } catch (IOException e) {
                     // ignoriere
                  }
               }
            }
         }
      }
   }

   private void stateInfo() {
      // Idle is the fallback, so a failure returns to normal work and the info check is retried
      // only when nextInfo comes due.
      state = 0;
      Socket socket = null;
      try {
         try {
            socket = new Socket(host, port);
            socket.setSoTimeout(1000);
            this.enableTseAccess(socket);
            try {
               EpsonInfo i = this.getEpsonInfo(socket);
               cacheTseInformation(i);
               // Same test as EpsonInfo.isSetupRequired: an uninitialised device goes to setup
               // before anything else.
               if (i.getTseInformation().getTseInitializationState() != null && i.getTseInformation().getTseInitializationState().equalsIgnoreCase("UNINITIALIZED")) {
                  state = 2;
                  return;
               }
               if (!i.hasPassedSelfTest()) {
                  state = 4;
                  return;
               }
               // Administrator login is needed for the client list; a missing client id sends the
               // machine to registration.
               this.loginAdministrator(socket, pin);
               HashSet<String> registeredClientIds = this.listRegisteredClientIds(socket);
               if (registeredClientIds.contains(clientId)) {
                  return;
               }
               state = 3;
            } catch (Exception e) {
               System.err.println(e.getMessage());
            } finally {
               this.disableTseAccess(socket);
            }
         } catch (Exception e) {
            System.err.println(e.getMessage());
         }
      } finally {
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException e) {
               // ignoriere
            }
         }
         // Set in finally, so success and failure both schedule the next info run 900 000 ms (15
         // minutes) later.
         nextInfo = System.currentTimeMillis() + 900000L;
      }
   }
   
   private void stateSetup() {
      // Registration follows whether or not setup succeeded; setup failures are only printed.
      state = 3;
      Socket socket = null;
      try {
         socket = new Socket(host, port);
         socket.setSoTimeout(1000);
         this.enableTseAccess(socket);
         try {
            this.setup(socket, puk, pin);
         } catch (Exception e) {
            System.err.println(e.getMessage());
         } finally {
            this.disableTseAccess(socket);
         }
      } catch (Exception e) {
         System.err.println(e.getMessage());
      } finally {
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException e) {
               // ignoriere
            }
         }
      }
   }

   private void stateRegisterClient() {
      // On failure the machine moves on to setting the time; on success it returns to info, which
      // checks the registration again.
      state = 5; // SetTime
      Socket socket = null;
      try {
         socket = new Socket(host, port);
         socket.setSoTimeout(1000);
         this.enableTseAccess(socket);
         try {
            this.loginAdministrator(socket, pin);
            this.registerClient(socket, clientId);
            state = 1; // Info
         } finally {
            this.disableTseAccess(socket);
         }
      } catch (Exception e) {
         System.err.println(e.getMessage());
      } finally {
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException e) {
               // ignoriere
            }
         }
      }
   }

   private void stateSelfTest() {
      // On failure the machine goes to info and nextSelfTest stays due, so idle selects the self
      // test again right after info.
      state = 1; // Info
      Socket socket = null;
      try {
         socket = new Socket(host, port);
         socket.setSoTimeout(1000);
         this.enableTseAccess(socket);
         try {
            this.epsonSelfTest(socket);
            // On success the time is pushed next and the following self test is scheduled an hour
            // later.
            state = 5; // SetTime
            nextSelfTest = System.currentTimeMillis() + MILLIS_BETWEEN_SELF_TEST;
         } finally {
            this.disableTseAccess(socket);
         }
      } catch (Exception e) {
         System.err.println(e.getMessage());
      } finally {
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException e) {
               // ignoriere
            }
         }
      }
   }

   private void stateSetTime() {
      // Failure leads to info, and the still-due nextSetTime brings the machine back here from
      // idle; success returns to idle and schedules the next push 30 minutes later.
      state = 1; // Info
      Socket socket = null;
      try {
         socket = new Socket(host, port);
         socket.setSoTimeout(1000);
         this.enableTseAccess(socket);
         try {
            this.loginTimeAdmin(socket, clientId, pin);
            this.setTime(socket, clientId);
            state = 0;
            nextSetTime = System.currentTimeMillis() + MILLIS_BETWEEN_SET_TIME;
         } finally {
            this.disableTseAccess(socket);
         }
      } catch (Exception e) {
         System.err.println(e.getMessage());
      } finally {
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException e) {
               // ignoriere
            }
         }
      }
   }

   /**
    * Writes the value as eight big-endian bytes; null gives null. For example, 300 becomes 00 00
    * 00 00 00 00 01 2C.
    */
   protected static byte[] longToBytes(Long no) {
      if (no == null) {
         return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write((int)((no >> 56) & 0xFFL));
      out.write((int)((no >> 48) & 0xFFL));
      out.write((int)((no >> 40) & 0xFFL));
      out.write((int)((no >> 32) & 0xFFL));
      out.write((int)((no >> 24) & 0xFFL));
      out.write((int)((no >> 16) & 0xFFL));
      out.write((int)((no >> 8) & 0xFFL));
      out.write((int)(no & 0xFFL));
      return out.toByteArray();
   }

   /**
    * Inverse of longToBytes for eight-byte arrays: bytes ending 01 2C give 256 + 44 = 300. A
    * shorter array yields 0xFF for each missing byte, because read returns -1 and the mask keeps
    * its low eight bits. Only the first eight bytes are read.
    */
   protected static Long bytesToLong(byte[] bytes) throws IOException {
      if (bytes == null) {
         return null;
      }
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      long l = ((long) (in.read() & 0xFF)) << 56;
      l += ((long) (in.read() & 0xFF)) << 48;
      l += ((long) (in.read() & 0xFF)) << 40;
      l += ((long) (in.read() & 0xFF)) << 32;
      l += ((long) (in.read() & 0xFF)) << 24;
      l += (in.read() & 0xFF) << 16;
      l += (in.read() & 0xFF) << 8;
      l += (in.read() & 0xFF);
      return l;
   }

}
