/* Stand-in for the host platform: an object as JSON text. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object o) throws IOException {
        return JSON.toJSONString(o);
    }
}
