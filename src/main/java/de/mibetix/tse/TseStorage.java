package de.mibetix.tse;

/**
 * Speicherangabe jeder Anfrage, gesendet als "storage": {"type", "vendor"}.
 */
public class TseStorage {

	private String type;
	private String vendor;

	public TseStorage(String type, String vendor) {
		this.type = type;
		this.vendor = vendor;
	}

}
