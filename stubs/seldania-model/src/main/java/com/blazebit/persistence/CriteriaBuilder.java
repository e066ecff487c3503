// Stand-in for the Blazebit Persistence core API, which can't be had here (stubs/): only the calls
// that the generated table search specifications make, so that a model project holding them
// compiles. The framework hands in the implementation at run time; nothing here runs a query.
package com.blazebit.persistence;

/**
 * A query whose where clause is built one restriction at a time.
 */
public interface CriteriaBuilder<T> {

	/**
	 * Starts a restriction on the given expression.
	 */
	Restriction<CriteriaBuilder<T>> where(String expression);

	/**
	 * A restriction being built: a comparison ends it; like opens a pattern that noEscape ends.
	 */
	interface Restriction<T> {

		T eq(Object value);

		T ge(Object value);

		T le(Object value);

		Restriction<T> like(boolean caseSensitive);

		Restriction<T> value(Object pattern);

		T noEscape();

	}

}
