/*
 * Writes a Map as a JSON object keyed by each key's toString(), and gives null instead of {} for a
 * null or empty map.
 */
package com.philips.humans.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class PopulatedMapAdapter implements JsonSerializer<Map<?, ?>> {
	@Override
	public JsonElement serialize(Map<?, ?> src, Type typeOfSrc, JsonSerializationContext context)
	{
		return (src == null || src.isEmpty()) ? null : serializeInternal(src, context);
	}

	private static JsonObject serializeInternal(Map<?, ?> map, JsonSerializationContext context)
	{
		JsonObject object = new JsonObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Values go back through the context so registered adapters apply. Keys with equal
			// strings overwrite each other, e.g. keys 1 and "1" leave only the later entry.
			object.add(entry.getKey().toString(), context.serialize(entry.getValue()));
		}

		return object;
	}

}
