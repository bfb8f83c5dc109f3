import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.InflaterInputStream;

/**
 * Inflates the zlib data that AppStore keeps for resources that are not PNG.
 */
final class Decompressor {
    static byte[] decompress(byte[] data) throws IOException {
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length << 1);
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
