// Stand-in for the framework's runtime model library (stubs/): only what the plugin reads.
package org.seldania.model.valueobjects;

/**
 * An IBAN value, kept as the text it was made from.
 */
public class IBAN {

	private final String value;

	public IBAN(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

}
