/*
 * The snapshot and save both lock Batch.User.class, so a save swaps identifier and attributes
 * together and the last save wins.
 */
package com.batch.android;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Batch SDK's user data editor: edits a copy of the user's identifier and
// attributes, which save makes the current ones.
public class BatchUserDataEditor {

    private String identifier;
    private final Map<String, Object> attributes;

    BatchUserDataEditor() {
        synchronized (Batch.User.class) {
            identifier = Batch.User.identifier;
            attributes = new HashMap<String, Object>(Batch.User.attributes);
        }
    }

    public BatchUserDataEditor setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public BatchUserDataEditor clearAttributes() {
        attributes.clear();
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, boolean value) {
        attributes.put(key, value);
        return this;
    }

    public void save() {
        synchronized (Batch.User.class) {
            Batch.User.identifier = identifier;
            Batch.User.attributes.clear();
            Batch.User.attributes.putAll(attributes);
        }
    }
}
