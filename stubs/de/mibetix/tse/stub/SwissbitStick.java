/*
 * Stand-in, not part of the product: the Swissbit TSE's vendor library together with the stick it
 * drives, for machines without either. The stick is a folder of this machine; key, counters and
 * log live in files there (see SignedLog), so they survive a restart. No folder, no TSE.
 */
package de.mibetix.tse.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SwissbitStick extends SignedLog {

	private SwissbitStick(File dir) throws IOException {
		super(dir);
	}

	/** Opens the TSE at the mount point; where there is no such folder there is no TSE. */
	public static SwissbitStick open(String mountPoint) throws IOException {
		File dir = new File(mountPoint);
		if (!dir.isDirectory()) {
			throw new IOException("no TSE at " + mountPoint);
		}
		return new SwissbitStick(dir);
	}

	public Entry startTransaction(String clientId) throws IOException {
		return sign("Start", nextTransactionNumber(), clientId, "", new byte[0]);
	}

	public Entry finishTransaction(String clientId, long transactionNumber, String type, String data) throws IOException {
		return sign("Finish", transactionNumber, clientId, type, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the log after the given signature counter as a TAR and returns the first and last
	 * counter written, both 0 when none was.
	 */
	public long[] exportTar(File file, long afterSignatureCounter) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			return writeTar(out, e -> e.signatureCounter > afterSignatureCounter);
		}
	}

}
