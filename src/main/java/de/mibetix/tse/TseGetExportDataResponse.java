/*
 * Reply type named by TseGetExportDataFunction. It wraps one TseGetExportDataOutput next to the
 * fields inherited from TseResponse.
 */
package de.mibetix.tse;

public class TseGetExportDataResponse extends TseResponse {
	
	private TseGetExportDataOutput output;

	public TseGetExportDataOutput getOutput() {
		return output;
	}

	public void setOutput(TseGetExportDataOutput output) {
		this.output = output;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseGetChallengeResponse=[" );
		// The TseResponse text is placed before the output, joined by a comma and a space.
		str.append( super.toString() + ", " );
		str.append( "output=" + output );
		str.append( "]" );

		return str.toString();
    } // toString
} // TseGetExportDataResponse
