/*
 * Calls two helpers of TsesatServlet directly, without Tomcat: the hex conversion of a backup
 * state, and the search for the newest earlier backup in a folder tree of tar files.
 */
package de.mibetix.tsesat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TsesatServletTest {

   @Test
   void hexToBytesReadsWhatBytesToHexWritesAndRefusesBadText() throws Exception {
      byte[] state = { 0, 0, 0, 0, (byte) 0x80, 0x7F, 0x0A, (byte) 0xFF };
      assertEquals("00000000807F0AFF", TsesatServlet.bytesToHex(state));
      assertArrayEquals(state, TsesatServlet.hexToBytes("00000000807F0AFF"));
      assertThrows(Exception.class, () -> TsesatServlet.hexToBytes("0G"));
      // A character that is not a hex digit and an odd number of digits must both be refused.
      assertThrows(Exception.class, () -> TsesatServlet.hexToBytes("ABC"));
   }

   @Test
   void previousBackupIsTheNewestTarWithItsState(@TempDir File dir) throws Exception {
      File older = new File(dir, "2026-01/02/POS1_2026-01-02-10-00-00-999_0000000000000005.tar");
      // Of the two well-formed tars, newer is the later one, so its state 0x0C (the final byte 12)
      // must win over older's 5. The .temp file is later still but must be ignored, like the tar
      // name without a state and the text file.
      File newer = new File(dir, "2026-01/03/POS1_2026-01-03-09-00-00-05_000000000000000C.tar");
      File[] others = { new File(dir, "2026-01/03/POS1_2026-01-03-11-00-00-05.tar.temp"),
            new File(dir, "2026-01/03/POS1_broken.tar"), new File(dir, "notes.txt") };
      for (File f : new File[] { older, newer, others[0], others[1], others[2] }) {
         f.getParentFile().mkdirs();
         f.createNewFile();
      }
      Object last = new TsesatServlet().getPreviousBackup(dir, null);
      // The result is typed only as Object here, so its state is checked through toString.
      assertTrue(last.toString().contains("state=[0, 0, 0, 0, 0, 0, 0, 12]"), last.toString());
   }
}
