/*
 * Builds the GetTimeOutInterval call; any TseInput may be passed.
 */
package de.mibetix.tse;

public class TseGetTimeOutIntervalFunction extends TseFunction {

	public TseGetTimeOutIntervalFunction( TseInput tseInput ) {

		super("GetTimeOutInterval",
				tseInput,
				TseGetTimeOutIntervalResponse.class.getName());

	} //Konstruktor

}
