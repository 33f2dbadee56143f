// Stand-in for the org.jsonmap library (not served by any registry): the hook through which the
// app resolves "$var" objects, alternative URLs and dpx sizes.
package org.jsonmap;

public interface ValueResolver {
    Object resolve(JSONObject obj);

    String realUrl(Object obj, String baseUrl);

    int dpx2px(int dpx);
}
