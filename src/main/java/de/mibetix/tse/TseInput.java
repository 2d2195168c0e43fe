package de.mibetix.tse;

/**
 * Kasten für die Eingabedaten.
 * 
 */
public class TseInput {

	/**
	 * Base input with no fields; functions without parameters pass a fresh instance.
	 */
	public TseInput() {

	} // TseInput
	
} // TseInput
