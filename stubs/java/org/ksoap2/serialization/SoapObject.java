// Stand-in for ksoap2-android (not served), written over the real kxml2.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2-android's SoapObject (ksoap2-android is not served here): an element in a
 * namespace with named properties, in order. A property's value is a String (text) or a nested
 * SoapObject.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<>();
    final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    /**
     * The value of the first property with that name.
     *
     * @throws RuntimeException if there is no such property
     */
    public Object getProperty(String name) {
        int index = propertyNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(index);
    }
}
