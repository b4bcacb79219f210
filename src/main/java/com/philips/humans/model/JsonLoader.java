package com.philips.humans.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.philips.humans.adapter.GsonLoaderBuilder;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a list of mapping models from a configuration file.
 */
public class JsonLoader {

    /**
     * Stays null until fromJson or fromReader is called. The last call wins.
     */
    private Reader reader;

    /**
     * Sets the JSON text as data source.
     * 
     * @param json
     *        the JSON string
     * @return this instance
     */
    public JsonLoader fromJson(final String json) {
        reader = new StringReader(json);
        return this;
    }

    /**
     * Sets a Reader as data source.
     * 
     * @param reader
     *        a Reader instance
     * @return this instance
     */
    public JsonLoader fromReader(final Reader reader) {
        this.reader = reader;
        return this;
    }

    /**
     * Loads the model from the configured source.
     * 
     * @return list of the mapping models
     */
    public List<AttributeMapping> load() {
        if (reader == null) {
            throw new IllegalStateException("No source defined to load from.");
        }

        // The TypeToken keeps the generic element type, so Gson builds AttributeMapping objects
        // rather than plain maps.
        final Type collectionType = new TypeToken<ArrayList<AttributeMapping>>() {}.getType();
        final Gson gson = GsonLoaderBuilder.createGson();

        // Gson returns null for empty input. The reader is not closed here and stays with the
        // caller.
        return gson.fromJson(reader, collectionType);
    }

}
