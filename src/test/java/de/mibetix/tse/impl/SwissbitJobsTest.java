/*
 * Drives the Swissbit jobs end to end over HTTP. One embedded Tomcat is started once, before all
 * tests, with the subfolder "stick" of the class's temporary folder as the mount point. Each test
 * first posts configure and then transact or backup, and reads the JSON answers. The tests share
 * the Tomcat, the stick folder and whatever is written into it, so their results depend on earlier
 * calls. For that reason the assertions compare values only against one another, never against
 * fixed counts.
 */
package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Swissbit jobs by HTTP against the servlet in Tomcat, with a temporary folder as the stick.
 */
class SwissbitJobsTest {
   /**
    * Static, so one folder serves every test of the class and is removed after the last one.
    */
   @TempDir
   static File dir;
   static File stick;
   static TsesatTomcat web;

   @BeforeAll
   static void start() throws Exception {
      stick = new File(dir, "stick");
      stick.mkdirs();
      // Tomcat's base lies inside dir, so the configuration that configure writes appears under
      // dir/config.
      web = new TsesatTomcat(dir);
   }

   @AfterAll
   static void stop() throws Exception {
      web.close();
   }

   static JsonObject configure(File mountPoint) throws Exception {
      // Backslashes are doubled so that a Windows path stays a valid JSON string literal; the
      // whole JSON goes as the form field json.
      return web.post("configure", "json", "{\"type\":\"swissbit\",\"mountPoint\":\""
            + mountPoint.getPath().replace("\\", "\\\\") + "\",\"clientId\":\"POS2\",\"timeOffset\":\"0\"}");
   }

   @Test
   void configureShowsTheStick() throws Exception {
      JsonObject status = configure(stick);
      assertTrue(status.get("configured").getAsBoolean());
      assertTrue(status.get("connected").getAsBoolean());
      assertEquals("SHA256withECDSA", status.get("signatureAlgorithm").getAsString());
      assertTrue(status.has("serialNumber") && status.has("publicKey"));
      assertTrue(new File(dir, "config/tse.properties").isFile());
   }

   @Test
   void transactSignsAndCountsOnAcrossRestarts() throws Exception {
      configure(stick);
      JsonObject first = web.transact("POS2", "Beleg 1");
      // Configuring again between the two transactions must not reset numbering: if the first gets
      // 7, the second must get 8.
      configure(stick);
      JsonObject second = web.transact("POS2", "Beleg 2");
      assertEquals(0, second.get("code").getAsInt());
      assertEquals(first.get("tseTransaction").getAsLong() + 1, second.get("tseTransaction").getAsLong());
      TsesatTomcat.assertSigned(second, "POS2", "Beleg 2");
   }

   @Test
   void nextBackupHoldsOnlyWhatCameAfter(@TempDir File backups) throws Exception {
      configure(stick);
      web.transact("POS2", "Beleg A");
      // Both backups go into the same folder; backup returns only the file that each call added.
      List<String> first = TsesatTomcat.entries(web.backup("POS2", backups));
      long next = web.transact("POS2", "Beleg B").get("tseTransaction").getAsLong();
      List<String> second = TsesatTomcat.entries(web.backup("POS2", backups));
      // The second backup must hold just the two messages written since the first, the last being
      // the finish of transaction next, and share no name with the first.
      assertEquals(2, second.size());
      assertTrue(second.get(1).contains("_No-" + next + "_Finish"), second.toString());
      List<String> both = new ArrayList<>(second);
      both.retainAll(first);
      assertTrue(both.isEmpty());
   }

   @Test
   void mountPointThatIsNoFolderLeavesTheTseUnconnectedUntilItComes() throws Exception {
      File late = new File(dir, "no-stick");
      JsonObject status = configure(late);
      assertTrue(status.get("configured").getAsBoolean());
      assertFalse(status.get("connected").getAsBoolean());
      // A missing mount point yields configured but unconnected, and transactions answer -3 until
      // the folder appears.
      assertEquals(-3, web.transact("POS2", "Beleg").get("code").getAsInt());

      // the detector tries again every 30 s
      late.mkdirs();
      // 40 s leaves room above the 30 s retry interval.
      TsesatTomcat.await(40000L, () -> web.get("status").get("connected").getAsBoolean());
      assertEquals(0, web.transact("POS2", "Beleg").get("code").getAsInt());
   }
}
