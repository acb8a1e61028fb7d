/*
 * String helpers centred on template substitution. replaceByPattern fills ${key} placeholders from
 * a map and resolves dotted keys by walking object properties with getObjectProp, which tries a
 * public field and then a getter through reflection. The rest are regex replace and full-match
 * checks, null-or-empty tests, byte-length padding and appending HTML non-breaking spaces.
 */
package com.dortenia.remotecontrol.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//字符串处理工具
public class StrUtil {
	/**
	 * Group 1 captures everything between ${ and the next }, so placeholders cannot nest and ${}
	 * does not match.
	 */
	public static final String STR_PATTERN = "\\$\\{([^}]+)\\}";
	public static final String SPACE_PATTERN = "\r|\n";
	
    /**
     * Null input gives null, and a null map returns the input unchanged. Each trimmed key is first
     * looked up whole; only a null result splits it on dots. Example: with map {user: u},
     * ${user.name} finds no "user.name" entry, takes u, then calls getObjectProp(u, "name").
     * Unresolved keys become empty, or '' when quotFlag wraps values in single quotes.
     */
    public static String replaceByPattern(String inStr, Map valMap, boolean quotFlag) {
        if (inStr == null) {
            return null;
        }
        if (valMap == null) {
            return inStr;
        }
        Pattern p = Pattern.compile(STR_PATTERN);
        // This cheap check skips regex work when no placeholder can be present.
        if (inStr.indexOf("${") >= 0) {
            Matcher m = p.matcher(inStr);
            StringBuffer oBuffer = new StringBuffer();
            while (m.find()) {
                String souStr = m.group(0);
                String repKey = m.group(1);
                Object repObj = null;
                repKey = repKey.trim();
                repObj = valMap.get(repKey);
                String repVal = null;
                if (repObj != null) {
                    repVal = repObj.toString();
                } else {
                    String[] keyArr = repKey.split("\\.");
                    if (keyArr != null && keyArr.length > 1) {
                        repObj = valMap.get(keyArr[0]);
                        for (int i = 1; i < keyArr.length; i++) {
                            if (repObj != null) {
                                repObj = getObjectProp(repObj, keyArr[i].trim());
                            } else {
                                break;
                            }
                        }
                        if (repObj != null) {
                            repVal = repObj.toString();
                        }
                    }
                }
                if (repVal == null) {
                    repVal = "";
                }
                // values are inserted literally, so '$' and '\' are not treated as group references
                if (quotFlag) {
                    m.appendReplacement(oBuffer, Matcher.quoteReplacement("'" + repVal + "'"));
                } else {
                    m.appendReplacement(oBuffer, Matcher.quoteReplacement(repVal));
                }
            }
            m.appendTail(oBuffer);
            inStr = oBuffer.toString();
        }
        return inStr;
    }
    
    
    /**
     * Replaces every match. target is a replacement string, so $n group references and backslashes
     * in it are interpreted. Content with no match comes back unchanged.
     */
    public static String replaceByPattern(String content,String pattern,String target){
    	Pattern p = Pattern.compile(pattern);
    	Matcher m = p.matcher(content);
    	if(m.find()){
    	    content = m.replaceAll(target);
    	}

    	return content;
    }
    
    
    /**
     * True only when the whole content matches, not just a substring.
     */
    public static boolean isEcho(String content,String pattern){
    	Pattern p = Pattern.compile(pattern);
    	Matcher m = p.matcher(content);
    	return m.matches();
    }
 
 
    
    /**
     * Only null or the empty String counts as empty; whitespace and other objects do not.
     */
    public static boolean isEmptyObj(Object obj){
        if (obj == null) {
            return true;
        }
        
        if ("".equals(obj)) {
            return true;
        }
        
        return false;
    }

    
    public static boolean isEmpty(List inList) {
        if (inList == null) {
            return true;
        }
        if (inList.isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean isEmpty(Map inMap) {
        if (inMap == null) {
            return true;
        }
        if (inMap.isEmpty()) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Length is counted in bytes of the default charset, and padStr is prepended once per missing
     * byte. Example: lpad("7", 3, "0") gives "007". A multi-character padStr overshoots inLen, and
     * longer input is returned unchanged.
     */
    public static String lpad(String inStr, int inLen, String padStr) {
        String oStr = "";
        int idx = 0;
        idx = inStr.getBytes().length;
        if (idx > inLen) {
            return inStr;
        }
        while (idx++ < inLen) {
            oStr += padStr;
        }
        inStr = oStr + inStr;
        return inStr;
    }
    
    /**
     * Same rule as lpad, but the padding is appended: rpad("ab", 4, " ") gives "ab  ".
     */
    public static String rpad(String inStr, int inLen, String padStr) {
        int idx = 0;
        idx = inStr.getBytes().length;
        if (idx > inLen) {
            return inStr;
        }
        while (idx++ < inLen) {
            inStr += padStr;
        }
        return inStr;
    }
    

    /**
     * Zero or a negative mount appends nothing.
     */
    public static void appendSpace(StringBuffer sysInfo, int mount) {
        if (mount >= 1) {
            while (mount-- > 0) {
                sysInfo.append("&nbsp;");
            }
        }
    }

    
    public static String transformNvl(Object inObj, String devStr) {
        return inObj != null ? String.valueOf(inObj) : devStr;
    }
    
    
    /**
     * An empty name gives null. A field is read only when its modifiers equal exactly PUBLIC, so
     * static or final fields fail. A null or empty-string value falls through to the getter, whose
     * name capitalises the first letter: "name" becomes getName. Reflection errors are swallowed
     * and give null.
     */
    public static Object getObjectProp(Object inObj, String propName) {
        if (isEmptyObj(propName)) {
            return null;
        }
        Object retObj = null;
        Class<? extends Object> absClass = inObj.getClass();
        Field oField = null;
        try {
            oField = absClass.getField(propName);
            if (oField != null) {
                if (oField.getModifiers() == Modifier.PUBLIC) {
                    retObj = oField.get(inObj);
                    if (!isEmptyObj(retObj)) {
                        return retObj;
                    }
                }
            }
        } catch (Exception oErr) {
        }

        if (isEmptyObj(retObj)) {
            retObj = null;
            String getMethodName = "get"
                    + propName.replaceFirst(propName.charAt(0) + "", (""
                            + propName.charAt(0)).toUpperCase());
            try {
                Method getM = absClass.getMethod(getMethodName);
                retObj = getM.invoke(inObj);
            } catch (Exception oErr) {
            }
        }
        return retObj;
    }
	
}
