/*
 * Persistence base of the test entities: an id that is not generated, and a version.
 */
package com.acme.base;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

@MappedSuperclass
public abstract class BaseModel {

	@Id
	private Long id;

	@Version
	private Long version;

}
