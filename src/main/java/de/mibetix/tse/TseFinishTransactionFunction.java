/*
 * Sets up "FinishTransaction" and names TseFinishTransactionResponse as its reply class.
 */
package de.mibetix.tse;

public class TseFinishTransactionFunction extends TseFunction {

	public TseFinishTransactionFunction(TseFinishTransactionInput tseInput) {
		super("FinishTransaction", tseInput, TseFinishTransactionResponse.class.getName());
	}
}
