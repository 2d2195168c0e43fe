/*
 * Reply type for GetRegisteredClientList, holding one TseGetRegisteredClientListOutput.
 */
package de.mibetix.tse;

public class TseGetRegisteredClientListResponse extends TseResponse {
	
	private TseGetRegisteredClientListOutput output;

	public TseGetRegisteredClientListOutput getOutput() {
		return output;
	} // getOutput

	public void setOutput( TseGetRegisteredClientListOutput output ) {
		this.output = output;
	} // setOutput
	
	/**
	 * Only the output is printed; fields held by TseResponse are left out.
	 */
	@Override
	public String toString() {
		return "TseGetRegisteredClientListResponse [output=" + output + "]";
	} // toString

}
