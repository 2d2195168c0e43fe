/*
 * Input for ChangePuk that carries a user id plus the old and new PUK as Strings. The constructor
 * sets all three, and each can later be replaced through its setter.
 */
package de.mibetix.tse;

public class TseChangePukInput extends TseInput {

	private String userId;
	private String oldPuk;
	private String newPuk;

	/**
	 * Stores the arguments as given, with no null or format check, so an invalid value only shows
	 * up when the call is made.
	 */
	public TseChangePukInput(String userId, String oldPuk, String newPuk) {
		super();
		this.userId = userId;
		this.oldPuk = oldPuk;
		this.newPuk = newPuk;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOldPuk() {
		return oldPuk;
	}

	public void setOldPuk(String oldPuk) {
		this.oldPuk = oldPuk;
	}

	public String getNewPuk() {
		return newPuk;
	}

	public void setNewPuk(String newPuk) {
		this.newPuk = newPuk;
	}

}
