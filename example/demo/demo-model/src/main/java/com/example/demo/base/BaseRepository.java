/*
 * Base for the demo repositories, each of which names its entity class through getModelClass.
 */
package com.example.demo.base;

public abstract class BaseRepository<T> {

	protected abstract Class<T> getModelClass();

}
