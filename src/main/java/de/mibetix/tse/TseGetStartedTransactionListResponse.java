/*
 * Reply type for GetStartedTransactionList, adding one TseGetStartedTransactionListOutput to the
 * TseResponse fields.
 */
package de.mibetix.tse;

public class TseGetStartedTransactionListResponse extends TseResponse {
	
	private TseGetStartedTransactionListOutput output;

	public TseGetStartedTransactionListOutput getOutput() {
		return output;
	}

	public void setOutput(TseGetStartedTransactionListOutput output) {
		this.output = output;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseGetChallengeResponse=[" );
		// The inherited fields print first, then the output through its own toString.
		str.append( super.toString() + ", " );
		str.append( "output=" + output );
		str.append( "]" );

		return str.toString();
    } // toString
} // TseGetStartedTransactionListResponse
