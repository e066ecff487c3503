/*
 * Test entity mixing boxed and primitive types, a short, a decimal, and arrays of strings, enums
 * and dates, so each kind of field has a case in the generator tests.
 */
package com.acme.model.sales;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Entity;

import com.acme.base.BaseModel;

@Entity
public class Shipment extends BaseModel {

	private Boolean insured;

	private boolean fragile;

	private short parcels;

	private BigDecimal weight;

	private String[] labels;

	private Carrier carrier;

	private Carrier[] carriers;

	private LocalDate[] deliveryDates;

}
