/*
 * Checks that TagUtils rejects malformed tag-list and metadata text with a TsfContextException
 * whose message quotes the offending input: one truncated JSON array and one string that is not
 * JSON.
 */
package org.springframework.tsf.core;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.tsf.core.exception.TsfContextException;
import org.springframework.tsf.core.util.TagUtils;

class TagUtilsTests {

    @Test
    void malformedHeaderValuesThrowNamingTheValue() {
        final TsfContextException tags = assertThrows(TsfContextException.class,
                () -> TagUtils.deserializeTagList("[{\"key\":\"user\""));
        // The second argument prints the actual exception text if the contains check fails.
        assertTrue(tags.getMessage().contains("[{\"key\":\"user\""), tags.getMessage());
        final TsfContextException metadata = assertThrows(TsfContextException.class,
                () -> TagUtils.deserializeMetadata("not-json"));
        assertTrue(metadata.getMessage().contains("not-json"), metadata.getMessage());
    }
}
