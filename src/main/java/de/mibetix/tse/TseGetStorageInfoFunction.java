/*
 * Builds the GetStorageInfo call, which passes an empty TseInput.
 */
package de.mibetix.tse;

public class TseGetStorageInfoFunction extends TseFunction {

	public TseGetStorageInfoFunction() {

		super("GetStorageInfo",
				new TseInput(),
				TseGetStorageInfoResponse.class.getName());

	} //Konstruktor

} // TseGetStorageInfoFunction
