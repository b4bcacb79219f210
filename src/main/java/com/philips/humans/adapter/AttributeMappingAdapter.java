/*
 * Converts an AttributeMapping to and from a JSON object with a "table" string and a "mappings"
 * array. Reading checks each level in turn and hands each entry's "strategy" object to an
 * AttributeStrategyAdapter, which picks the concrete class from its "type" name; writing emits the
 * same two keys and leaves the entries to the context.
 */
package com.philips.humans.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.AttributeStrategy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class AttributeMappingAdapter implements JsonSerializer<AttributeMapping>, JsonDeserializer<AttributeMapping> {

	@Override
	public AttributeMapping deserialize ( JsonElement json, Type typeOfT,
				JsonDeserializationContext context ) throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		JsonElement table = object.get( "table" );
		if ( table == null ) {
			throw new JsonParseException( "Table specification not found." );
		}

		JsonElement mappings = object.get( "mappings" );
		// A missing table is an error, but a missing mappings key makes the whole result null
		// rather than an empty mapping.
		if (mappings == null) {
			return null;
		}

		if (mappings.isJsonArray()) {
			JsonArray array = mappings.getAsJsonArray();

			Collection<AttributeInfo> mappingsCollection = new ArrayList<>(array.size());
			// One adapter instance serves every element; it holds no state between calls.
			AttributeStrategyAdapter<AttributeStrategy> adapter = new AttributeStrategyAdapter<>();
			for (JsonElement element : array) {
				AttributeInfo info = getAttributeInfo(element.getAsJsonObject(), adapter, context);
				mappingsCollection.add( info );
			}

			return new AttributeMapping( table.getAsString(), mappingsCollection );
		}

		throw new JsonParseException( "Mappings is expected to be an array of attributes mapped to a strategy.");
	}

	private AttributeInfo getAttributeInfo( JsonObject json, AttributeStrategyAdapter adapter, JsonDeserializationContext context ) throws JsonParseException {
		JsonArray attributesArray = json.getAsJsonArray("attributes");
		if (attributesArray == null) {
			throw new JsonParseException("No attribute specified for mapping.");
		}

		JsonObject strategyObject = json.getAsJsonObject("strategy");
		if (strategyObject == null) {
			throw new JsonParseException("No strategy specified for mapping.");
		}

		// The adapter is called directly, not through context.deserialize, so the "type" dispatch
		// runs even though neither builder in this program registers an adapter for
		// AttributeStrategy.
		AttributeStrategy strategy = adapter.deserialize(strategyObject, AttributeStrategy.class, context);
		if (strategy == null) {
			throw new JsonParseException("Unable to deserialize attribute strategy.");
		}

		// Attribute names are read into a TreeSet, so they come back sorted with duplicates
		// merged, e.g. ["B","A","A"] gives {A, B}.
		Type type = new TypeToken<TreeSet<String>>(){}.getType();
		return new AttributeInfo<>( (Set) context.deserialize( attributesArray, type ), strategy);
	}

	@Override
	public JsonElement serialize ( AttributeMapping src, Type typeOfSrc, JsonSerializationContext context ) {
		JsonObject object = new JsonObject();
		object.addProperty( "table", src.getTable() );
		// The entries are written by whatever the context uses for the collection; reading expects
		// each one to carry "attributes" and "strategy" keys.
		object.add( "mappings", context.serialize( src.getMappings() ) );

		return object;
	}
}
