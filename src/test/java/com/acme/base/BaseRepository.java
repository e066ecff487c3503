/*
 * Base repository of the test code, limited to BaseModel subclasses through its type bound.
 */
package com.acme.base;

public abstract class BaseRepository<T extends BaseModel> {

	protected abstract Class<T> getModelClass();

}
