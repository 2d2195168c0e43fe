/*
 * Builds the RegisterSecretKey call from an input carrying the new key; the reply is a plain
 * TseResponse.
 */
package de.mibetix.tse;

public class TseRegisterSecretKeyFunction extends TseFunction {

	public TseRegisterSecretKeyFunction(TseRegisterSecretKeyInput tseInput) {

		super("RegisterSecretKey",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseRegisterSecretKeyFunction
