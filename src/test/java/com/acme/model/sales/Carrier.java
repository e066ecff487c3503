/*
 * Carriers whose toString gives the lower-case constant name, so COURIER prints as courier.
 */
package com.acme.model.sales;

public enum Carrier {
	POST, COURIER;

	@Override
	public String toString() {
		return this.name().toLowerCase();
	}
}
