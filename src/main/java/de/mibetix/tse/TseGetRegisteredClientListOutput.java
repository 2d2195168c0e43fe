/*
 * Holds the list of registered client ids returned by GetRegisteredClientList.
 */
package de.mibetix.tse;

import java.util.ArrayList;

public class TseGetRegisteredClientListOutput {
	
public TseGetRegisteredClientListOutput() {
		
		
	} // TseGetRegisteredClientListOutput

	private ArrayList<String> registeredClientIdList;

	public ArrayList<String> getRegisteredClientIdList() {
		return registeredClientIdList;
	} // getRegisteredClientIdList

	/**
	 * The list reference is stored as given, not copied, so later changes made through it or
	 * through the getter show up here.
	 */
	public void setRegisteredClientIdList( ArrayList<String> registeredClientIdList ) {
		this.registeredClientIdList = registeredClientIdList;
	} // setRegisteredClientIdList
	
	/**
	 * ArrayList prints its items as [a, b], and a list that was never set prints as null.
	 */
	@Override
	public String toString() {
		return "TseGetRegisteredClientIdListOutput [registeredClientIdList=" + registeredClientIdList + "]";
	} // toString

}
