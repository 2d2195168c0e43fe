/*
 * Carries the new secret key for RegisterSecretKey. Neither it nor TseInput overrides toString, so
 * printing it shows only the class name and hash code, not the key.
 */
package de.mibetix.tse;

public class TseRegisterSecretKeyInput extends TseInput {
	
	private String newSecretKey;

	public TseRegisterSecretKeyInput(String newSecretKey) {
		super();
		this.newSecretKey = newSecretKey;
	}

	public String getNewSecretKey() {
		return newSecretKey;
	}

	public void setNewSecretKey(String newSecretKey) {
		this.newSecretKey = newSecretKey;
	}

} // TseRegisterSecretKeyInput
