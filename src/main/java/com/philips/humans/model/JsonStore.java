package com.philips.humans.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.philips.humans.adapter.GsonLoaderBuilder;

import java.io.Writer;
import java.util.Collection;

/**
 * Serialize mappings to a JSON format.
 */
public class JsonStore {

    /**
     * When this is left null, Gson writes the text "null".
     */
    private Collection<AttributeMapping> mappings;
    private Gson gson;
    private boolean prettyPrinting;

    /**
     * Sets the AttributeMapping.
     * 
     * @param mappings
     *        to be serialized
     * @return this instance
     */
    public JsonStore fromMappings(final Collection<AttributeMapping> mappings) {
        this.mappings = mappings;
        return this;
    }

    /**
     * Formats JSON output to be easy to read.
     * 
     * @return this instance
     */
    public JsonStore asPrettyJson() {
        this.prettyPrinting = true;
        // Drops any cached Gson so the next getGson rebuilds with pretty printing. Without this,
        // an instance created earlier would keep producing compact output.
        this.gson = null;
        return this;
    }

    /**
     * Writes mappings as JSON text.
     * 
     * @return a JSON text
     */
    public String toJsonString() {
        return getGson().toJson(mappings);
    }

    /**
     * Creates JSON data structure from mappings.
     * 
     * @return JsonElement
     */
    public JsonElement toJsonElement() {
        return getGson().toJsonTree(mappings);
    }

    /**
     * Serialize mappings to the given Writer.
     * 
     * @param writer
     *        the Writer destination
     */
    public void toWriter(final Writer writer) {
        // The writer is left open for the caller.
        getGson().toJson(mappings, writer);
    }

    /**
     * Built once and reused. It is rebuilt only after asPrettyJson clears it.
     */
    private Gson getGson() {
        if (gson == null) {
            final GsonBuilder builder = GsonLoaderBuilder.createBuilder();
            if (prettyPrinting) {
                builder.setPrettyPrinting();
            }
            gson = builder.create();
        }
        return gson;
    }

}
