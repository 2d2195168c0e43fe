package de.mibetix.tse;

public class TseUnlockTSEFunction extends TseFunction {

	/**
	 * Entsperrt die TSE, damit nachfolgende Funktionen wieder ausgeführt werden können
	 */
	public TseUnlockTSEFunction( TseInput tseInput ) {

		// Accepts any TseInput; the reply is the plain TseResponse.
		super("UnlockTSE",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseUnlockTSEFunction
