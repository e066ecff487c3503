/*
 * Mapped superclass that puts a createdBy field between BaseModel and the entities extending it.
 */
package com.acme.model;

import javax.persistence.MappedSuperclass;

import com.acme.base.BaseModel;

@MappedSuperclass
public abstract class AuditedModel extends BaseModel {

	private String createdBy;

}
