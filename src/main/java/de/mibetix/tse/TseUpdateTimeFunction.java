/*
 * Builds the UpdateTime call from its input; the reply is a plain TseResponse.
 */
package de.mibetix.tse;

public class TseUpdateTimeFunction extends TseFunction {

	public TseUpdateTimeFunction( TseUpdateTimeInput tseInput ) {

		super("UpdateTime",
				tseInput,
				TseResponse.class.getName());
	
	} //Konstruktor

} // TseUpdateTimeFunction
