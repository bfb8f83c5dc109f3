/*
 * Stores byte blobs in MIDP record stores, one record per store, under a name that is lowercased
 * with any leading slash dropped. A cached list of existing store names, which refreshStoreList
 * must fill before any read, save or delete, decides whether a store is read, deleted or skipped.
 * An "applist" record holds a format int 0, a count and each app's name, id, limit and count, and
 * loadAppList copies them into four parallel static arrays. Each app's resources sit in an index
 * store "app_<id>list" and numbered chunk stores, which findAppResource reads and decompresses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class AppStore {
    /**
     * Names from the last refreshStoreList; it is null until the first refresh, and every lookup
     * below calls contains on it.
     */
    private static Vector recordStoreNames;
    /**
     * The four arrays are parallel: index i of each describes one app. All are null when no list
     * is loaded.
     */
    private static String[] appNames;
    private static int[] appIds;
    private static int[] appLimits;
    private static int[] appCounts;

    /**
     * Sleeps in 50 ms steps until the clock passes start plus delay; for example, 100 ms takes
     * about two or three sleeps. Any exception ends the wait early.
     */
    private static void waitBriefly(int delay) {
        long start = System.currentTimeMillis();
        try {
            long deadline = start + delay;
            while (System.currentTimeMillis() <= deadline) {
                Thread.yield();
                Thread.sleep(50L);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Makes up to three attempts with a 100 ms pause after each failure. A name missing from the
     * cache counts as success without a call. If every attempt fails, one last unguarded delete
     * runs with its error ignored, and the method returns true in every case.
     */
    private static boolean deleteStore(String name, boolean silent) {
        boolean success = false;
        int attempts = 0;
        while (attempts < 3) {
            success = false;
            try {
                if (recordStoreNames.contains(name)) {
                    RecordStore.deleteRecordStore(name);
                }
                success = true;
            } catch (Exception e) {
                waitBriefly(100);
                attempts++;
                continue;
            }
            break;
        }
        if (!success) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Name rules match readRecord, so "/Save" and "save" are one store, and an empty name throws
     * on charAt. Result codes are 0 for written, 3 for store full, 4 for bad argument and 5 for
     * any other failure. Only code 5 is retried, up to three times.
     */
    public static int saveRecord(String name, byte[] data, int offset, int length, boolean assertEquals) {
        String storeName;
        if ((storeName = name.toLowerCase()).charAt(0) == '/') {
            storeName = storeName.substring(1);
        }
        if (recordStoreNames.contains(storeName)) {
            // A listed store is deleted first, so the write lands in a store with no leftover
            // records.
            deleteStore(storeName, false);
        }
        int result = 5;
        RecordStore store = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                    store.setRecord(0, data, 0, length);
                } else {
                    store.addRecord(data, 0, length);
                }
                result = 0;
            } catch (RecordStoreFullException e) {
                result = 3;
            } catch (IllegalArgumentException e) {
                result = 4;
            } catch (Exception e) {
                result = 5;
            }
            // A full store or a bad argument would fail the same way again, so only generic
            // failures loop.
            if (result == 0 || result == 3 || result == 4) {
                break;
            }
            waitBriefly(100);
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        // Refreshed so later lookups see the store just created.
        refreshStoreList();
        return result;
    }

    /**
     * Returns null exactly when readRecord returns null.
     */
    public static InputStream openStream(String name) {
        byte[] data;
        if ((data = readRecord(name)) == null) {
            return null;
        }
        return new ByteArrayInputStream(data);
    }

    /**
     * Rebuilds the cache from scratch. A null listing leaves the cache empty rather than null.
     */
    public static void refreshStoreList() {
        recordStoreNames = new Vector();
        String[] storeNames;
        if ((storeNames = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < storeNames.length; i++) {
                recordStoreNames.addElement(storeNames[i]);
            }
        }
    }

    /**
     * Reads the record whose ID is one below the next ID, the last one added; for example, after
     * one add the next ID is 2, so record 1 is read. Unlisted names and any failure give null.
     */
    public static byte[] readRecord(String name) {
        String storeName;
        if ((storeName = name.toLowerCase()).charAt(0) == '/') {
            storeName = storeName.substring(1);
        }
        if (!recordStoreNames.contains(storeName)) {
            return null;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the sign, so ids -7 and 7 both map to "app_7".
     */
    private static String appStoreName(int appId) {
        if (appId < 0) {
            appId = -appId;
        }
        return new StringBuffer().append("app_").append(appId).toString();
    }

    /**
     * Linear search by id. An unknown id gives -1, except id 0, which gives 1000000 when it is not
     * listed.
     */
    public static int getAppLimit(int appId) {
        if (appLimits == null) {
            if (appId == 0) {
                return 1000000;
            }
            return -1;
        } else {
            for (int i = 0; i < appLimits.length; i++) {
                if (appIds[i] == appId) {
                    return appLimits[i];
                }
            }
            if (appId == 0) {
                return 1000000;
            }
            return -1;
        }
    }

    /**
     * Nulls all four arrays first, so a failed or absent load leaves them null.
     */
    public static void loadAppList() {
        appLimits = null;
        appCounts = null;
        appIds = null;
        appNames = null;
        try {
            InputStream stream;
            if ((stream = openStream("applist")) == null) {
                return;
            }
            // A format int other than 0, like any parse error, wipes the stores through
            // clearStores.
            if (DataStreams.readInt(stream) != 0) {
                clearStores();
                return;
            }
            int count = DataStreams.readInt(stream);
            appNames = new String[count];
            appIds = new int[count];
            appLimits = new int[count];
            appCounts = new int[count];
            for (int i = 0; i < count; i++) {
                // Read with the same 2, 1 arguments that saveAppList uses to write.
                appNames[i] = DataStreams.readString(stream, 2, 1);
                appIds[i] = DataStreams.readInt(stream);
                appLimits[i] = DataStreams.readInt(stream);
                appCounts[i] = DataStreams.readInt(stream);
            }
        } catch (Exception ex) {
            clearStores();
        }
    }

    /**
     * Writes the same layout that loadAppList reads. The new arrays become current before the
     * write, so memory holds the new list even if saving fails. Returns true only when saveRecord
     * reports 0.
     */
    private static boolean saveAppList(String[] names, int[] ids, int[] limits, int[] counts) {
        ByteArrayOutputStream outputStream;
        DataStreams.writeInt(outputStream = new ByteArrayOutputStream(), 0);
        DataStreams.writeInt(outputStream, names.length);
        for (int i = 0; i < names.length; i++) {
            DataStreams.writeString(outputStream, names[i], 2, 1);
            DataStreams.writeInt(outputStream, ids[i]);
            DataStreams.writeInt(outputStream, limits[i]);
            DataStreams.writeInt(outputStream, counts[i]);
        }
        appNames = names;
        appIds = ids;
        appLimits = limits;
        appCounts = counts;
        byte[] byteArray = outputStream.toByteArray();
        return saveRecord("applist", byteArray, 0, byteArray.length, true) == 0;
    }

    /**
     * Looks up the app's name by id, and a missing id or an empty name returns false. The copies
     * are one shorter, so each id must appear only once in appIds. After the copy, the app's
     * stores are deleted and the shorter list is saved.
     */
    public static boolean removeApp(int appId) {
        String appName;
        if (appIds != null) {
            int j = 0;
            while (true) {
                if (j >= appIds.length) {
                    appName = "";
                    break;
                }
                if (appIds[j] == appId) {
                    appName = appNames[j];
                    break;
                }
                ++j;
            }
        } else {
            appName = "";
        }
        if (appName.length() == 0) {
            return false;
        }
        String appStoreName = appStoreName(appId);
        String[] oldNames = appNames;
        int[] oldIds = appIds;
        int[] oldLimits = appLimits;
        int[] oldCounts = appCounts;
        String[] newNames = new String[oldNames.length - 1];
        int[] newIds = new int[oldIds.length - 1];
        int[] newLimits = new int[oldIds.length - 1];
        int[] newCounts = new int[oldIds.length - 1];
        int kept = 0;
        for (int k = 0; k < oldIds.length; ++k) {
            if (oldIds[k] != appId) {
                newNames[kept] = oldNames[k];
                newIds[kept] = oldIds[k];
                newLimits[kept] = oldLimits[k];
                newCounts[kept] = oldCounts[k];
                ++kept;
            }
        }
        // The "c4m" name uses appId with its sign, unlike appStoreName.
        deleteStore(new StringBuffer().append("c4m").append(appId).toString(), false);
        deleteStoreGroup(appStoreName);
        return saveAppList(newNames, newIds, newLimits, newCounts);
    }

    /**
     * Deletes "<name>list", "<name>reg", then chunks "<name>0", "<name>1" and so on. It stops at
     * the first chunk index missing from the cache, so chunks after a gap remain.
     */
    private static void deleteStoreGroup(String name) {
        int chunk = 0;
        deleteStore(new StringBuffer().append(name).append("list").toString(), false);
        deleteStore(new StringBuffer().append(name).append("reg").toString(), false);
        while (true) {
            String chunkName;
            if (!recordStoreNames.contains(chunkName = new StringBuffer().append(name).append(chunk).toString())) {
                break;
            }
            deleteStore(chunkName, false);
            ++chunk;
        }
        // The cache is refreshed once, after all deletions.
        refreshStoreList();
    }

    public static InputStream openAppImage(int appId, String name) {
        return findAppResource(appId, name);
    }

    /**
     * Index layout is a count, then for each entry a name without its leading slash and three
     * ints: chunk, offset and size. The request is lowercased and compared with "/" plus the
     * stored name, so "/icon.png" matches a stored "icon.png". Any failure returns null.
     */
    private static InputStream findAppResource(int appId, String name) {
        String lowerName = name.toLowerCase();
        String appStoreName = appStoreName(appId);
        try {
            InputStream listStream;
            if ((listStream = openStream(new StringBuffer().append(appStoreName).append("list").toString())) == null) {
                return null;
            }
            int entryCount = DataStreams.readInt(listStream);
            for (int i = 0; i < entryCount; ++i) {
                if (new StringBuffer().append("/").append(DataStreams.readString(listStream, 1, 1)).toString().compareTo(lowerName) == 0) {
                    int chunkIndex = DataStreams.readInt(listStream);
                    int chunkOffset = DataStreams.readInt(listStream);
                    int size;
                    // A size of zero or less counts as not found.
                    if ((size = DataStreams.readInt(listStream)) <= 0) {
                        return null;
                    }
                    InputStream chunkStream;
                    if ((chunkStream = openStream(new StringBuffer().append(appStoreName).append(chunkIndex).toString())) == null) {
                        return null;
                    }
                    chunkStream.skip(chunkOffset);
                    // If the size is below four, the signature check throws, and the outer catch
                    // returns null.
                    byte[] rawData = new byte[size];
                    chunkStream.read(rawData, 0, size);
                    byte[] imageData;
                    // Data starting with the PNG signature is stored uncompressed
                    if (rawData[0] == -119 && rawData[1] == 80 && rawData[2] == 78 && rawData[3] == 71) {
                        imageData = rawData;
                    } else {
                        try {
                            // All data without the signature is inflated, and a decompression
                            // error gives null.
                            imageData = Decompressor.decompress(rawData);
                        } catch (IOException ex) {
                            return null;
                        }
                    }
                    return new ByteArrayInputStream(imageData);
                }
                // Skips the three ints of an entry that did not match.
                listStream.skip(12L);
            }
            return null;
        } catch (Exception ex2) {
            return null;
        }
    }

    /**
     * Deletes every store whose name lacks "IA", "applist" included. After the refresh,
     * loadAppList finds no list and returns at once, so the two methods do not call each other
     * again.
     */
    private static void clearStores() {
        String[] storeNames;
        if ((storeNames = RecordStore.listRecordStores()) == null) {
            return;
        }
        for (int i = 0; i < storeNames.length; ++i) {
            int index = storeNames[i].indexOf("IA");
            if (index == -1) {
                deleteStore(storeNames[i], false);
            }
        }
        refreshStoreList();
        loadAppList();
    }
}
