/*
 * Implements the TSE interface over a stick object opened from a mount point. connect() opens the
 * stick and sets its clock; every later call goes through the stored reference, which close()
 * clears. sendCommand handles two command types on the caller's thread and hands each outcome back
 * through the command's own setter. A transaction is a start followed at once by a finish for the
 * same client id. A tar backup resumes after the signature counter encoded in the command's last
 * state. The challenge, login and logout calls of the interface always throw IOException.
 */
package de.mibetix.tse.impl;

import de.mibetix.tse.ITse;
import de.mibetix.tse.TseAuthenticateHostInput;
import de.mibetix.tse.TseAuthenticateUserForAdminInput;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminInput;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseDeauthenticateHostInput;
import de.mibetix.tse.TseGetChallengeInput;
import de.mibetix.tse.TseGetChallengeResponse;
import de.mibetix.tse.TseLogOutForAdminInput;
import de.mibetix.tse.TseLogOutForTimeAdminInput;
import de.mibetix.tse.TseResponse;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;
import de.mibetix.tse.stub.SignedLog;
import de.mibetix.tse.stub.SwissbitStick;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;

/**
 * Swissbit TSE on a mounted stick, driven through the vendor library (here its stand-in
 * SwissbitStick). Commands run at once on the caller's thread; their result, null on failure, is
 * published on the command.
 */
public class SwissbitTse implements ITse {

   protected final String mountPoint;
   protected final String clientId;
   /**
    * Milliseconds added to System.currentTimeMillis() before the time is written to the stick; a
    * negative value moves it back.
    */
   protected final long timeOffset;
   /**
    * Null before connect() and after close(); the connection checks and openStick() treat null as
    * not connected.
    */
   private SwissbitStick stick;

   public SwissbitTse(String mountPoint, String clientId, long timeOffset) {
      this.mountPoint = mountPoint;
      this.clientId = clientId;
      this.timeOffset = timeOffset;
   }

   /**
    * Opens the stick and sets its time to this machine's time plus timeOffset (ms).
    */
   @Override
   public void connect() throws IOException {
      SwissbitStick s = SwissbitStick.open(mountPoint);
      // The stick takes whole seconds. For example, 1,000,000,500 ms plus an offset of 1,600 ms
      // gives 1,000,002,100 ms, which becomes 1,000,002 s with the remainder dropped.
      s.setTime((System.currentTimeMillis() + timeOffset) / 1000L);
      // Assigned only after open and setTime return, so a throw from either leaves the field as it
      // was.
      stick = s;
   }

   @Override
   public void close() {
      stick = null;
   }

   /**
    * Throws instead of returning null, so callers report a missing connection through their normal
    * IOException path.
    */
   private SwissbitStick openStick() throws IOException {
      if (stick == null) {
         throw new IOException("TSE not connected: " + mountPoint);
      }
      return stick;
   }

   @Override
   public void sendCommand(Object cmd) {
      if (cmd instanceof TseTransaction) {
         TseTransaction tseTransaction = (TseTransaction) cmd;
         // Starts as null, so a failed transact still publishes null and wakes any thread waiting
         // on the command.
         TseTransactionResult tseTransactionResult = null;
         try {
            tseTransactionResult = this.transact(tseTransaction.getType(), tseTransaction.getData());
         } catch (Exception e) {
            System.err.println(e.getMessage());
         }
         // Runs on success and failure alike, so the command always gets an answer. Command types
         // other than these two are ignored and get none.
         tseTransaction.setTseTransactionResult(tseTransactionResult);
      } else if (cmd instanceof TseCmdBackupTar) {
         TseCmdBackupTar tseCmdBackupTar = (TseCmdBackupTar) cmd;
         TseCmdBackupTarResponse resp = null;
         try {
            resp = this.backupTar(tseCmdBackupTar);
         } catch (Exception e) {
            System.err.println(e.getMessage());
         }
         tseCmdBackupTar.setTseCmdBackupTarResponse(resp);
      }
   }

   @Override
   public void sendCommandWait(Object cmd) {
      // sendCommand has already finished the work before it returns, so there is nothing further
      // to wait for.
      sendCommand(cmd);
   }

   /**
    * Starts and finishes a transaction and fills the result as the Epson path does: signature,
    * public key and serial as URL-safe Base64 without padding.
    */
   protected TseTransactionResult transact(String messageType, String message) throws IOException {
      SwissbitStick s = openStick();
      SignedLog.Entry start = s.startTransaction(clientId);
      // The finish reuses the number the start returned, for the same client id.
      SignedLog.Entry finish = s.finishTransaction(clientId, start.transactionNumber, messageType, message);
      Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
      TseTransactionResult tseTransactionResult = new TseTransactionResult();
      // Entry times are seconds, scaled to milliseconds for Date; for example, 1,700,000,000
      // becomes 1,700,000,000,000.
      tseTransactionResult.setStartTs(new Date(start.time * 1000L));
      tseTransactionResult.setEndTs(new Date(finish.time * 1000L));
      tseTransactionResult.setSignatureCount((int) finish.signatureCounter);
      tseTransactionResult.setTransactionNo(start.transactionNumber);
      tseTransactionResult.setSignature(enc.encodeToString(finish.signature));
      tseTransactionResult.setPublicKey(enc.encodeToString(s.getPublicKey()));
      tseTransactionResult.setSignatureAlgorithm(s.getSignatureAlgorithm());
      tseTransactionResult.setTimeFormat("unixTime");
      tseTransactionResult.setSerialNo(enc.encodeToString(s.getSerialNumber()));
      return tseTransactionResult;
   }

   /**
    * Writes the log after the last state's signature counter (none: all of it); the new last state
    * is the last counter written, or the old one when nothing came since.
    */
   protected TseCmdBackupTarResponse backupTar(TseCmdBackupTar tseCmdBackupTar) throws IOException {
      // Null means no earlier backup, so the export starts after counter 0. Otherwise the eight
      // state bytes are decoded back into the counter.
      long after = tseCmdBackupTar.getLastState() == null ? 0L
            : EpsonSocketTseConnection2.bytesToLong(tseCmdBackupTar.getLastState());
      long[] range = openStick().exportTar(tseCmdBackupTar.getFile(), after);
      TseCmdBackupTarResponse resp = new TseCmdBackupTarResponse();
      // The backup number is one past the counter it resumes after; for example, after 41 the
      // number is 42.
      resp.setNo(after + 1L);
      resp.setFromSignatureCount(range[0]);
      resp.setToSignatureCount(range[1]);
      // With after 41, an upper end of 45 stores 45, but an upper end of 30 stores 41, so the
      // state never moves backwards.
      resp.setLastState(EpsonSocketTseConnection2.longToBytes(Math.max(after, range[1])));
      return resp;
   }

   @Override
   public boolean isConnected() {
      return stick != null;
   }

   @Override
   public boolean isInitialized() {
      // Same check as isConnected(): an opened stick counts as initialised.
      return stick != null;
   }

   @Override
   public String getSignatureAlgorithm() {
      // These getters read the field directly rather than through openStick(), so they require a
      // prior connect().
      return stick.getSignatureAlgorithm();
   }

   @Override
   public String getVersion() {
      return "1.0.0";
   }

   @Override
   public String getTimeFormat() {
      return "unixTime";
   }

   @Override
   public Date getCertificateExpirationDate() {
      return stick.getCertificateExpirationDate();
   }

   @Override
   public Long getRemainingSignatures() {
      return stick.getRemainingSignatures();
   }

   @Override
   public String getSerialNumber() {
      // Uses the padded URL-safe encoder, whereas transact() encodes the same bytes without
      // padding.
      return Base64.getUrlEncoder().encodeToString(stick.getSerialNumber());
   }

   @Override
   public String getPublicKey() {
      return Base64.getUrlEncoder().encodeToString(stick.getPublicKey());
   }

   @Override
   public String getCertificate() {
      return null;
   }

   @Override
   public void testConnection() throws IOException {
      // Fails with IOException before asking the stick when connect() has not run.
      openStick().checkPresent();
   }

   @Override
   public TseGetChallengeResponse getChallenge(TseGetChallengeInput tseInput) throws IOException {
      // Like the login and logout methods below, this throws on every call, whatever the input.
      throw new IOException("getChallenge: not offered by the Swissbit TSE");
   }

   @Override
   public TseResponse authenticateUserForAdmin(TseAuthenticateUserForAdminInput tseInput) throws IOException {
      throw new IOException("authenticateUserForAdmin: not offered by the Swissbit TSE");
   }

   @Override
   public TseResponse authenticateUserForTimeAdmin(TseAuthenticateUserForTimeAdminInput tseInput)
         throws IOException {
      throw new IOException("authenticateUserForTimeAdmin: not offered by the Swissbit TSE");
   }

   @Override
   public TseResponse authenticateHost(TseAuthenticateHostInput tseInput) throws IOException {
      throw new IOException("authenticateHost: not offered by the Swissbit TSE");
   }

   @Override
   public TseResponse logOutUserForAdmin(TseLogOutForAdminInput tseInput) throws IOException {
      throw new IOException("logOutUserForAdmin: not offered by the Swissbit TSE");
   }

   @Override
   public TseResponse logOutUserForTimeAdmin(TseLogOutForTimeAdminInput tseInput) throws IOException {
      throw new IOException("logOutUserForTimeAdmin: not offered by the Swissbit TSE");
   }

   @Override
   public TseResponse deauthenticateHost(TseDeauthenticateHostInput tseInput) throws IOException {
      throw new IOException("deauthenticateHost: not offered by the Swissbit TSE");
   }

}
