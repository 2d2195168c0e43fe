/*
 * Carries a client's transaction type and data as a TseCommand, and hands a TseTransactionResult
 * from the thread that sets it to the threads waiting on this object.
 */
package de.mibetix.tse;

/**
 * Transaction to sign; its result is handed over later, possibly from another thread.
 */
public class TseTransaction extends TseCommand {
	private String clientId;
	private String type;
	private String data;
	private TseTransactionResult tseTransactionResult;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public TseTransactionResult getTseTransactionResult() {
		return tseTransactionResult;
	}

	public void setTseTransactionResult(TseTransactionResult tseTransactionResult) {
		// The value is assigned and notifyAll is called while holding this object's monitor,
		// because notifyAll throws IllegalMonitorStateException without it, and a woken waiter
		// then finds the result already set.
		synchronized (this) {
			this.tseTransactionResult = tseTransactionResult;
			this.notifyAll();
		}
	}

	@Override
	public String toString() {
		return "TseTransaction [clientId=" + clientId + ", type=" + type + ", data=" + data + "]";
	}

}
