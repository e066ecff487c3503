/*
 * Order entity holding a reference and a date, with many orders pointing to one customer and
 * products shared across orders through a many-to-many link.
 */
package com.example.demo.model.shop;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import com.example.demo.base.BaseModel;

@Entity
public class PurchaseOrder extends BaseModel {

	private String reference;

	private LocalDate orderDate;

	@ManyToOne
	private Customer customer;

	@ManyToMany
	private List<Product> products;

}
