// Stand-in for the platform's JSON helpers, through fastjson. Failures come out as IOException.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object obj, boolean prettyFormat) throws IOException {
        try {
            return JSON.toJSONString(obj, prettyFormat);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
