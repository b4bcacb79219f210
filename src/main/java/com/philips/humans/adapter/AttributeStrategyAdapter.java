/*
 * Chooses a concrete AttributeStrategy class from the JSON object's "type" name, plus its
 * "substitutionType" name for SUBSTITUTION. The Gson context then fills an instance of that class
 * from the same object. Names must match the enum constants exactly, and a missing or unknown name
 * raises JsonParseException. Writing needs no dispatch and goes straight to the context.
 */
package com.philips.humans.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.philips.humans.model.AttributeStrategy;
import com.philips.humans.model.CustomAttributeStrategy;
import com.philips.humans.model.NullingAttributeStrategy;
import com.philips.humans.model.RandomBooleanSubstitutionAttributeStrategy;
import com.philips.humans.model.RandomCharactersSubstitutionAttributeStrategy;
import com.philips.humans.model.RandomDateSubstitutionAttributeStrategy;
import com.philips.humans.model.RandomNumberSubstitutionAttributeStrategy;
import com.philips.humans.model.ShuffleAttributeStrategy;
import com.philips.humans.model.StrategyType;
import com.philips.humans.model.SubstitutionAttributeStrategy;
import com.philips.humans.model.SubstitutionType;

import java.lang.reflect.Type;

public class AttributeStrategyAdapter<T extends AttributeStrategy>  implements JsonSerializer<T>, JsonDeserializer<T> {
	@SuppressWarnings("unchecked")
	@Override
	public T deserialize ( JsonElement jsonElement,
	                       Type type,
	                       JsonDeserializationContext jsonDeserializationContext )
				throws JsonParseException {
		JsonObject member = (JsonObject) jsonElement;
		JsonElement typeString = member.get("type");
		if (typeString == null) {
			throw new JsonParseException("No strategy defined for attribute.");
		}

		StrategyType strategy;
		try {
			// valueOf is case-sensitive, so "nulling" is rejected while "NULLING" is accepted.
			strategy = StrategyType.valueOf( typeString.getAsString() );
		}
		catch ( IllegalArgumentException e ) {
			throw new JsonParseException( String.format( "Invalid strategy (%s) defined for attribute.",
					typeString.getAsString() ), e );
		}

		Class<? extends AttributeStrategy> classType = getInstanceType( strategy, member );
		// The whole object, type keys included, is bound to the chosen class. A null class gives a
		// null strategy, which AttributeMappingAdapter turns into an error.
		return ( classType == null ) ? null :
				(T) jsonDeserializationContext.deserialize( member, classType );
	}

	@Override
	public JsonElement serialize ( T t,
	                               Type type,
	                               JsonSerializationContext jsonSerializationContext ) {
		// The context serializes by the runtime class of t, so the subclass's own fields are
		// written even when T is the base type.
		return jsonSerializationContext.serialize(t);
	}

	/**
	 * Returns null only for a StrategyType constant outside the four cases below.
	 */
	private Class<? extends AttributeStrategy> getInstanceType( StrategyType strategy, JsonObject jsonMember ) throws JsonParseException {
		switch (strategy) {
			case NULLING:
				return NullingAttributeStrategy.class;
			case SUBSTITUTION:
				// SUBSTITUTION needs a second key, e.g.
				// {"type":"SUBSTITUTION","substitutionType":"RANDOM_DATE"} resolves to
				// RandomDateSubstitutionAttributeStrategy.
				JsonElement substitutionMember = jsonMember.get("substitutionType");
				if (substitutionMember == null) {
					throw new JsonParseException("No substitution type specified.");
				}

				SubstitutionType substitutionType;
				try {
					substitutionType = SubstitutionType.valueOf( substitutionMember.getAsString() );
				}
				catch ( IllegalArgumentException e ) {
					throw new JsonParseException( String.format( "Invalid substitution type (%s) defined for attribute.",
							substitutionMember.getAsString() ), e );
				}

				return getSubstitutionInstanceType( substitutionType );
			case CUSTOM:
				return CustomAttributeStrategy.class;
			case SHUFFLE:
				return ShuffleAttributeStrategy.class;
		}

		return null;
	}

	/**
	 * Unlike getInstanceType, an unmatched constant here throws instead of returning null.
	 */
	private Class<? extends SubstitutionAttributeStrategy> getSubstitutionInstanceType( SubstitutionType substitutionType ) {
		switch (substitutionType) {
			case RANDOM_BOOLEAN:
				return RandomBooleanSubstitutionAttributeStrategy.class;
			case RANDOM_CHARACTERS:
				return RandomCharactersSubstitutionAttributeStrategy.class;
			case RANDOM_DATE:
				return RandomDateSubstitutionAttributeStrategy.class;
			case RANDOM_NUMBER:
				return RandomNumberSubstitutionAttributeStrategy.class;
		}

		throw new JsonParseException( String.format( "No suitable substitution type found for \"%s\".", substitutionType));
	}
}
