/*
 * Makes a DiskCache on a named folder under the app's cache dir; the result of mkdirs is ignored,
 * so a folder that already exists is simply reused.
 */
package sdk.ad.common.util.storage;

import android.content.Context;

import java.io.File;

public class DiskCacheFactory {

    /**
     * A cache in the folder "name" under the app's cache dir.
     */
    public static DiskCache create(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return new DiskCache(dir);
    }
}
