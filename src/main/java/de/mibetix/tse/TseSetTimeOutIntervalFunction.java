/*
 * Builds the SetTimeOutInterval call from the three values in its input; the reply is a plain
 * TseResponse.
 */
package de.mibetix.tse;

public class TseSetTimeOutIntervalFunction extends TseFunction {

	public TseSetTimeOutIntervalFunction( TseSetTimeOutIntervalInput tseInput ) {

		super("SetTimeOutInterval",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseSetTimeOutIntervalFunction
