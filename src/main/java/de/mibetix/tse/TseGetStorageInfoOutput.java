/*
 * Wraps the TseInformation returned by GetStorageInfo in a single field, which is null until it is
 * set.
 */
package de.mibetix.tse;

public class TseGetStorageInfoOutput {
	
	public TseGetStorageInfoOutput() {

	} // TseGetStorageInfoOutput

	
	private TseInformation tseInformation; 
	
	public TseInformation getTseInformation() {
		return tseInformation;
	} // getTseInformation

	public void setTseInformation( TseInformation tseInformation ) {
		this.tseInformation = tseInformation;
	} // setTseInformation
	
	/**
	 * Delegates to TseInformation.toString, which lists each of its information fields.
	 */
	@Override
	public String toString() {
		return "TseGetStorageInfoOutput [tseInformation=" + tseInformation + "]";
	} // toString
	
}
