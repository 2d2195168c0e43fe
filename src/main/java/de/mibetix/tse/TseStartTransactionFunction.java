/*
 * Builds the StartTransaction call and names TseStartTransactionResponse, whose output holds the
 * transaction number and signature data.
 */
package de.mibetix.tse;

public class TseStartTransactionFunction extends TseFunction {

	public TseStartTransactionFunction( TseStartTransactionInput tseInput ) {

		super("StartTransaction",
				tseInput,
				TseStartTransactionResponse.class.getName());
	
	} //Konstruktor

} // TseStartTransactionFunction
