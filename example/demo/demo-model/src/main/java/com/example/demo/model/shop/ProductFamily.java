/*
 * Entity that adds an integer position to the fields of Category.
 */
package com.example.demo.model.shop;

import javax.persistence.Entity;

import org.seldania.model.entity.Category;

@Entity
public class ProductFamily extends Category {

	private Integer position;

}
