package edu.pelralio.mcw.smartme.Patient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A patient: the Subject ID and the other "title: value" entries, in the order they were added.
 */
public class Patient {

    String id;
    Map<String, String> props = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addItem(String title, String value) {
        props.put(title, value);
    }

    public Map<String, String> getProps() {
        return props;
    }
}
