package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.mibetix.tse.TseAuthenticateHostInput;
import de.mibetix.tse.TseAuthenticateUserForAdminInput;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminInput;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseDeauthenticateHostInput;
import de.mibetix.tse.TseGetChallengeInput;
import de.mibetix.tse.TseGetChallengeResponse;
import de.mibetix.tse.TseLogOutForAdminInput;
import de.mibetix.tse.TseLogOutForTimeAdminInput;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.stub.EpsonTseStub;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Epson jobs by HTTP against the servlet in Tomcat, with the device stand-in on a free port.
 */
class EpsonJobsTest {
   /**
    * Static, so one directory is the server's base for the whole class; the stored configuration
    * is read back from its config subfolder.
    */
   @TempDir
   static File dir;
   static EpsonTseStub device;
   static TsesatTomcat web;

   @BeforeAll
   static void start() throws Exception {
      // Port 0 lets the device bind any free port, which getPort() reports afterwards.
      device = new EpsonTseStub(0);
      // The device serves on its own thread, so the test thread can act as its client.
      new Thread(device).start();
      web = new TsesatTomcat(dir);
   }

   @AfterAll
   static void stop() throws Exception {
      // Closed in the reverse order of start-up: the server first, then the device.
      web.close();
      device.close();
   }

   static JsonObject configure(String mountPoint) throws Exception {
      // Always configures client POS1. The mount point is pasted into the JSON literal unescaped,
      // so it must not contain quote characters.
      return web.post("configure", "json",
            "{\"type\":\"epson\",\"mountPoint\":\"" + mountPoint + "\",\"clientId\":\"POS1\"}");
   }

   static String device() {
      // host:port form; configure stores exactly this string as mountPoint.
      return "127.0.0.1:" + device.getPort();
   }

   /** Waits until the device is set up, self-tested, has its time and POS1 registered. */
   static void awaitUpkeep() throws Exception {
      // Used only to query the device. connect() is never called on it; each check opens its own
      // socket.
      EpsonSocketTseConnection2 probe = new EpsonSocketTseConnection2("127.0.0.1", device.getPort(), "POS1");
      // Polls the lambda until it returns true.
      TsesatTomcat.await(() -> {
         try (Socket socket = new Socket("127.0.0.1", device.getPort())) {
            // One-second read timeout, so a silent device fails this attempt instead of blocking
            // the poll.
            socket.setSoTimeout(1000);
            // Access is enabled before the queries and disabled after them on the same socket. If
            // a query throws, the disable is skipped, but try-with-resources still closes the
            // socket.
            probe.enableTseAccess(socket);
            EpsonSocketTseConnection2.EpsonInfo i = probe.getEpsonInfo(socket);
            // All four conditions must hold in the same attempt; any one missing makes await try
            // again.
            boolean done = !i.isSetupRequired() && i.hasPassedSelfTest() && i.hasValidTime()
                  && probe.listRegisteredClientIds(socket).contains("POS1");
            probe.disableTseAccess(socket);
            return done;
         }
      });
   }

   @Test
   void configureStoresSettingsAndShowsTheDevice() throws Exception {
      JsonObject status = configure(device());
      assertTrue(status.get("configured").getAsBoolean());
      assertTrue(status.get("connected").getAsBoolean());
      Properties p = new Properties();
      try (FileInputStream in = new FileInputStream(new File(dir, "config/tse.properties"))) {
         p.load(in);
      }
      assertEquals(device(), p.getProperty("mountPoint"));
      // Device values reach the status only after configure returns, so the test waits for
      // serialNumber before reading them.
      TsesatTomcat.await(() -> web.get("status").has("serialNumber"));
      status = web.get("status");
      assertEquals("SHA256withECDSA", status.get("signatureAlgorithm").getAsString());
      assertEquals(32, Base64.getUrlDecoder().decode(status.get("serialNumber").getAsString()).length);
      assertTrue(status.has("publicKey") && status.has("certificateExpirationDate"));
      assertTrue(status.get("remainingSignatures").getAsLong() > 0);

      // Reconfiguring with the bare address turns configured off again, so each test configures
      // the device itself first.
      assertFalse(configure("127.0.0.1").get("configured").getAsBoolean());
   }

   @Test
   void workerSetsUpSelfTestsRegistersAndSetsTime() throws Exception {
      configure(device());
      // Passes once the device is fully prepared; reaching the end is the assertion.
      awaitUpkeep();
   }

   @Test
   void transactSignsWithConsecutiveNumbers() throws Exception {
      configure("127.0.0.1");
      // Before the device is configured, a transaction answers code -3.
      assertEquals(-3, web.transact("POS1", "Beleg 0").get("code").getAsInt());

      configure(device());
      JsonObject first = web.transact("POS1", "Beleg 1");
      JsonObject second = web.transact("POS1", "Beleg 2");
      assertEquals(0, second.get("code").getAsInt());
      // Two calls in a row for the same client get consecutive numbers, whatever earlier tests
      // used.
      assertEquals(first.get("tseTransaction").getAsLong() + 1, second.get("tseTransaction").getAsLong());
      assertEquals("POS1", second.get("posId").getAsString());
      TsesatTomcat.assertSigned(second, "POS1", "Beleg 2");
   }

