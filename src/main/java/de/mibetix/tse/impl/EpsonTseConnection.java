package de.mibetix.tse.impl;

import de.mibetix.tse.ITse;

/**
 * Base of the Epson connections: a TSE whose run() is the worker that connect() starts.
 */
public abstract class EpsonTseConnection implements ITse, Runnable {

}
