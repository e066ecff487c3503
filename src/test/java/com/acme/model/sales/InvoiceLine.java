/*
 * Test entity with a single quantity field; it is the target of Invoice's one-to-many lines.
 */
package com.acme.model.sales;

import javax.persistence.Entity;

import com.acme.base.BaseModel;

@Entity
public class InvoiceLine extends BaseModel {

	private Integer quantity;

}
