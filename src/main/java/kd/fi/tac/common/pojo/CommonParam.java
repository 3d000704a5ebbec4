/*
 * A string-keyed bag of values with typed getters. getString uses String.valueOf, so a missing key
 * reads "null"; getLong gives null for it, as its callers test, and getInt throws
 * NumberFormatException. getDate returns Date values
 * as they are and passes anything else to DateUtils.parseDate. valueOf copies a map's entries into
 * a new instance, while getAll returns the live inner map.
 */
package kd.fi.tac.common.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.DateUtils;

/**
 * 可自定义属性的通用参数对象
 */
public class CommonParam implements Serializable {
    private Map<String,Object> customMap;

    public CommonParam() {
        this.customMap = new HashMap<>();
    }

    public void put(String filed, Object value) {
        customMap.put(filed, value);
    }

    public Object get(String field) {
        return customMap.get(field);
    }

    public String getString(String field) {
        // Any stored type goes through its string form, so an Integer 42 becomes "42" and getLong
        // gives 42L.
        return String.valueOf(get(field));
    }

    public Long getLong(String field){
        return get(field) == null ? null : Long.valueOf(getString(field));
    }

    public int getInt(String field) {
        return Integer.parseInt(getString(field));
    }

    public Date getDate(String field) {
        Object value = get(field);
        if (value instanceof  Date) {
            return (Date)value;
        }
        return DateUtils.parseDate(value);
    }

    public DynamicObject getDynamicObject(String field) {
        // The cast throws ClassCastException if the stored value is not a DynamicObject.
        return (DynamicObject) get(field);
    }

    public void putAll(Map map) {
        customMap.putAll(map);
    }

    public Map getAll() {
        return customMap;
    }

    public static CommonParam valueOf(Map map) {
        CommonParam param = new CommonParam();
        param.putAll(map);
        return param;
    }
}
