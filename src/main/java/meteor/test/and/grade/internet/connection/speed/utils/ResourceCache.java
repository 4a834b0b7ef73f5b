/*
 * Memoizes resource-id lookups by name. The first request for a name and resource class calls
 * Resources.getIdentifier, using the class's lowercased simple name as the resource type
 * (R.drawable gives "drawable"). Later requests return the stored id. The map is static, so
 * entries last for the life of the process.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ResourceCache {

    private static final String TAG = ResourceCache.class.getSimpleName();

    private static Map<String, Integer> cache = new HashMap<>();

    public static int getResourceId(String name, Class<?> resourceClass, Context context) {
        String className = resourceClass.getSimpleName().toLowerCase();

        Integer resourceId = getCached(name, resourceClass);
        // Failed lookups are cached too, so a missing name keeps returning 0, or -1 after an
        // exception, without looking it up again.
        if(resourceId == null) {
            resourceId = lookupResourceId(name, className, context);
            putCached(name, resourceClass, resourceId);
        }

        return resourceId;
    }

    private static Integer getCached(String name, Class<?> resourceClass) {
        // The key is the name followed by the class's simple name, so "wifi" with R.drawable gives
        // "wifidrawable".
        String key = name + resourceClass.getSimpleName();
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        return null;
    }

    private static void putCached(String name, Class<?> resourceClass, int resourceId) {
        String key = name + resourceClass.getSimpleName();
        cache.put(key, resourceId);
    }

    private static int lookupResourceId(String name, String className, Context context) {
        int resourceId = -1;
        try {
            resourceId = context.getResources()
                    .getIdentifier(name, className, context.getPackageName());
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(TAG, "getResourceId", ex);
        }
        return resourceId;
    }
}
