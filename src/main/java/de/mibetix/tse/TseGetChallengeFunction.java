package de.mibetix.tse;

/**
 * Wraps the GetChallenge call with the caller's input and TseGetChallengeResponse as reply type.
 */
public class TseGetChallengeFunction extends TseFunction {

	/**
	 * Liefert eine Challenge vom Computer.
	 */
	public TseGetChallengeFunction( TseGetChallengeInput tseInput ) {

		super("GetChallenge",
				tseInput,
				TseGetChallengeResponse.class.getName());

	} //Konstruktor

} // TseGetChallengeFunction
