/*
 * Holds the started transaction list as a single String; it is not split into separate entries.
 */
package de.mibetix.tse;

public class TseGetStartedTransactionListOutput {

	private String startedTrList;

	public String getStartedTrList() {
		return startedTrList;
	}

	public void setStartedTrList(String startedTrList) {
		this.startedTrList = startedTrList;
	}

	/**
	 * Prints as TseGetStartedTransactionListOutput=[startedTrList=...], showing null when the
	 * field is unset.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseGetStartedTransactionListOutput=[" );
		str.append( "startedTrList=" + startedTrList );
		str.append( "]" );

		return str.toString();

	} // toString

} // TseGetStartedTransactionListOutput
