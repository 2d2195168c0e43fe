/*
 * Empty subclass of TseInput; it declares no fields of its own.
 */
package de.mibetix.tse;

public class TseChangePinForTimeAdminInput extends TseInput {

}
