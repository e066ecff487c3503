/*
 * Test entity that adds an integer position to the fields of Category.
 */
package com.acme.model;

import javax.persistence.Entity;

import org.seldania.model.entity.Category;

@Entity
public class Tag extends Category {

	private Integer position;

}
