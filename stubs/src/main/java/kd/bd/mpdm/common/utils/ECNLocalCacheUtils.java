// Stand-in of the outside helper ECNLocalCacheUtils: serialises a data entity to Base64 text and back. With cache
// type "lccache" the text is kept in a local in-process cache under the entity's id, and the id is what the caller
// holds; any other type hands the Base64 text itself to the caller.
package kd.bd.mpdm.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class ECNLocalCacheUtils {

    private static final String LOCAL_CACHE_TYPE = "lccache";

    /** id text → Base64 text of the entity */
    private static final Map<String, String> LOCAL_CACHE = new ConcurrentHashMap<String, String>();

    private ECNLocalCacheUtils() {
    }

    /** Returns the Base64 text, or for "lccache" the id under which the text is kept locally. */
    public static String serializeToBase64(DynamicObject data, String cacheType) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String text = Base64.getEncoder().encodeToString(bytes.toByteArray());
        if (!LOCAL_CACHE_TYPE.equalsIgnoreCase(cacheType)) {
            return text;
        }
        String key = String.valueOf(data.getPkValue());
        LOCAL_CACHE.put(key, text);
        return key;
    }

    /** Reads back what serializeToBase64 returned; null when the local cache no longer holds the id. */
    public static DynamicObject deSerializeFromBase64(String str, String cacheType) {
        String text = LOCAL_CACHE_TYPE.equalsIgnoreCase(cacheType) ? LOCAL_CACHE.get(str) : str;
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (DynamicObject)in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the given ids from the local cache. */
    public static void clearLocalCtrlCache(Set<String> keys) {
        LOCAL_CACHE.keySet().removeAll(keys);
    }
}
