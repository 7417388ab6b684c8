/*
 * Converts between JSON text and Java objects by reflection over org.json trees. Reading starts at
 * a fromJson method, which parses the text and descends through jsonToActualTypeObject and
 * jsonToMapOrCollection; these call each other via jsonToObject and resolveGenericTypeObject for
 * fields, elements and entries. Writing runs toJson over the recursive toJsonObject. Both
 * directions walk a class and its superclasses up to Object, key fields with fieldName and pass
 * over fields that skip rejects.
 */
package com.netease.loginapi.util.json;

import com.netease.loginapi.annotation.SerializedKey;
import com.netease.loginapi.expose.Reserved;
import com.netease.loginapi.util.json.reflect.TypeToken;
import com.netease.loginapi.util.TypeUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SJson implements Reserved {

    /**
     * A SerializedKey annotation's value replaces the Java field name as the JSON key, both when
     * reading and when writing; without the annotation the declared name is used.
     */
    private static String fieldName(Field field) {
        String asSerialized = null;
        SerializedKey annotation = (SerializedKey) field.getAnnotation(SerializedKey.class);
        if (annotation != null) {
            asSerialized = annotation.value();
        }

        if (asSerialized == null) {
            asSerialized = field.getName();
        }

        return asSerialized;
    }

    /**
     * Climbs the generic superclass chain until it meets a parameterized type and returns that
     * type's arguments, so a class extending ArrayList<String> yields [String]. Reaching Object,
     * whose generic superclass is null, returns null. For ArrayList itself, the first match is
     * AbstractList<E>, so the result holds the type variable E.
     */
    private static Type[] findAcutalTypes(Type clz) {
        while (true) {
            if (clz instanceof Class<?>) {
                clz = ((Class<?>) clz).getGenericSuperclass();
            } else if (clz instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) clz;
                return parameterizedType.getActualTypeArguments();
            } else {
                return null;
            }
        }
    }

    /**
     * Only Collection and Map targets are accepted; the raw type decides whether the text is
     * parsed as a JSON array or a JSON object. The JsonParseException thrown for other types is
     * caught by this same try and passed to throwError. The full generic type from the token is
     * passed on, so element and value types are known.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        T result = null;
        try {
            Object jsonObject = null;
            if (Collection.class.isAssignableFrom(typeToken.getRawType())) {
                jsonObject = new JSONArray(json);
            } else if (Map.class.isAssignableFrom(typeToken.getRawType())) {
                jsonObject = new JSONObject(json);
            } else {
                throw new JsonParseException("\u6682\u4e0d\u652f\u6301\u9664\u4e86Map\u548cCollection\u4e4b\u5916\u7c7b\u578b\u7684\u89e3\u6790");
            }

            result = (T) jsonToMapOrCollection(null, typeToken.getType(), jsonObject);
        } catch (Exception e) {
            JsonParseException.throwError(e);
        }
        return result;
    }

    /**
     * The text must be a JSON object at the top level. Only after all fields are filled does a
     * PostDeserialize result get onDeserialized. Only JSONException is caught at this level.
     */
    public static <T> T fromJson(String json, Class<T> clz) {
        T result = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            result = (T)jsonToActualTypeObject(null, clz, jsonObject);
            if (result instanceof PostDeserialize) {
                ((PostDeserialize) result).onDeserialized();
            }
        } catch (JSONException e) {
            JsonParseException.throwError(e);
        }
        return result;
    }

    /**
     * Checks run in a fixed order: base types, arrays, Collection or Map, enums (left null), then
     * plain classes, which need a JSONObject. A plain class given a node of any other shape yields
     * null. Any exception goes to JsonParseException.throwError.
     */
    private static Object jsonToActualTypeObject(Object parent, Class<?> clz, Object jsonObject) throws JsonParseException {
        Object fieldValue = null;
        try {
            if (TypeUtil.isBaseType(clz)) {
                fieldValue = jsonToBaseType(clz, jsonObject, parent);
            } else if (clz.isArray()) {
                if (jsonObject instanceof JSONArray) {
                    Class<?> componentType = clz.getComponentType();
                    JSONArray jsonArray = ((JSONArray) jsonObject);
                    int len = jsonArray.length();
                    // Arrays are always created fresh at the JSON length. Each element is
                    // converted by the component type, with JSON null passed on as null.
                    fieldValue = Array.newInstance(componentType, len);
                    for (int i = 0; i < len; ++i) {
                        Object obj = jsonArray.isNull(i) ? null : jsonArray.opt(i);
                        Object value = jsonToActualTypeObject(null, componentType, obj);
                        Array.set(fieldValue, i, value);
                    }
                } else {
                    throw new JsonParseException("Can not parse array with " + jsonObject);
                }
            } else if (Collection.class.isAssignableFrom(clz) || Map.class.isAssignableFrom(clz)) {
                fieldValue = jsonToMapOrCollection(parent, clz, jsonObject);
            } else if (clz.isEnum()) {
                // enums are not deserialized and stay null
            } else if (jsonObject instanceof JSONObject) {
                // When the caller passes the field's existing value and its class is exactly clz,
                // that object is filled in place, so fields absent from the JSON keep their
                // current values. A subclass instance or a null parent gets a new instance from
                // TypeUtil.newInstance instead.
                if (parent == null || !parent.getClass().equals(clz)) {
                    fieldValue = TypeUtil.newInstance(clz);
                } else {
                    fieldValue = parent;
                }

                if (fieldValue != null) {
                    // deserialize inner fields
                    JSONObject child = (JSONObject) jsonObject;
                    Class<?> superOrSelf = clz;
                    while (!Object.class.equals(superOrSelf)) {
                        Field[] fields = superOrSelf.getDeclaredFields();

                        for (Field field : fields) {
                            if (!skip(field)) {
                                field.setAccessible(true);
                                // opt returns null for keys that are missing or JSON null, and
                                // such fields are left untouched rather than set to null.
                                Object obj = opt(child, fieldName(field));
                                if (obj != null) {
                                    Object value = null;
                                    Type type = field.getGenericType();
                                    if (TypeUtil.isParameterizedType(type)) {
                                        // Parameterized fields such as List<Foo> keep their type
                                        // arguments by going through resolveGenericTypeObject. The
                                        // current field value is passed along, so an existing
                                        // container is reused.
                                        value = resolveGenericTypeObject(field.get(fieldValue), (ParameterizedType) field.getGenericType(), obj);
                                    } else if (type instanceof Class<?>) {
                                        value = jsonToActualTypeObject(field.get(fieldValue), field.getType(), obj);
                                    } else {
                                        throw new JsonParseException("Unsupported type " + field.getType().getCanonicalName());
                                    }
                                    field.set(fieldValue, value);
                                }
                            }
                        }

                        superOrSelf = superOrSelf.getSuperclass();
                    }
                }
            }
        } catch (Exception e) {
            JsonParseException.throwError(e);
        }

        return fieldValue;
    }

    /**
     * Every base type is parsed from the node's string form, so the JSON string "12" fills an int
     * with 12, and a number fills a String with its text. Text that does not parse becomes 0, so
     * 3.7 read into an int gives 0. Booleans are true only for the text true, ignoring case.
     */
    private static Object jsonToBaseType(Class<?> clz, Object jsonObject, Object defVal) {
        Object result = null;

        // A null node yields null, not the 0 or false fallback of the parsers.
        if (jsonObject == null) {
            return null;
        }
        String valStr = jsonObject.toString();
        if (int.class.equals(clz) || Integer.class.equals(clz)) {
            result = strToInt(valStr);
        } else if (long.class.equals(clz) || Long.class.equals(clz)) {
            result = strToLong(valStr);
        } else if (double.class.equals(clz) || Double.class.equals(clz)) {
            result = strToDouble(valStr);
        } else if (float.class.equals(clz) || Float.class.equals(clz)) {
            result = strToFloat(valStr);
        } else if (boolean.class.equals(clz) || Boolean.class.equals(clz)) {
            result = strToBool(valStr, false);
        } else {
            result = valStr;
        }

        return result;
    }

    /**
     * Type arguments come straight from a ParameterizedType, or from a class's generic superclass
     * via findAcutalTypes. The target is the caller's existing instance if given, else a new
     * instance of the raw class. With no type arguments, or with a mismatched JSON shape such as a
     * Map given a JSONArray, the container is returned unfilled.
     */
    private static Object jsonToMapOrCollection(Object parent, Type raw, Object jsonObject) throws Exception {
        Object newObject = null;
        Class<?> clz = null;
        Type[] actualTypes = null;
        if (raw instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) raw;
            clz = (Class<?>) parameterizedType.getRawType();
            actualTypes = parameterizedType.getActualTypeArguments();
        } else if (raw instanceof Class<?>) {
            Class<?> template = (Class<?>) raw;
            actualTypes = findAcutalTypes(raw);
            clz = template;
        }

        if (parent == null) {
            parent = TypeUtil.newInstance(clz);
        }
        // A reused container is added to, not cleared, so a field already holding [a] that reads
        // the JSON [b] ends as [a, b].
        newObject = parent;

        if (actualTypes != null && actualTypes.length != 0) {
            if (newObject instanceof Collection<?> && jsonObject instanceof JSONArray) {
                // 如果是集合，创建并添加对象
                JSONArray jsonArray = (JSONArray) jsonObject;
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    Object obj = jsonArray.isNull(i) ? null : jsonArray.opt(i);
                    // Elements use the first type argument, and a type variable such as E makes
                    // jsonToObject throw. Null results are dropped, so [1, null, 2] read as
                    // List<Integer> gives [1, 2].
                    Object value = jsonToObject(null, actualTypes[0], obj);
                    if (value != null) {
                        ((Collection)newObject).add(value);
                    }
                }
            } else if (newObject instanceof Map<?, ?> && jsonObject instanceof JSONObject) {
                JSONObject map = (JSONObject) jsonObject;
                Map<String, Object> fieldVal = (Map<String, Object>) newObject;
                Type keyType = actualTypes[0];
                Type valType = actualTypes[1];
                // Only String keys are supported, and each value is converted by the second type
                // argument. A JSON null value is converted from null, which gives null for base
                // and plain class types, and the result is put into the map even when it is null.
                if (keyType instanceof Class<?> && String.class.equals(keyType)) {
                    for (Iterator<?> iter = map.keys(); iter.hasNext(); ) {
                        String key = String.valueOf(iter.next());
                        Object value = opt(map, key);
                        fieldVal.put(key, jsonToObject(null, valType, value));
                    }
                } else {
                    throw new JsonException("Complex map key is not supported currently");
                }
            }
        }

        return newObject;
    }

    /**
     * Routes a generic type to the container path and a plain class to jsonToActualTypeObject;
     * type variables, wildcards and generic arrays are rejected.
     */
    private static Object jsonToObject(Object parent, Type type, Object jsonObject) throws JsonParseException {
        if (type instanceof ParameterizedType) {
            return resolveGenericTypeObject(parent, (ParameterizedType)type, jsonObject);
        } else if (type instanceof Class<?>) {
            return jsonToActualTypeObject(parent, (Class<?>)type, jsonObject);
        } else {
            throw new JsonParseException("Unsupported generic type");
        }
    }

    /**
     * Folds a missing key and an explicit JSON null into the same null result, so callers treat
     * both as absent.
     */
    private static Object opt(JSONObject jsonObject, String field) {
        if (jsonObject == null || field == null) {
            return null;
        }

        if (!jsonObject.isNull(field)) {
            return jsonObject.opt(field);
        }

        return null;
    }

    /**
     * Only Collection, Map and Iterator raw types are handled, all through jsonToMapOrCollection.
     * Other types raise an error that is caught here and passed to throwError.
     */
    private static Object resolveGenericTypeObject(Object parent, ParameterizedType type, Object jsonObject) throws JsonParseException {
        Object fieldValue = null;
        try {
            Type rawType = type.getRawType();
            if (rawType instanceof Class<?>) {
                Class<?> rawClz = (Class<?>) rawType;
                if (Collection.class.isAssignableFrom((Class<?>) rawClz) || Map.class.isAssignableFrom(rawClz) || Iterator.class.isAssignableFrom((Class<?>) rawClz)) {
                    fieldValue = jsonToMapOrCollection(parent, type, jsonObject);
                } else {
                    throw new JsonParseException("Unsupported generic type");
                }
            } else {
                throw new JsonParseException("Can not parse type "+ type + " while the raw type is not a actual type");
            }
        } catch (Exception e) {
            JsonParseException.throwError(e);
        }
        return fieldValue;
    }

    /**
     * Final, static and transient fields are excluded from both reading and writing.
     */
    private static boolean skip(Field field) {
        int m = field.getModifiers();
        return Modifier.isFinal(m) || Modifier.isStatic(m) || Modifier.isTransient(m);
    }

    /**
     * def is returned only if valueOf throws; any text other than true, ignoring case, gives
     * false.
     */
    private static boolean strToBool(String val, boolean def) {
        boolean result = def;
        try {
            result = Boolean.valueOf(val);
        } catch (Exception e) {
            // do nothing here.
        }
        return result;
    }

    /**
     * Parse failures return 0 here and in the float, int and long helpers. For example,
     * "2147483648" overflows strToInt and gives 0.
     */
    private static double strToDouble(String val) {
        double result = 0;
        try {
            result = Double.valueOf(val);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    private static float strToFloat(String val) {
        float result = 0;
        try {
            result = Float.valueOf(val);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    private static int strToInt(String val) {
        int result = 0;
        try {
            result = Integer.valueOf(val);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    private static long strToLong(String val) {
        long result = 0;
        try {
            result = Long.valueOf(val);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * convert an object to json
     *
     * @param obj the object to be convert
     * @return json string
     */
    public static String toJson(Object obj) {
        // The default "{}" is returned whenever toJsonObject yields null: a null object, an empty
        // map or a map mixing key kinds all produce "{}".
        String result = "{}";
        try {
            // json obj {}
            // json array [{},...]
            Object jsonObj = toJsonObject(obj);
            if (jsonObj != null) {
                result = jsonObj.toString();
            }
        } catch (Exception e) {
            JsonEncodeException.throwError(e);
        }
        return result;

    }

    /**
     * Base values are returned as they are, and collections and arrays become a JSONArray in
     * iteration order. Maps become a JSONObject or an array of pairs, and other objects become a
     * JSONObject of their fields. Any exception at this level is swallowed and null is returned,
     * as for a null obj.
     */
    private static Object toJsonObject(Object obj) {
        Object result = null;
        try {
            Class<?> clz = obj.getClass();

            if (TypeUtil.isBaseType(clz)) {

                result = obj;

            } else if (Collection.class.isAssignableFrom(clz)) {

                JSONArray jsonArray = new JSONArray();
                Collection<?> collection = (Collection<?>) obj;
                for (Object item : collection) {
                    Object jsonObj = toJsonObject(item);
                    jsonArray.put(jsonObj);
                }
                result = jsonArray;

            } else if (Map.class.isAssignableFrom(clz)) {

                JSONObject jsonObject = null;
                JSONArray jsonArray = null;

                Map<?, ?> map = (Map<?, ?>) obj;
                Set<?> entrySet = map.entrySet();
                Iterator<?> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
                    Object k = entry.getKey();
                    Object v = entry.getValue();
                    Object kJsonObj = toJsonObject(k);
                    Object vJsonObj = toJsonObject(v);
                    // The key's type decides the layout. A base-type key becomes a property named
                    // by its toString, so {1=a} becomes {"1":"a"}; a complex key becomes a [key,
                    // value] pair inside an outer array.
                    Class<?> keyClass = k.getClass();
                    if (TypeUtil.isBaseType(keyClass)) {
                        // if key type is base type, we use json obj ({})
                        if (jsonObject == null) {
                            jsonObject = new JSONObject();
                        }
                        jsonObject.put(kJsonObj.toString(), vJsonObj);
                    } else {
                        // use json array if key type is complex
                        if (jsonArray == null) {
                            jsonArray = new JSONArray();
                        }
                        JSONArray tmpJsonArray = new JSONArray();
                        tmpJsonArray.put(kJsonObj);
                        tmpJsonArray.put(vJsonObj);
                        jsonArray.put(tmpJsonArray);
                    }

                }
                // a map mixing base type keys and complex keys yields null
                if (jsonObject != null && jsonArray == null) {
                    result = jsonObject;
                } else if (jsonArray != null && jsonObject == null) {
                    result = jsonArray;
                }

            } else if (clz.isArray()) {

                JSONArray jsonArray = new JSONArray();
                int len = Array.getLength(obj);
                for (int i = 0; i < len; ++i) {
                    Object vObj = Array.get(obj, i);
                    Object jsonObj = toJsonObject(vObj);
                    jsonArray.put(jsonObj);
                }
                result = jsonArray;

            } else {

                JSONObject object = new JSONObject();

                Class<?> superOrSelf = clz;
                // Fields of clz are written before those of each superclass, so a superclass field
                // mapping to the same JSON name replaces the subclass value in the object.
                while (!Object.class.equals(superOrSelf)) {
                    Field[] fields = superOrSelf.getDeclaredFields();
                    for (Field field : fields) {
                        if (!skip(field)) {
                            field.setAccessible(true);
                            Object fieldVal = field.get(obj);
                            object.put(fieldName(field), toJsonObject(fieldVal));
                        }
                    }

                    superOrSelf = superOrSelf.getSuperclass();
                }
                result = object;

            }
        } catch (Exception e) {
            // do nothing at all
        }

        return result;
    }

}
