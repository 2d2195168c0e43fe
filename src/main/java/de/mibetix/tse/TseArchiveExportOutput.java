/*
 * Holds the tar size reported by an archive export as a String, not a number, and prints it in
 * toString.
 */
package de.mibetix.tse;

public class TseArchiveExportOutput {

	private String tarSize;

	public String getTarSize() {
		return tarSize;
	}

	public void setTarSize(String tarSize) {
		this.tarSize = tarSize;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TseArchiveExportOutput=[");
		sb.append("tarSize=" + tarSize);
		sb.append("]");
		return sb.toString();
	}

}
