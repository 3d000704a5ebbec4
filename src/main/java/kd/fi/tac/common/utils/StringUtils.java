/*
 * String helpers for blank checks and for building text: quoted or unquoted IN-style value lists
 * such as ('a','b') or (1,2), comma-joined field lists, primary key arrays taken from records, and
 * cutting a string at its first dot. The list builders write ('null') for a null or empty input,
 * so the parentheses always enclose at least one value.
 */
package kd.fi.tac.common.utils;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class StringUtils {
    
    /**
     * 判断给定字符串是否为null或空白字符串
     * 
     * @param string 字符串
     * @return 是返回true，否则返回false
     */
    public static boolean isEmpty(String string) {
        // Blank here means only whitespace after trim(), so "  " counts as empty, and so does
        // null.
        return isNull(string) || isBlank(string);
    }
    
    /**
     * 判断给定字符串是否不为null且不为空白字符串
     * 
     * @param string 字符串
     * @return 是返回true，否则返回false
     */
    public static boolean isNotEmpty(String string) {
        return !isEmpty(string);
    }
    
    /**
     * 返回空字符串
     */
    public static String getEmpty() {
        return "";
    }
    
    /**
     * 判断给定字符串是否为null
     * 
     * @param string 字符串
     * @return 是返回true，否则返回false
     */
    public static boolean isNull(String string) {
        return string == null;
    }
    
    /**
     * 判断给定字符串是否不为null
     * 
     * @param string 字符串
     * @return 是返回true，否则返回false
     */
    public static boolean isNotNull(String string) {
        return !isNull(string);
    }
    
    /**
     * 判断给定字符串是否为空白字符串
     * 
     * @param string 字符串
     * @return 是返回true，否则返回false
     */
    public static boolean isBlank(String string) {
        // The null check comes first, so trim() is never called on null and the method returns
        // false for null.
        return isNotNull(string) && string.trim().length() == 0;
    }
    
    /**
     * 去掉空格后，返回新字符串
     * @param string 字符串
     * @return String 真实字符串
     * */
    public static String trim(String string) {
        // Null becomes the empty string, so callers always get a non-null result.
        return isNull(string) ? getEmpty() : string.trim();
    }

    
    /**
     * Uses MessageFormat rules, so placeholders are written {0}, {1} and so on, and single quotes
     * in msg act as escape characters.
     */
    public static String formatMessage(String msg, Object[] params){
        return MessageFormat.format(msg, params);
    }

    /**
     * Builds a quoted list. Elements that are empty or only whitespace after trim are skipped, and
     * the flag adds a comma only before an element that is actually written. For example, {"a", "
     * ", "b"} gives ('a','b'). If every element is skipped, the result is ().
     */
    public static String setToString(Set valueSet) {
        StringBuilder returnValue = new StringBuilder();
        returnValue.append('(');
        if(valueSet == null || valueSet.size() == 0){
            returnValue.append("'null'");
        }else{
            Iterator it = valueSet.iterator();
            boolean flag = false;
            String tempValue = null;
            Object obj = null;
            while(it.hasNext()){
                obj = it.next();
                if(obj instanceof String){
                    tempValue = (String)obj;
                }else{
                    tempValue = obj.toString();
                }
                
                if(tempValue != null && tempValue.trim().length() != 0){
                    if(flag){
                        returnValue.append(',');
                    }
                    returnValue.append('\'');
                    returnValue.append(tempValue);
                    returnValue.append('\'');
                    flag = true;
                }
            }
        }
        returnValue.append(')');
        return returnValue.toString();
    }


    /**
     * Unlike the Set version, no value is skipped: every record adds one quoted entry holding
     * whatever getString returns for the field.
     */
    public static String setToString(DynamicObjectCollection value, String field) {
        StringBuilder returnValue = new StringBuilder();
        returnValue.append('(');
        if(value == null || value.size() == 0){
            returnValue.append("'null'");
        }else{
            boolean flag = false;
            for(DynamicObject obj : value){
                if(flag){
                    returnValue.append(',');
                }
                returnValue.append('\'');
                returnValue.append(obj.getString(field));
                returnValue.append('\'');
                flag = true;
            }
        }
        returnValue.append(')');
        return returnValue.toString();
    }

    public static String listToString(List<String> fliedList){
        return String.join(",",fliedList);
    }

    /**
     * A null or empty input returns an empty array, never null; otherwise the keys keep the order
     * of the input.
     */
    public static Object[] getPks(DynamicObject[] objArray){
        if(objArray == null || objArray.length == 0){
            return new Object[]{};
        }
        Object[] pks = new Object[objArray.length];
        for(int i = 0; i < objArray.length; i++){
            pks[i] = objArray[i].getPkValue();
        }
        return pks;
    }

    public static Object[] getPks(DynamicObjectCollection objArray){
        if(objArray == null || objArray.size() == 0){
            return new Object[]{};
        }
        Object[] pks = new Object[objArray.size()];
        for(int i = 0; i < objArray.size(); i++){
            pks[i] = objArray.get(i).getPkValue();
        }
        return pks;
    }

    public static String setToSelectorString(Set<String> valueSet) {
        return String.join(",",valueSet);
    }

    /**
     * Keeps the text after the first c. Because the test is index > 0, a c at position 0 or a
     * missing c leaves the string whole. For example, with '.', "a.b.c" gives "b.c" and ".x" stays
     * ".x".
     */
    public static String removePrefix(String str, char c){
        int index = str.indexOf(c);
        index = index > 0 ? index + 1 : 0;
        return str.substring(index);
    }

    public static String removePrefix(String str){
        int index = str.indexOf('.');
        index = index > 0 ? index + 1 : 0;
        return str.substring(index);
    }

    /**
     * Keeps the text before the first dot, with the same index > 0 rule, so "a.b.c" gives "a", and
     * "abc" or ".x" is returned unchanged.
     */
    public static String removeSubfix(String str){
        int index = str.indexOf('.');
        index = index > 0 ? index : str.length();
        return str.substring(0, index);
    }

    /**
     * Same skipping and comma rules as setToString, but values are written without quotes, so {1,
     * 2} gives (1,2). An empty set still gives the quoted ('null').
     */
    public static String longSetToString(Set<Long> valueSet) {
        StringBuilder returnValue = new StringBuilder();
        returnValue.append('(');
        if(valueSet == null || valueSet.size() == 0){
            returnValue.append("'null'");
        }else{
            Iterator it = valueSet.iterator();
            boolean flag = false;
            String tempValue = null;
            Object obj = null;
            while(it.hasNext()){
                obj = it.next();
                if(obj instanceof String){
                    tempValue = (String)obj;
                }else{
                    tempValue = obj.toString();
                }
                
                if(tempValue != null && tempValue.trim().length() != 0){
                    if(flag){
                        returnValue.append(',');
                    }
                    returnValue.append(tempValue);
                    flag = true;
                }
            }
        }
        returnValue.append(')');
        return returnValue.toString();
    }
}
