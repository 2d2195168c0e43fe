package de.mibetix.tse;

/**
 * Kompressionsangabe jeder Anfrage, gesendet als "compress": {"required", "type"}.
 */
public class TseCompress {

	private boolean required;
	private String type;

	public TseCompress(boolean required, String type) {
		this.required = required;
		this.type = type;
	}

}
