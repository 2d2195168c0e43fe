/*
 * Adds a TseArchiveExportOutput to the base TseResponse. toString nests the base class's text and
 * the output's own toString in one bracketed string.
 */
package de.mibetix.tse;

public class TseArchiveExportResponse extends TseResponse {
	private TseArchiveExportOutput output;

	public TseArchiveExportOutput getOutput() {
		return output;
	}

	public void setOutput(TseArchiveExportOutput output) {
		this.output = output;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TseGetChallengeResponse=[");
		sb.append(super.toString() + ", ");
		sb.append("output=" + output);
		sb.append("]");
		return sb.toString();
	}
}
