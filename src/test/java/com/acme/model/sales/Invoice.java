/*
 * Test entity covering a string, a decimal, a date, an enum without @Enumerated, a many-to-one
 * Customer and a one-to-many list of InvoiceLine, plus createdBy inherited through AuditedModel.
 */
package com.acme.model.sales;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import com.acme.model.AuditedModel;
import com.acme.model.Customer;

@Entity
public class Invoice extends AuditedModel {

	private String reference;

	private BigDecimal amount;

	private LocalDate issueDate;

	private InvoiceStatus invoiceState;

	@ManyToOne
	private Customer customer;

	@OneToMany
	private List<InvoiceLine> lines;

}
