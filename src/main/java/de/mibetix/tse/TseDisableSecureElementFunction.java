/*
 * Sets up "DisableSecureElement" with a plain TseInput and a TseResponse reply.
 */
package de.mibetix.tse;

public class TseDisableSecureElementFunction extends TseFunction {

	public TseDisableSecureElementFunction(TseInput tseInput) {
		super("DisableSecureElement", tseInput, TseResponse.class.getName());
	}

}
