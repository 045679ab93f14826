/*
 * Writes objects as JSON and reads JSON arrays into typed lists through one shared ObjectMapper,
 * turning Jackson's checked errors into IllegalArgumentException.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.utils.StringUtils;

/**
 * JSON through Jackson.
 */
public class JacksonJsonUtil {
    /**
     * A configured ObjectMapper is thread-safe, so one instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSON(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON array as a list of the given type; blank text gives an empty list. */
    public static <T> List<T> fromJSONList(String json, Class<T> type) {
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        try {
            // The collection type makes Jackson build elements of the given class rather than
            // generic maps.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
