/*
 * Command that names a target file and carries a lastState byte array. Its response slot is filled
 * through a setter that signals waiting threads.
 */
package de.mibetix.tse;

import java.io.File;

public class TseCmdBackupTar extends TseCommand {
	private File file;
	private TseCmdBackupTarResponse tseCmdBackupTarResponse;
	private byte[] lastState;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public TseCmdBackupTarResponse getTseCmdBackupTarResponse() {
		return tseCmdBackupTarResponse;
	}

	/**
	 * Stores the response and calls notifyAll while holding this object's monitor, so any thread
	 * in wait() on this instance wakes and can read the new value.
	 */
	public void setTseCmdBackupTarResponse(TseCmdBackupTarResponse tseCmdBackupTarResponse) {
		synchronized (this) {
			this.tseCmdBackupTarResponse = tseCmdBackupTarResponse;
			this.notifyAll();
		}
	}

	public byte[] getLastState() {
		return lastState;
	}

	public void setLastState(byte[] lastState) {
		this.lastState = lastState;
	}

}
