package com.melsatra.clientj.webapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the public fields of the request objects to JSON and reads the responses back into
 * their public fields, by field name.
 */
class NVRestJSON {

    static JSONObject write(Object pojo) throws JSONException {
        JSONObject json = new JSONObject();
        if (pojo == null) {
            return json;
        }
        for (Field f : pojo.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Object value;
            try {
                value = f.get(pojo);
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
            if (value != null) {
                json.put(f.getName(), writeValue(value));
            }
        }
        return json;
    }

    private static Object writeValue(Object value) throws JSONException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object o : (List<?>) value) {
                array.put(o == null ? JSONObject.NULL : writeValue(o));
            }
            return array;
        }
        return write(value);
    }

    static <T> T read(JSONObject json, Class<T> type) throws JSONException {
        try {
            T pojo = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !json.has(f.getName()) || json.isNull(f.getName())) {
                    continue;
                }
                f.set(pojo, readValue(json.get(f.getName()), f.getGenericType()));
            }
            return pojo;
        } catch (ReflectiveOperationException e) {
            throw new JSONException(e.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Object value, Type type) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(readValue(array.get(i), element));
            }
            return list;
        }
        Class<?> c = (Class<?>) type;
        if (c == String.class) {
            return value.toString();
        }
        if (c == Long.class || c == long.class) {
            return ((Number) value).longValue();
        }
        if (c == Integer.class || c == int.class) {
            return ((Number) value).intValue();
        }
        if (c == Double.class || c == double.class) {
            return ((Number) value).doubleValue();
        }
        if (c == Boolean.class || c == boolean.class) {
            return (Boolean) value;
        }
        if (c.isEnum()) {
            return Enum.valueOf((Class<Enum>) c, value.toString());
        }
        return read((JSONObject) value, c);
    }
}
