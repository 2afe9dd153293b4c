package com.galnotia.prumobile.model.object;

// Written for this project in the shape greenDAO 3.3.0's generator gives an entity; no annotation
// processing or code generation is involved.

/**
 * Entity mapped to table "RESPONSE_DATA": one cached value (a response body or a stored setting)
 * under its key, with the time it was written. The key is an ordinary column; rows are identified
 * by the auto-incremented id.
 */
public class ResponseData {

    private Long id;
    private String key;
    private String value;
    private java.util.Date date;

    /**
     * Used by the app: the id is left null and assigned by the DAO on insert.
     */
    public ResponseData(String key, String value, java.util.Date date) {
        this.key = key;
        this.value = value;
        this.date = date;
    }

    public ResponseData(Long id, String key, String value, java.util.Date date) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

}
