/*
 * Builds the SetUp call from a TseSetupInput; the reply is a plain TseResponse.
 */
package de.mibetix.tse;

public class TseSetupFunction extends TseFunction {

	public TseSetupFunction(TseSetupInput tseInput) {

		super("SetUp", tseInput, TseResponse.class.getName());
	
	} //Konstruktor
	
} // TseSetupFunction
