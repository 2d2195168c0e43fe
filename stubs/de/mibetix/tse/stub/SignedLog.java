/*
 * Stand-in, not part of the product: the signing core that the Epson and the Swissbit TSE
 * stand-ins share. It keeps an EC key pair, the signature counter, the transaction numbers, the
 * device time and the log of what it signed, and writes that log as a TAR. Without a folder it
 * lives in memory; with one it keeps key and log in files there, so it survives a restart.
 */
package de.mibetix.tse.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class SignedLog {

	public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
	public static final long CAPACITY = 20000000L;
	private static final long CERTIFICATE_VALIDITY = 5L * 365L * 24L * 60L * 60L * 1000L;
	private static final Pattern NAME = Pattern.compile("Unixt_(\\d+)_Sig-(\\d+)_Log-Tra_No-(\\d+)_\\w+_Client-(.*)\\.log");

	/** One signed log message; the signature is appended to the message in its content. */
	public static class Entry {
		public final String name;
		public final long time;
		public final long signatureCounter;
		public final long transactionNumber;
		public final String clientId;
		public final byte[] content;
		public final byte[] signature;

		Entry(String name, byte[] content, byte[] signature) {
			Matcher m = NAME.matcher(name);
			if (!m.matches()) {
				throw new IllegalArgumentException("not a log message: " + name);
			}
			this.name = name;
			this.time = Long.parseLong(m.group(1));
			this.signatureCounter = Long.parseLong(m.group(2));
			this.transactionNumber = Long.parseLong(m.group(3));
			this.clientId = m.group(4);
			this.content = content;
			this.signature = signature;
		}
	}

	private final File dir;
	private final KeyPair keyPair;
	private final long created;
	private final List<Entry> log = new ArrayList<>();
	private long signatureCounter;
	private long transactionNumber;
	private long timeOffset;

	public SignedLog(File dir) throws IOException {
		this.dir = dir;
		try {
			File privateKey = dir == null ? null : new File(dir, "tse-private.key");
			if (privateKey != null && privateKey.isFile()) {
				KeyFactory kf = KeyFactory.getInstance("EC");
				keyPair = new KeyPair(
						kf.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(new File(dir, "tse-public.key").toPath()))),
						kf.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKey.toPath()))));
				created = privateKey.lastModified();
				for (File f : new File(dir, "log").listFiles()) {
					Entry e = new Entry(f.getName(), Files.readAllBytes(f.toPath()), null);
					log.add(e);
					signatureCounter = Math.max(signatureCounter, e.signatureCounter);
					transactionNumber = Math.max(transactionNumber, e.transactionNumber);
				}
				log.sort(Comparator.comparingLong(e -> e.signatureCounter));
			} else {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
				kpg.initialize(new ECGenParameterSpec("secp256r1"));
				keyPair = kpg.generateKeyPair();
				created = System.currentTimeMillis();
				if (dir != null) {
					new File(dir, "log").mkdirs();
					Files.write(new File(dir, "tse-public.key").toPath(), keyPair.getPublic().getEncoded());
					Files.write(privateKey.toPath(), keyPair.getPrivate().getEncoded());
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Where the log lives in a folder, that folder must still be there. */
	public void checkPresent() throws IOException {
		if (dir != null && !dir.isDirectory()) {
			throw new IOException("TSE not present: " + dir);
		}
	}

	/** X.509 encoded public key. */
	public byte[] getPublicKey() {
		return keyPair.getPublic().getEncoded();
	}

	/** Serial number: SHA-256 of the public key. */
	public byte[] getSerialNumber() {
		try {
			return MessageDigest.getInstance("SHA-256").digest(getPublicKey());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSignatureAlgorithm() {
		return SIGNATURE_ALGORITHM;
	}

	public Date getCertificateExpirationDate() {
		return new Date(created + CERTIFICATE_VALIDITY);
	}

	public synchronized long getRemainingSignatures() {
		return CAPACITY - signatureCounter;
	}

	/** Sets the device time, in seconds since 1970. */
	public synchronized void setTime(long unixTime) {
		timeOffset = unixTime * 1000L - System.currentTimeMillis();
	}

	public synchronized long getTime() {
		return (System.currentTimeMillis() + timeOffset) / 1000L;
	}

	public synchronized long nextTransactionNumber() {
		return ++transactionNumber;
	}

	/**
	 * Signs counter, time, client, type and data (UTF-8 "counter;time;clientId;type;" followed by
	 * the data) and logs it.
	 */
	public synchronized Entry sign(String kind, long transactionNumber, String clientId, String type, byte[] data)
			throws IOException {
		checkPresent();
		long counter = signatureCounter + 1;
		long time = getTime();
		byte[] head = (counter + ";" + time + ";" + clientId + ";" + type + ";").getBytes(StandardCharsets.UTF_8);
		byte[] message = Arrays.copyOf(head, head.length + data.length);
		System.arraycopy(data, 0, message, head.length, data.length);
		byte[] signature;
		try {
			Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
			s.initSign(keyPair.getPrivate());
			s.update(message);
			signature = s.sign();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		byte[] content = Arrays.copyOf(message, message.length + signature.length);
		System.arraycopy(signature, 0, content, message.length, signature.length);
		String name = String.format("Unixt_%d_Sig-%010d_Log-Tra_No-%d_%s_Client-%s.log", time, counter,
				transactionNumber, kind, clientId);
		Entry e = new Entry(name, content, signature);
		if (dir != null) {
			Files.write(new File(new File(dir, "log"), name).toPath(), content);
		}
		log.add(e);
		signatureCounter = counter;
		return e;
	}

	/**
	 * Writes the log messages that the filter takes as a TAR and returns the first and last
	 * signature counter written, both 0 when none was.
	 */
	public synchronized long[] writeTar(OutputStream out, Predicate<Entry> filter) throws IOException {
		checkPresent();
		long[] range = new long[2];
		TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
		tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		for (Entry e : log) {
			if (filter.test(e)) {
				TarArchiveEntry te = new TarArchiveEntry(e.name);
				te.setSize(e.content.length);
				te.setModTime(e.time * 1000L);
				tar.putArchiveEntry(te);
				tar.write(e.content);
				tar.closeArchiveEntry();
				if (range[0] == 0) {
					range[0] = e.signatureCounter;
				}
				range[1] = e.signatureCounter;
			}
		}
		tar.finish();
		return range;
	}

}
