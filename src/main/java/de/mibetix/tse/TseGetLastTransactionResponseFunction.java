/*
 * Builds the GetLastTransactionResponse call from the given input. It names
 * TseGetLastTransactionResponseResponse as the class for the answer, passed as its fully qualified
 * name string rather than a Class object.
 */
package de.mibetix.tse;

public class TseGetLastTransactionResponseFunction extends TseFunction {

	public TseGetLastTransactionResponseFunction( TseGetLastTransactionResponseInput tseInput) {

		super("GetLastTransactionResponse",
				tseInput,
				TseGetLastTransactionResponseResponse.class.getName());

	} //Konstruktor

} // TseGetLastTransactionResponseFunction
