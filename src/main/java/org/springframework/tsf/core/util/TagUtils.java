/*
 * Converts tag lists and metadata to and from JSON using one shared ObjectMapper, which can be
 * used from many threads once configured. Jackson's checked errors are rethrown as
 * TsfContextException, which must be unchecked because no throws clause names it. The failing
 * object or text is passed along, so callers such as the header filters need no try block.
 */
package org.springframework.tsf.core.util;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.exception.TsfContextException;

/**
 * 标签与 metadata 的 JSON 读写，Header 的值只在这里生成和解析
 */
public final class TagUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The TypeReference keeps the element type Tag at runtime; reading into a plain List would
     * give maps instead of Tag objects.
     */
    private static final TypeReference<List<Tag>> TAG_LIST = new TypeReference<List<Tag>>() {
    };

    private TagUtils() {
    }

    public static String serializeToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new TsfContextException("cannot serialize to json: {0}", object);
        }
    }

    public static List<Tag> deserializeTagList(String json) {
        try {
            // A JSON field that Tag lacks makes this throw, because the mapper keeps Jackson's
            // default of failing on unknown properties.
            return MAPPER.readValue(json, TAG_LIST);
        } catch (JsonProcessingException e) {
            throw new TsfContextException("invalid tag list: {0}", json);
        }
    }

    public static Metadata deserializeMetadata(String json) {
        try {
            return MAPPER.readValue(json, Metadata.class);
        } catch (JsonProcessingException e) {
            throw new TsfContextException("invalid metadata: {0}", json);
        }
    }
}
