/*
 * Drives saving and the app store in two ways: through scripts built with TestGame, and through
 * direct AppStore calls. Results are checked through sharedValues, string slots and record store
 * names. The helpers save whole records, list stores, and read a stream into bytes. The app tests
 * call startIdle first so the game is live while AppStore is used. They clear CGame.running at the
 * end, so the next launch's wait for the old MIDlet can finish.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save games in RMS, and AppStore's installed apps and their resources. */
public class SaveTest {
    TestGame g = new TestGame();

    static void save(String name, byte[] data) {
        // Fails the test unless saveRecord returns 0 for the whole array, from offset 0 to
        // data.length.
        assertEquals(0, AppStore.saveRecord(name, data, 0, data.length, true));
    }

    static List stores() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, so null becomes an empty list and the
        // contains() checks below still work.
        return Arrays.asList(names == null ? new String[0] : names);
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies one byte at a time until read() returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; )
            out.write(b);
        return out.toByteArray();
    }

    void startIdle() throws Exception {
        g.at("idle").op(17).op(5).to("idle");
        // start() returns once the first frame has come, not when the script ends, so the AppStore
        // calls that follow run while this script is live.
        g.start();
    }

    @Test
    public void aSavedGameLoadsBackAndAMissingOneClearsTheGlobals() throws Exception {
        // Four slots of capacity 8; slot 0 starts as hello, the text the test expects to find
        // there after the run.
        g.slot(8, "hello").slot(8, "world").slot(8, "SAVE1").slot(8, "");
        g.op(63, 38, 2, 8).op(63, 50, 0, 2, 2).op(3, 0, 0x39, 0x30).op(0xBF, 1, 2, 0, 1);   // global 1 = 12345
        g.op(63, 194, 13).text("save1").op(21, 1).out(1, 0).op(63, 194, 49, 5).op(21, 1).out(1, 1); // and as C4M0
        g.op(0, 0, 5).op(0xBF, 1, 2, 0, 1).op(63, 142, 0, 2, 7);                                // change both
        g.op(63, 194, 14).text("nothing").op(21, 1).out(1, 2).op(63, 3, 2, 1).out(2, 3);
        g.op(63, 194, 50, 4).op(21, 1).out(1, 4).op(63, 3, 2, 1).out(2, 5).op(63, 24);        // name in a slot
        g.run();
        // The six values come from the out() calls at indices 0 to 5; index 5 is 12345, the global
        // value the script set before it saved.
        assertArrayEquals(new int[] {1, 1, 0, 0, 1, 12345}, TestGame.outs(6));
        assertEquals("hello", DataStreams.getString(0));
        // The script names the store C4M0, yet it is listed in lower case as c4m0.
        assertTrue(stores().contains("c4m0"));
        assertFalse(DataStreams.loading);
    }

    /**
     * Writes a version and a count of 2, then one entry each for apps 3 and 4: a name, the id, id
     * * 100, and a 1. getAppLimit later reads id * 100 back as 300 and 400.
     */
    static byte[] appList(int version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataStreams.writeInt(out, version);
        DataStreams.writeInt(out, 2);
        for (int i = 3; i < 5; i++) {
            DataStreams.writeString(out, "app" + i, 2, 1);
            DataStreams.writeInt(out, i);
            DataStreams.writeInt(out, i * 100);
            DataStreams.writeInt(out, 1);
        }
        return out.toByteArray();
    }

    @Test
    public void removingAnAppDropsItsRecordsAndRewritesTheList() throws Exception {
        startIdle();
        save("applist", appList(0));
        String[] names = {"C4M3", "app_3list", "app_3reg", "app_30", "app_31", "app_4list"};
        for (int i = 0; i < names.length; i++)
            save(names[i], new byte[] {1});
        AppStore.loadAppList();
        // Ids absent from the list give -1, and id 0 gives 1000000.
        assertArrayEquals(new int[] {300, 400, -1, 1000000},
                new int[] {AppStore.getAppLimit(3), AppStore.getAppLimit(4), AppStore.getAppLimit(5), AppStore.getAppLimit(0)});
        assertTrue(AppStore.removeApp(3));
        // An id that is not in the list returns false.
        assertFalse(AppStore.removeApp(9));
        assertTrue(stores().contains("app_4list") && stores().contains("applist"));
        // App 3's records are gone, C4M3 among them, while app 4's list and the applist record
        // stay.
        assertFalse(stores().contains("c4m3") || stores().contains("app_30") || stores().contains("app_3reg"));
        AppStore.loadAppList();
        assertEquals(-1, AppStore.getAppLimit(3));
        assertEquals(400, AppStore.getAppLimit(4));
        save("applist", appList(1)); // a list of another version clears the stores
        AppStore.loadAppList();
        assertEquals(-1, AppStore.getAppLimit(4));
        assertFalse(stores().contains("app_4list") || stores().contains("applist"));
        // Lets the idling game's thread end so the next launch does not time out waiting for it.
        CGame.running = false;
    }

    @Test
    public void appResourcesComeAsStoredPngOrInflated() throws Exception {
        startIdle();
        byte[] png = {-119, 80, 78, 71, 13, 10, 26, 10, 7};
        byte[] text = "hello hello hello".getBytes();
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        byte[] packed = new byte[64];
        // deflate returns how many bytes it wrote into the 64-byte buffer; only that many go into
        // the chunk.
        int packedLength = deflater.deflate(packed);
        ByteArrayOutputStream list = new ByteArrayOutputStream(), chunk = new ByteArrayOutputStream();
        DataStreams.writeInt(list, 3);
        String[] names = {"pic.png", "data.txt", "bad.bin"};
        int[] sizes = {png.length, packedLength, 4};
        // Each entry is a name-length byte, the name, an int 0, its offset into app_70 and its
        // size. Offsets accumulate, so data.txt starts at 9, right after the 9 bytes of png.
        for (int i = 0, offset = 0; i < 3; offset += sizes[i++]) {
            list.write(names[i].length());
            list.write(names[i].getBytes());
            DataStreams.writeInt(list, 0);
            DataStreams.writeInt(list, offset);
            DataStreams.writeInt(list, sizes[i]);
        }
        chunk.write(png);
        chunk.write(packed, 0, packedLength);
        chunk.write(new byte[] {1, 2, 3, 4});
        save("app_7list", list.toByteArray());
        save("app_70", chunk.toByteArray());
        // Asking for /Pic.png finds pic.png, so the lookup drops the slash and ignores case.
        assertArrayEquals(png, read(AppStore.openAppImage(7, "/Pic.png")));
        assertArrayEquals(text, read(AppStore.openAppImage(7, "/data.txt")));
        assertNull(AppStore.openAppImage(7, "/bad.bin"));   // neither PNG nor zlib
        assertNull(AppStore.openAppImage(7, "/none.png"));
        // App 8 has no list record, so nothing is found.
        assertNull(AppStore.openAppImage(8, "/pic.png"));
        CGame.running = false;
    }
}
