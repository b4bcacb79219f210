/*
 * Builds two sample masking configurations in memory, writes them as JSON with a Gson that has the
 * AttributeMapping and Date adapters registered, and prints the JSON. It then parses that same
 * text back, so one run goes through both the serialize and the deserialize paths of the adapters.
 * TABLE_1 and TABLE_2 each pair FIELD_1 to FIELD_6 with the same six strategies in the same order.
 * TABLE_1 uses the no-argument constructors and TABLE_2 the constructors with arguments, so the
 * output shows both shapes.
 */
package com.philips.humans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.philips.humans.adapter.AttributeMappingAdapter;
import com.philips.humans.adapter.DateTimeAdapter;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.NullingAttributeStrategy;
import com.philips.humans.model.RandomBooleanSubstitutionAttributeStrategy;
import com.philips.humans.model.RandomCharactersSubstitutionAttributeStrategy;
import com.philips.humans.model.RandomDateSubstitutionAttributeStrategy;
import com.philips.humans.model.RandomNumberSubstitutionAttributeStrategy;
import com.philips.humans.model.ShuffleAttributeStrategy;

import java.lang.reflect.Type;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

public final class App {

	private App () {
	}

	public static void main( String... args ) {
		Collection<AttributeMapping> mappings = new ArrayList<>();

		// The adds below only take effect if getMappings() hands back this same list rather than a
		// copy.
		AttributeMapping mapping1 = new AttributeMapping( "TABLE_1", new ArrayList<>());
		mapping1.getMappings().add( new AttributeInfo<NullingAttributeStrategy>(
				makeSet( "FIELD_1" ), new NullingAttributeStrategy()));
		mapping1.getMappings().add( new AttributeInfo<RandomBooleanSubstitutionAttributeStrategy>(
				makeSet( "FIELD_2" ), new RandomBooleanSubstitutionAttributeStrategy()));
		mapping1.getMappings().add( new AttributeInfo<RandomCharactersSubstitutionAttributeStrategy>(
				makeSet( "FIELD_3" ), new RandomCharactersSubstitutionAttributeStrategy()));
		mapping1.getMappings().add( new AttributeInfo<RandomDateSubstitutionAttributeStrategy>(
				makeSet( "FIELD_4" ), new RandomDateSubstitutionAttributeStrategy()));
		mapping1.getMappings().add( new AttributeInfo<RandomNumberSubstitutionAttributeStrategy>(
				makeSet( "FIELD_5" ), new RandomNumberSubstitutionAttributeStrategy()));
		mapping1.getMappings().add( new AttributeInfo<ShuffleAttributeStrategy>(
				makeSet( "FIELD_6" ), new ShuffleAttributeStrategy()));

		AttributeMapping mapping2 = new AttributeMapping( "TABLE_2", new ArrayList<>());
		mapping2.getMappings().add( new AttributeInfo<NullingAttributeStrategy>(
				makeSet( "FIELD_1" ), new NullingAttributeStrategy()));
		mapping2.getMappings().add( new AttributeInfo<RandomBooleanSubstitutionAttributeStrategy>(
				makeSet( "FIELD_2" ), new RandomBooleanSubstitutionAttributeStrategy( "Y", "N", false )));
		mapping2.getMappings().add( new AttributeInfo<RandomCharactersSubstitutionAttributeStrategy>(
				makeSet( "FIELD_3" ), new RandomCharactersSubstitutionAttributeStrategy(10, 20, true, true )));
		mapping2.getMappings().add( new AttributeInfo<RandomDateSubstitutionAttributeStrategy>(
				makeSet( "FIELD_4" ), new RandomDateSubstitutionAttributeStrategy(
						new Date( ZonedDateTime.now().minusDays( 10 ).toInstant().toEpochMilli()),
						new Date( ZonedDateTime.now().toInstant().toEpochMilli()),
						true)));
		mapping2.getMappings().add( new AttributeInfo<RandomNumberSubstitutionAttributeStrategy>(
				makeSet( "FIELD_5" ), new RandomNumberSubstitutionAttributeStrategy( 100.0, 10000.0, 2, true )));
		mapping2.getMappings().add( new AttributeInfo<ShuffleAttributeStrategy>(
				makeSet( "FIELD_6" ), new ShuffleAttributeStrategy( true )));

		mappings.add( mapping1 );
		mappings.add( mapping2 );

		// Pretty printing only changes layout; the two registered adapters decide how mappings and
		// dates look.
		GsonBuilder builder = new GsonBuilder().setPrettyPrinting()
				.registerTypeAdapter(AttributeMapping.class, new AttributeMappingAdapter())
				.registerTypeAdapter(Date.class, new DateTimeAdapter());
		Gson gson = builder.create();

		String json = gson.toJson(mappings);
		System.out.println(json);

		// A TypeToken subclass keeps the generic element type that erasure drops, so Gson builds
		// an ArrayList and hands each element to AttributeMappingAdapter.
		Type type = new TypeToken<ArrayList<AttributeMapping>>(){}.getType();
		Collection<AttributeMapping> restored = gson.fromJson(json, type);
		// Only nullness is checked; the restored contents are not compared with the originals.
		System.out.println( "Restored is null? " + (restored == null));
	}

	/**
	 * Returns null for a null varargs array. Otherwise the values go into a Set with no guaranteed
	 * order, so repeats collapse, e.g. makeSet("A", "A") gives a one-element set.
	 */
	private static Set<String> makeSet( String... values ) {
		if (values == null) {
			return null;
		}

		return Arrays.stream( values ).collect( Collectors.toSet());
	}
}
