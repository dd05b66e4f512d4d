/*
 * Builds response envelopes as a HashMap: each fluent method puts a value under a fixed key, or a
 * key the caller chooses, and returns the same instance so calls can chain. The getters read back
 * by key and cast, so a key that holds another type throws ClassCastException.
 */
package com.garravan.irt.rest.dto;

import java.util.HashMap;
import java.util.List;

public class ResponseDto extends HashMap<String, Object> {

    /**
     * Private, so instances come only from create().
     */
    private ResponseDto() {

    }

    public static ResponseDto create() {
        return new ResponseDto();
    }

    public ResponseDto data(Object data) {
        put("data", data);
        return this;
    }

    public ResponseDto message(String message) {
        put("message", message);
        return this;
    }

    public ResponseDto warnings(List<String> warnings) {
        put("warnings", warnings);
        return this;
    }

    public ResponseDto additionalData(Object additionalData) {
        put("additionalData", additionalData);
        return this;
    }

    public ResponseDto editable(boolean editable) {
        put("editable", editable);
        return this;
    }

    public ResponseDto errorType(String errorType) {
        put("errorType", errorType);
        return this;
    }

    public ResponseDto traceId(String traceId) {
        put("traceId", traceId);
        return this;
    }

    public ResponseDto userPermissions(UserPermissions userPermissions) {
        put("userPermissions", userPermissions);
        return this;
    }

    /**
     * The key is unrestricted, so it can overwrite a built-in entry such as "data"; if a key
     * repeats, the last value wins.
     */
    public ResponseDto customProperty(String key, String value) {
        put(key, value);
        return this;
    }

    public ResponseDto customProperty(String key, Boolean value) {
        put(key, value);
        return this;
    }

    public Object getData() {
        return get("data");
    }

    public String getMessage() {
        return (String) get("message");
    }

    /**
     * Returns null when the key is absent.
     */
    public String getCustomStringProperty(String key) {
        return (String) get(key);
    }

    public Boolean getCustomBooleanProperty(String key) {
        return (Boolean) get(key);
    }
}
