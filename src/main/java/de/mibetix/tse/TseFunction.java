/*
 * Describes one call: a function name, its input and the name of the response class to read the
 * reply as. Each instance starts with TseStorage("TSE", "TSE1") and TseCompress(false, ""), and
 * setters can replace both. Subclasses set the name and response class in their constructors.
 */
package de.mibetix.tse;

public class TseFunction {

	private TseStorage storage;
	private String function;
	private TseInput input;
	private TseCompress compress;
	/**
	 * Holds Class.getName() text, for example "de.mibetix.tse.TseResponse", rather than a Class
	 * object.
	 */
	private String responseClassName;

	public TseFunction(String function, TseInput input, String responseClassName) {
		this.storage = new TseStorage("TSE", "TSE1");
		this.compress = new TseCompress(false, "");
		this.function = function;
		this.input = input;
		this.responseClassName = responseClassName;
	}

	public TseStorage getStorage() {
		return storage;
	}

	public void setStorage(TseStorage storage) {
		this.storage = storage;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public TseInput getInput() {
		return input;
	}

	public void setInput(TseInput input) {
		this.input = input;
	}

	public TseCompress getCompress() {
		return compress;
	}

	public void setCompress(TseCompress compress) {
		this.compress = compress;
	}

	public String getResponseClassName() {
		return responseClassName;
	}

	public void setResponseClass(String responseClassName) {
		this.responseClassName = responseClassName;
	}

}
