/*
 * Sets up "FactoryReset" with a new empty TseInput built here, so callers pass no arguments.
 */
package de.mibetix.tse;

public class TseFactoryResetFunction extends TseFunction {

	public TseFactoryResetFunction() {
		super("FactoryReset", new TseInput(), TseResponse.class.getName());
	}

}
