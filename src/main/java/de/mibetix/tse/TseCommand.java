/*
 * Empty base type that command classes such as TseCmdBackupTar extend.
 */
package de.mibetix.tse;

public class TseCommand {

}
