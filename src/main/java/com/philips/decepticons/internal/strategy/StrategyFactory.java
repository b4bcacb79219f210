/*
 * Turns a StrategyInfo into a new executable Strategy instance on each call, choosing the class by
 * the info's strategy type. Substitution strategies are picked by their substitution sub-type.
 * Custom strategies are loaded reflectively from a configured class name. A load failure is logged
 * and surfaces as StrategyInvalidConfigException.
 */
package com.philips.decepticons.internal.strategy;

import com.philips.decepticons.algorithm.Shuffle;
import com.philips.decepticons.internal.model.StrategyInfo;
import com.philips.humans.algorithm.Nulling;
import com.philips.humans.algorithm.RandomBoolean;
import com.philips.humans.algorithm.RandomCharacters;
import com.philips.humans.algorithm.RandomDate;
import com.philips.humans.algorithm.RandomNumber;
import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.CustomAttributeStrategy;
import com.philips.humans.model.SubstitutionAttributeStrategy;
import com.philips.humans.strategy.Strategy;
import com.philips.humans.utils.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StrategyFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(StrategyFactory.class);

	private StrategyFactory() {
		// do nothing
	}

	public static Strategy getStrategy(StrategyInfo strategyInfo) throws StrategyInvalidConfigException {
		switch (strategyInfo.getStrategyType()) {
		case NULLING:
		    return new Nulling();
		case MASKING:
			//TODO: masking not supported yet
			return null;
		case SHUFFLE:
			return new Shuffle();
		case SUBSTITUTION:
			// Both casts assume the attribute strategy matches its declared type; a mismatch
			// throws ClassCastException.
			return getSubstitution((SubstitutionAttributeStrategy) strategyInfo.getAttributeStrategy());
		case CUSTOM:
			return getCustom((CustomAttributeStrategy) strategyInfo.getAttributeStrategy());
		default:
			return null;
		}

	}

	private static Strategy getSubstitution(SubstitutionAttributeStrategy attributeStrategy) {
		// Each substitution type maps to a freshly built generator, and unlisted types give null.
		switch (attributeStrategy.getSubstitutionType()) {
		case RANDOM_CHARACTERS:
			return new RandomCharacters();
		case RANDOM_BOOLEAN:
			return new RandomBoolean<>();
		case RANDOM_DATE:
			return new RandomDate();
		case RANDOM_NUMBER:
			return new RandomNumber();
		default:
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Strategy getCustom(CustomAttributeStrategy attributeStrategy)
			throws StrategyInvalidConfigException {
		String className = attributeStrategy.getClassName();
		try {
			// The class is resolved by its fully qualified name and built through its no-argument
			// constructor, so a custom strategy needs an accessible one.
			Class<Strategy> customClass = (Class<Strategy>) Class.forName(className);
			return customClass.newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // The failure is logged with the class name, then rethrown as
            // StrategyInvalidConfigException that keeps the original cause.
            LOGGER.error(String.format(Messages.getMessage("process.error.customStrategyLoad"), className), e);
			throw new StrategyInvalidConfigException(e);
		}
	}
}
