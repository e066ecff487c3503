// Stand-in for the framework's runtime model library (stubs/): only what the plugin reads.
package org.seldania.model.entity;

import javax.persistence.MappedSuperclass;

/**
 * Base of the category entities: a name and a description that the generators treat apart.
 */
@MappedSuperclass
public abstract class Category {

	private String name;

	private String description;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
