/*
 * Sets up "GetAuthenticatedUserList" and reads its reply as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseGetAuthenticatedUserListFunction extends TseFunction {

	public TseGetAuthenticatedUserListFunction(TseGetAuthenticatedUserListInput tseInput) {
		super("GetAuthenticatedUserList", tseInput, TseResponse.class.getName());
	}
}
