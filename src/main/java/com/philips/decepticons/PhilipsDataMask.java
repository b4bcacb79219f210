/*
 * Contract that Executor implements: one run call taking the configuration and the attribute
 * mappings.
 */
package com.philips.decepticons;

import com.philips.decepticons.config.Configuration;
import com.philips.humans.model.AttributeMapping;

import java.util.List;

public interface PhilipsDataMask {

	void run(Configuration configuration, List<AttributeMapping> attributeMappings);
}
