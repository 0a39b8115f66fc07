/*
 * JAX-RS application that publishes PIMwebModelService as its only resource class, under the
 * /resources base path.
 */
package com.lanvebex.PIMwebModelModeler;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

@ApplicationPath("/resources")
public class PIMwebModelModeler extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		return Set.of(PIMwebModelService.class);
	}
}
