/*
 * Shared persistence base for the demo entities: a generated id plus a version for optimistic
 * locking.
 */
package com.example.demo.base;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

@MappedSuperclass
public abstract class BaseModel {

	@Id
	@GeneratedValue
	private Long id;

	@Version
	private Long version;

}
