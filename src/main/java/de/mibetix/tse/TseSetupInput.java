package de.mibetix.tse;

/**
 * Ersteinrichtung der TSE mit PUK, Admin-PIN und Zeit-Admin-PIN.
 */
public class TseSetupInput extends TseInput {

	private String puk;
	private String adminPin;
	private String timeAdminPin;

	public TseSetupInput(String puk, String adminPin, String timeAdminPin) {
		super();
		this.puk = puk;
		this.adminPin = adminPin;
		this.timeAdminPin = timeAdminPin;
	}

}
