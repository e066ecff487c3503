// Stand-in for the framework's runtime model library (stubs/): only what the plugin reads.
package org.seldania.model.valueobjects;

/**
 * An Email value, kept as the text it was made from.
 */
public class Email {

	private final String value;

	public Email(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

}
