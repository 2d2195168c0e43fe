/*
 * Reply type for GetStorageInfo; its output leads on to the TseInformation.
 */
package de.mibetix.tse;

public class TseGetStorageInfoResponse extends TseResponse {

	private TseGetStorageInfoOutput output;

	public TseGetStorageInfoOutput getOutput() {
		return output;
	}

	public void setOutput(TseGetStorageInfoOutput output) {
		this.output = output;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseGetStorageInfoResponse=[" );
		// The TseResponse text comes before the output, separated by a comma and a space.
		str.append( super.toString() + ", " );
		str.append( "output=" + output );
		str.append( "]" );

		return str.toString();
    } // toString

} // TseGetStorageInfoResponse
