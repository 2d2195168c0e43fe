/*
 * Carries the result of a tar backup step: the value no, a lastState byte array, and a from and to
 * signature count. The longs start at 0 and lastState starts as null until set.
 */
package de.mibetix.tse;

public class TseCmdBackupTarResponse {
	private long no;
	/**
	 * The setter stores the caller's array by reference, so later changes to that array show
	 * through this object.
	 */
	private byte[] lastState;
	private long fromSignatureCount;
	private long toSignatureCount;

	public long getNo() {
		return no;
	}

	public void setNo(long no) {
		this.no = no;
	}

	public byte[] getLastState() {
		return lastState;
	}

	public void setLastState(byte[] lastState) {
		this.lastState = lastState;
	}

	public long getFromSignatureCount() {
		return fromSignatureCount;
	}

	public void setFromSignatureCount(long fromSignatureCount) {
		this.fromSignatureCount = fromSignatureCount;
	}

	public long getToSignatureCount() {
		return toSignatureCount;
	}

	public void setToSignatureCount(long toSignatureCount) {
		this.toSignatureCount = toSignatureCount;
	}

}
