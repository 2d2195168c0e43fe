package de.mibetix.tse;

/**
 * Basis jeder Antwort der TSE: result ist EXECUTION_OK oder ein Fehlercode.
 */
public class TseResponse {

	private String result;

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "result=" + result;
	}

}