   @Test
   void backupWritesTarAndNextBackupStartsAtItsState(@TempDir File backups) throws Exception {
      configure(device());
      long before = web.transact("POS1", "Beleg A").get("tseTransaction").getAsLong();
      long last = web.transact("POS1", "Beleg B").get("tseTransaction").getAsLong();
      File tar = web.backup("POS1", backups);
      // Formats the current year and month as yyyy-MM; the tar's grandparent folder must carry
      // that name.
      String month = String.format("%1$tY-%1$tm", new java.util.Date());
      assertEquals(month, tar.getParentFile().getParentFile().getName());
      // The name ends in the last transaction number as 16 uppercase hex digits; for example, 258
      // gives 0000000000000102.
      assertTrue(tar.getName().matches("POS1_[-0-9]+_" + String.format("%016X", last) + "\\.tar"), tar.getName());
      // Entries are named by transaction number, and the earlier transaction's finish record must
      // be in the first tar.
      assertTrue(TsesatTomcat.entries(tar).stream().anyMatch(n -> n.contains("_No-" + before + "_Finish")));

      long next = web.transact("POS1", "Beleg C").get("tseTransaction").getAsLong();
      tar = web.backup("POS1", backups);
      // Named after the newer transaction, which shows the second backup resumed from the stored
      // last state.
      assertTrue(tar.getName().endsWith("_" + String.format("%016X", next) + ".tar"), tar.getName());
      List<String> entries = TsesatTomcat.entries(tar);
      assertTrue(entries.stream().anyMatch(n -> n.contains("_No-" + next + "_Finish")));
      // No record of the earlier transaction is exported a second time.
      assertTrue(entries.stream().noneMatch(n -> n.contains("_No-" + before + "_")), entries.toString());

      File none = new File(backups, "none");
      configure("127.0.0.1");
      // Without a device, the backup answers -3 and creates no files in the target directory.
      assertEquals(-3, web.post("backup", "clientId", "POS1", "directory", none.getPath()).get("code").getAsInt());
      assertEquals(0, TsesatTomcat.files(none).size());
   }

   /** Once the worker has answered a later command, it is done with the earlier ones. */
   @Test
   void workerLeavesTheResultsItHandedOver(@TempDir File backups) throws Exception {
      configure(device());
      awaitUpkeep();
      EpsonSocketTseConnection2 tse = new EpsonSocketTseConnection2("127.0.0.1", device.getPort(), "POS1");
      tse.connect();
      try {
         TseTransaction first = new TseTransaction();
         first.setType("Kassenbeleg-V1");
         first.setData("Beleg D");
         tse.sendCommand(first);
         TseCmdBackupTar backup = new TseCmdBackupTar();
         backup.setFile(new File(backups, "POS1.tar"));
         tse.sendCommandWait(backup);
         TseTransaction next = new TseTransaction();
         next.setType("Kassenbeleg-V1");
         next.setData("Beleg E");
         tse.sendCommand(next);
         assertNotNull(next.getTseTransactionResult());
         // first was only sent and never waited on, yet its result must be present because a later
         // command has been answered.
         assertNotNull(first.getTseTransactionResult());
         assertNotNull(backup.getTseCmdBackupTarResponse());
      } finally {
         // In finally, so the connection is closed even when an assertion fails.
         tse.close();
      }
   }

   @Test
   void typedCallsReachTheDevice() throws Exception {
      configure(device());
      awaitUpkeep();
      EpsonSocketTseConnection2 tse = new EpsonSocketTseConnection2("127.0.0.1", device.getPort(), "POS1");
      // The connection's shared PIN constant, used for both the admin and the time admin login.
      String pin = EpsonSocketTseConnection2.pin;
      assertEquals("EXECUTION_OK", tse.authenticateUserForAdmin(
            new TseAuthenticateUserForAdminInput("Administrator", pin, answer(tse, "Administrator"))).getResult());
      // A wrong PIN with a fresh, valid challenge answer must be refused.
      assertNotEquals("EXECUTION_OK", tse.authenticateUserForAdmin(
            new TseAuthenticateUserForAdminInput("Administrator", "0000", answer(tse, "Administrator"))).getResult());
      // The time admin login uses the client id as the user, both for the challenge and for the
      // login.
      assertEquals("EXECUTION_OK", tse.authenticateUserForTimeAdmin(
            new TseAuthenticateUserForTimeAdminInput("POS1", pin, answer(tse, "POS1"))).getResult());
      assertEquals("EXECUTION_OK", tse.authenticateHost(
            new TseAuthenticateHostInput("Administrator", answer(tse, "Administrator"))).getResult());
      assertEquals("EXECUTION_OK", tse.logOutUserForAdmin(new TseLogOutForAdminInput()).getResult());
      assertEquals("EXECUTION_OK", tse.logOutUserForTimeAdmin(new TseLogOutForTimeAdminInput("POS1")).getResult());
      assertEquals("EXECUTION_OK", tse.deauthenticateHost(new TseDeauthenticateHostInput("Administrator")).getResult());
   }

   /** Gets a challenge and answers it as the connection's own logins do. */
   private static String answer(EpsonSocketTseConnection2 tse, String userId) throws Exception {
      // Each login needs its own challenge, so answer() is called once per login.
      TseGetChallengeResponse r = tse.getChallenge(new TseGetChallengeInput(userId));
      assertEquals("EXECUTION_OK", r.getResult());
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // The digest covers the challenge bytes followed by the key bytes, both UTF-8, and is sent
      // as standard Base64 with padding.
      md.update(r.getOutput().getChallenge().getBytes(StandardCharsets.UTF_8));
      md.update("EPSONKEY".getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(md.digest());
   }
}
