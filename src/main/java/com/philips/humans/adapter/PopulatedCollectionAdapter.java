/*
 * Gson serializer for collections that writes each non-empty collection as a JSON array built one
 * element at a time.
 */
package com.philips.humans.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;

public class PopulatedCollectionAdapter implements JsonSerializer<Collection<?>> {
	@Override
	public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context)
	{
		// Null and empty collections both serialize to null, like PopulatedMapAdapter does for maps.
		return (src == null || src.isEmpty()) ? null : serializeInternal(src, context);
	}

	private static JsonArray serializeInternal(Collection<?> collection, JsonSerializationContext context)
	{
		JsonArray array = new JsonArray();
		for (Object element : collection) {
			// Serializing through the context rather than a separate Gson makes the caller's
			// registered adapters and settings apply to each element.
			array.add(context.serialize(element));
		}

		return array;
	}

}
