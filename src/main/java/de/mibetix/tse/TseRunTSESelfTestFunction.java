package de.mibetix.tse;

/**
 * Führt den Selbsttest der TSE aus.
 */
public class TseRunTSESelfTestFunction extends TseFunction {

	/**
	 * Takes no parameters; the reply type is TseRunTSESelfTestResponse.
	 */
	public TseRunTSESelfTestFunction() {

		super("RunTSESelfTest",
				new TseInput(),
				TseRunTSESelfTestResponse.class.getName());
	
	} //Konstruktor
	
	
	
} // TseRunTSESelfTestFunction
