/*
 * Starts an embedded Tomcat that serves the web application at /tsesat on a free port, and gives
 * the tests helpers for it. post and get send a command to /tsesat/tse/<command> and parse the
 * JSON object in the answer; transact and backup wrap two of these commands. Static helpers poll
 * for a condition, verify a transaction's signature and list files or TAR entries. Requests work
 * only between construction and close, since the port is read from the started connector on every
 * call.
 */
package de.mibetix.tse.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * The web application as Tomcat runs it: an embedded Tomcat 9 at /tsesat whose catalina.base lies
 * in a temporary folder, with target/classes as WEB-INF/classes, so the servlet is found by its
 * annotation. Its tse.properties lands in the folder's config/.
 */
class TsesatTomcat implements AutoCloseable {
   private final Tomcat tomcat = new Tomcat();

   TsesatTomcat(File dir) throws Exception {
      File base = new File(dir, "base");
      File docBase = new File(base, "webapp");
      docBase.mkdirs();
      tomcat.setBaseDir(base.getAbsolutePath());
      // Port 0 lets the system pick a free port; request asks the connector for the bound one.
      tomcat.setPort(0);
      // getConnector creates the default connector; without this call Tomcat 9 would start without
      // listening on any port.
      tomcat.getConnector();
      Context ctx = tomcat.addWebapp("/tsesat", docBase.getAbsolutePath());
      WebResourceRoot resources = new StandardRoot(ctx);
      // target/classes is mapped onto /WEB-INF/classes, so the compiled servlet is found without
      // building a WAR; the path is relative to the working directory, so the tests must run from
      // the project root.
      resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
            new File("target/classes").getAbsolutePath(), "/"));
      ctx.setResources(resources);
      tomcat.start();
   }

   JsonObject get(String command) throws Exception {
      return request(command, null);
   }

   /** POSTs the form name1=value1&... to /tsesat/tse/command. */
   JsonObject post(String command, String... params) throws Exception {
      StringBuilder form = new StringBuilder();
      // params alternate name and value, and only values are URL-encoded: ("clientId", "POS2",
      // "directory", "a b") gives clientId=POS2&directory=a+b. An odd count makes params[i + 1]
      // throw.
      for (int i = 0; i < params.length; i += 2) {
         form.append(i == 0 ? "" : "&").append(params[i]).append('=')
               .append(URLEncoder.encode(params[i + 1], "UTF-8"));
      }
      return request(command, form.toString());
   }

   private JsonObject request(String command, String form) throws Exception {
      URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/tsesat/tse/" + command);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      // A null form sends a GET; writing to the output stream turns the request into a POST.
      if (form != null) {
         c.setDoOutput(true);
         try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
         }
      }
      // For status 400 and above getInputStream throws, so an error answer fails the test instead
      // of being parsed; a body that is not a JSON object also throws.
      try (InputStream in = c.getInputStream()) {
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         in.transferTo(body);
         return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
      }
   }

   JsonObject transact(String clientId, String data) throws Exception {
      return post("transact", "clientId", clientId, "type", "Kassenbeleg-V1", "data", data);
   }

   @Override
   public void close() throws Exception {
      tomcat.stop();
      tomcat.destroy();
   }

   /** Polls until the condition holds, for at most 20 s. */
   static void await(Callable<Boolean> condition) throws Exception {
      await(20000L, condition);
   }

   /** Polls until the condition holds, for at most millis ms. */
   static void await(long millis, Callable<Boolean> condition) throws Exception {
      // The clock is checked only after a false result, so the wait can exceed millis by one 100
      // ms sleep plus one call of the condition.
      long end = System.currentTimeMillis() + millis;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out");
         }
         Thread.sleep(100L);
      }
   }

   /**
    * The signature of a transaction's finish verifies with the key in the answer over
    * "counter;time;clientId;type;data"; with start and finish signed for every transaction,
    * transaction n ends at counter 2n.
    */
   static void assertSigned(JsonObject response, String clientId, String data) throws Exception {
      // The finish signature carries counter 2n: transaction 4 is checked against counter 8.
      long counter = 2L * Long.parseLong(response.get("tseTransaction").getAsString());
      // The signed time is whole seconds, so any fraction in tseStop is dropped.
      long time = Instant.parse(response.get("tseStop").getAsString()).getEpochSecond();
      // Key and signature are decoded as URL-safe Base64; text containing + or / would throw here.
      Base64.Decoder dec = Base64.getUrlDecoder();
      // The algorithm name is taken from the answer, for example SHA256withECDSA, which
      // configureShowsTheStick expects.
      Signature s = Signature.getInstance(response.get("tseHashAlg").getAsString());
      s.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(dec.decode(response.get("tsePublicKey").getAsString()))));
      // The type is fixed to Kassenbeleg-V1, the same type that transact sends.
      s.update((counter + ";" + time + ";" + clientId + ";Kassenbeleg-V1;" + data).getBytes(StandardCharsets.UTF_8));
      assertTrue(s.verify(dec.decode(response.get("tseSignature").getAsString())));
   }

   /** The files below dir. */
   static List<File> files(File dir) throws Exception {
      // Walks all subfolders; directories are filtered out, so only regular files remain.
      return Files.walk(dir.toPath()).map(p -> p.toFile()).filter(f -> f.isFile()).collect(Collectors.toList());
   }

   /** Backs up into dir and returns the one file that the backup added there. */
   File backup(String clientId, File dir) throws Exception {
      dir.mkdirs();
      // removeAll compares by File.equals, which works because both lists are built by walking the
      // same path.
      List<File> before = files(dir);
      assertEquals(0, post("backup", "clientId", clientId, "directory", dir.getPath()).get("code").getAsInt());
      List<File> added = files(dir);
      added.removeAll(before);
      // A backup that writes no file, or more than one, fails here.
      assertEquals(1, added.size());
      return added.get(0);
   }

   static List<String> entries(File tar) throws Exception {
      List<String> names = new ArrayList<>();
      try (TarArchiveInputStream in = new TarArchiveInputStream(Files.newInputStream(tar.toPath()))) {
         // Only entry names are collected; getNextEntry skips each entry's content.
         for (TarArchiveEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            names.add(e.getName());
         }
      }
      return names;
   }
}
