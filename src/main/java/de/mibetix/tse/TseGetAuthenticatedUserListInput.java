/*
 * Input for GetAuthenticatedUserList that holds a user role and an authenticatedUserList value,
 * both as Strings. The constructor sets both, and each has a setter.
 */
package de.mibetix.tse;

public class TseGetAuthenticatedUserListInput extends TseInput {

	private String userRole;
	private String authenticatedUserList;

	public TseGetAuthenticatedUserListInput(String userRole, String authenticatedUserList) {
		this.userRole = userRole;
		this.authenticatedUserList = authenticatedUserList;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public String getAuthenticatedUserList() {
		return authenticatedUserList;
	}

	public void setAuthenticatedUserList(String authenticatedUserList) {
		this.authenticatedUserList = authenticatedUserList;
	}

}
