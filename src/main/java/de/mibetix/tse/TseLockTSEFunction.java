package de.mibetix.tse;

public class TseLockTSEFunction extends TseFunction {

	/**
	 * Sperrt die TSE damit nachfolgende Funktionen nicht ausgeführt werden
	 */
	public TseLockTSEFunction( TseInput tseInput ) {

		// The caller passes any TseInput; the reply is the plain TseResponse.
		super("LockTSE",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseLockTSEFunction
