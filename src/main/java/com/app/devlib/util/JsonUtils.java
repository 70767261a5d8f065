/*
 * Null-tolerant readers for org.json objects. They return "", 0 or false instead of throwing when
 * the object or key is absent or JSON null.
 */
package com.app.devlib.util;

import java.net.URLDecoder;

import org.json.JSONObject;

public class JsonUtils {

  /** 取字符串值并按 UTF-8 URL 解码(不是合法编码时原样返回); 对象/数组值返回其 JSON 文本; 缺失为 "" */
  public static String validStringIsNull(JSONObject obj, String key) {
    Object value = value(obj, key);
    // Non-string scalars come back as text; for example, the number 3 gives "3".
    if (!(value instanceof String)) return value == null ? "" : value.toString();
    try {
      return URLDecoder.decode((String) value, "UTF-8");
    } catch (Exception e) {
      return (String) value;
    }
  }

  public static String validStringIsNullNoDecode(JSONObject obj, String key) {
    Object value = value(obj, key);
    return value == null ? "" : value.toString();
  }

  public static int validIntIsNull(JSONObject obj, String key) {
    // optInt also converts numeric strings, so "5" gives 5; other text gives 0.
    return obj == null ? 0 : obj.optInt(key, 0);
  }

  public static boolean validBooleanIsNull(JSONObject obj, String key) {
    return obj != null && obj.optBoolean(key, false);
  }

  private static Object value(JSONObject obj, String key) {
    // isNull is true both for a missing key and for an explicit JSON null, so both read as absent.
    if (obj == null || obj.isNull(key)) return null;
    return obj.opt(key);
  }
}
