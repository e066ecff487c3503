// Stand-in for the framework's runtime model library (stubs/): only what the generated sources call.
package org.seldania.model.search;

import java.util.Locale;

/**
 * Base of the generated table search specifications: the locale that a search runs in.
 */
public abstract class ModelSearchSpecification {

	private final Locale locale;

	protected ModelSearchSpecification() {
		this(Locale.getDefault());
	}

	protected ModelSearchSpecification(Locale locale) {
		this.locale = locale;
	}

}
