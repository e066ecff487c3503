/*
 * Test entity with a name and an Email value object, on BaseModel.
 */
package com.acme.model;

import javax.persistence.Entity;

import org.seldania.model.valueobjects.Email;

import com.acme.base.BaseModel;

@Entity
public class Customer extends BaseModel {

	private String name;

	private Email email;

}
