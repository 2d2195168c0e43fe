/*
 * Builds the GetLogMessageCertificate call. The reply is read into the plain TseResponse, so no
 * output type is attached to it.
 */
package de.mibetix.tse;

public class TseGetLogMessageCertificateFunction extends TseFunction {

	public TseGetLogMessageCertificateFunction ( TseGetLogMessageCertificateInput tseInput) {

		super("GetLogMessageCertificate",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseGetLogMessageCertificateFunction
