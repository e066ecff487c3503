/*
 * Persisted product with a name, a price and a status that is stored as its constant name rather
 * than its ordinal.
 */
package com.example.demo.model.shop;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import com.example.demo.base.BaseModel;

@Entity
public class Product extends BaseModel {

	private String name;

	private BigDecimal price;

	@Enumerated(EnumType.STRING)
	private ProductStatus productState;

}
