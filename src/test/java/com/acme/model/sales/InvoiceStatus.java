/*
 * Invoice states; ModelTasksTest expects a message key for each constant, such as
 * invoice.invoiceState.PAID.
 */
package com.acme.model.sales;

public enum InvoiceStatus {
	NEW, PAID
}
