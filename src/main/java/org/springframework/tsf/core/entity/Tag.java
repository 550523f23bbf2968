/*
 * Jackson-bound bean for one tag. TagUtils reads lists of these from header JSON and writes them
 * back, so the field names key, value and flags are also the JSON names.
 */
package org.springframework.tsf.core.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * 标签：键、值与控制标志，以 JSON 在 TSF-Tags / TSF-System-Tags Header 中传递
 */
public class Tag {

    /**
     * Control flags of a tag; TRANSITIVE tags are passed on to the next service.
     */
    public enum ControlFlag {
        TRANSITIVE
    }

    private String key;

    private String value;

    /**
     * Never null, so a tag read without flags answers contains() with false.
     */
    private Set<ControlFlag> flags = new HashSet<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Set<ControlFlag> getFlags() {
        return flags;
    }

    /**
     * Jackson calls this only when the JSON has a flags field. An explicit null there replaces the
     * default empty set.
     */
    public void setFlags(Set<ControlFlag> flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "Tag{key='" + key + "', value='" + value + "', flags=" + flags + '}';
    }
}
