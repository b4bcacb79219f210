/*
 * Supplies a Gson setup with the AttributeMapping, Date, List and Map adapters registered.
 * createBuilder returns the unbuilt GsonBuilder so callers can add settings before create(), while
 * createGson builds it unchanged.
 */
package com.philips.humans.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.philips.humans.model.AttributeMapping;

import java.util.Date;
import java.util.List;
import java.util.Map;

public final class GsonLoaderBuilder {
	private GsonLoaderBuilder() {
	}

	@SuppressWarnings( "rawtypes" )
	public static GsonBuilder createBuilder() {
		return new GsonBuilder().registerTypeAdapter( AttributeMapping.class, new AttributeMappingAdapter())
				.registerTypeAdapter( Date.class, new DateTimeAdapter() )
				.registerTypeAdapter( List.class, new PopulatedCollectionAdapter())
				.registerTypeAdapter( Map.class, new PopulatedMapAdapter());
	}

	public static Gson createGson() {
		return createBuilder().create();
	}
}
