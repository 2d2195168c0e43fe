/*
 * Sets up "ChangePuk" and names TseChangePukResponse as its reply class.
 */
package de.mibetix.tse;

public class TseChangePukFunction extends TseFunction {

	public TseChangePukFunction(TseChangePukInput tseInput) {
		super("ChangePuk", tseInput, TseChangePukResponse.class.getName());
	}
}
