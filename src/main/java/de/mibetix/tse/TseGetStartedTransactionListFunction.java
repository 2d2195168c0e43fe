/*
 * Builds the GetStartedTransactionList call from its input and names
 * TseGetStartedTransactionListResponse as the reply class.
 */
package de.mibetix.tse;

public class TseGetStartedTransactionListFunction extends TseFunction {

	public TseGetStartedTransactionListFunction( TseGetStartedTransactionListInput tseInput ) {

		super("GetStartedTransactionList",
				tseInput,
				TseGetStartedTransactionListResponse.class.getName());
	
	} //Konstruktor

} // TseGetStartedTransactionListFunction
