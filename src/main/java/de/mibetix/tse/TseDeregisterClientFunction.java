/*
 * Sets up "DeregisterClient", whose reply is read as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseDeregisterClientFunction extends TseFunction {

	public TseDeregisterClientFunction(TseDeregisterClientInput tseInput) {
		super("DeregisterClient", tseInput, TseResponse.class.getName());
	}
}
