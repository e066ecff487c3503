/*
 * Persisted customer with a name, an Email value object and an active flag, on top of BaseModel's
 * id and version.
 */
package com.example.demo.model.shop;

import javax.persistence.Entity;

import org.seldania.model.valueobjects.Email;

import com.example.demo.base.BaseModel;

@Entity
public class Customer extends BaseModel {

	private String name;

	private Email email;

	private Boolean active;

}
