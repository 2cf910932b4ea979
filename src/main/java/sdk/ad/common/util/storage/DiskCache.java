/*
 * Stores each Serializable value in its own file under dir, behind a text header that holds the
 * write time and a max age, and reads it back only while that age still holds. put serializes the
 * value in memory, then writes the header and the bytes; get reads the whole file, deletes it if
 * the header is bad or expired, and deserializes what follows the header's space. Both methods
 * lock on the instance, so separate instances on one folder do not share that lock.
 */
package sdk.ad.common.util.storage;

import app.device.util.DeviceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;

/**
 * Keeps each value serialized in a file named by its key, behind DeviceUtil's timestamp header
 * "<13-digit ms timestamp>-<max age in seconds> ".
 */
public class DiskCache {
    private final File dir;

    public DiskCache(File dir) {
        this.dir = dir;
    }

    public synchronized void put(String key, Serializable value, int maxAgeSeconds) {
        // Opening the stream empties any earlier file for this key, so if serializing fails the
        // catch only logs it and the old value is gone as well.
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
                objects.writeObject(value);
            }
            out.write(DeviceUtil.buildTimestampId(maxAgeSeconds).getBytes());
            out.write(bytes.toByteArray());
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Null when the key is missing, its header is not valid, or its age has passed.
     */
    public synchronized Object get(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (!DeviceUtil.isValidTimestamp(data) || DeviceUtil.isExpired(data)) {
                // A stale or damaged file is deleted, so later gets return null without reading it
                // again.
                file.delete();
                return null;
            }
            // The body starts one byte past the space that ends the header; for a 13-digit
            // timestamp, "-", and an age of 60, the space is at index 16 and the body starts at
            // 17.
            byte[] body = DeviceUtil.sliceBytes(data, DeviceUtil.findByteIndex(data, ' ') + 1, data.length);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
                return in.readObject();
            }
        } catch (Exception e) {
            // A read or deserialization error also gives null, but unlike an expired header it
            // leaves the file where it is.
            DeviceUtil.logException(e);
            return null;
        }
    }
}
