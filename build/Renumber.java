/*
 * Reads every APK entry into memory, rewrites resources.arsc through table and each compiled XML
 * file outside assets/ through xml, then writes all entries back to the same path in their
 * original order. Both walkers hand each Res_value or bare id to value and reference, which lower
 * only ids whose package byte is 0x7f. The input zip is closed before the output opens, because
 * opening the path for writing truncates it.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step. Debian's aapt (v1) always makes an attr type 0x7f01 first, so res/values/public.xml pins every
 * type one higher. This drops the empty attr type from the APK's resources.arsc and lowers every 0x7f type
 * by one, in the table and in the compiled XML files, so the ids match R.java.
 * Usage: java build/Renumber.java resources.apk
 */
public class Renumber {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        List<ZipEntry> entries = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                // The XML edit works in place: buffer wraps data itself, so the bytes stored below
                // already carry the lowered ids.
                if (entry.getName().equals("resources.arsc")) data = table(data);
                else if (entry.getName().endsWith(".xml") && !entry.getName().startsWith("assets/")) xml(buffer(data));
                entries.add(entry);
                contents.add(data);
            }
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (int i = 0; i < entries.size(); i++) {
                byte[] data = contents.get(i);
                // Only name and method carry over; ZipOutputStream refuses a STORED entry whose
                // CRC and both sizes are unset at putNextEntry, while DEFLATED entries get them
                // computed.
                ZipEntry entry = new ZipEntry(entries.get(i).getName());
                entry.setMethod(entries.get(i).getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setCrc(crc.getValue());
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static ByteBuffer buffer(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }

    static void value(ByteBuffer b, int at) { // a Res_value: size, res0, dataType, data
        int type = b.get(at + 3);
        if (type == 1 || type == 2) reference(b, at + 4); // a reference or an attribute
    }

    static void reference(ByteBuffer b, int at) {
        int id = b.getInt(at);
        // The type sits in bits 16 to 23, so subtracting 0x10000 lowers it by one: 0x7f030001
        // becomes 0x7f020001.
        if (id >>> 24 == 0x7f) b.putInt(at, id - 0x10000);
    }

    static void xml(ByteBuffer b) {
        // Chunks start after the 8-byte file header and each chunk's size at offset 4 steps to the
        // next, so string pool and resource map chunks pass unchanged.
        for (int at = 8; at < b.limit(); at += b.getInt(at + 4)) {
            if (b.getShort(at) != 0x0102) continue; // start element: its attributes' values
            // The attribute extension follows the 16-byte node header and counts attributeStart
            // from its own start; each attribute's typed value sits 12 bytes in.
            int first = at + 16 + b.getShort(at + 24), size = b.getShort(at + 26), count = b.getShort(at + 28);
            for (int i = 0; i < count; i++) value(b, first + i * size + 12);
        }
    }

    static byte[] table(byte[] data) {
        ByteBuffer b = buffer(data);
        // pkg skips the 12-byte table header and the global string pool; 268 and 276 hold the
        // package's type and key pool offsets, after its 256-byte name.
        int pkg = 12 + b.getInt(16), types = pkg + b.getInt(pkg + 268), keys = pkg + b.getInt(pkg + 276);
        int attrAt = -1, attrSize = 0;
        for (int at = keys + b.getInt(keys + 4); at < pkg + b.getInt(pkg + 4); at += b.getInt(at + 4)) {
            int chunk = b.getShort(at), id = b.get(at + 8);
            if (chunk == 0x0202 && id == 1) {
                if (b.getInt(at + 12) != 0) throw new IllegalStateException("attr resources are not supported");
                attrAt = at;
                attrSize = b.getInt(at + 4);
                continue;
            }
            // Every other chunk's type id drops by one, in step with the lowered references.
            b.put(at + 8, (byte) (id - 1));
            if (chunk != 0x0201) continue;
            int count = b.getInt(at + 12), start = at + b.getInt(at + 16);
            for (int i = 0; i < count; i++) {
                int offset = b.getInt(at + b.getShort(at + 2) + 4 * i);
                if (offset == -1) continue;
                int entry = start + offset;
                if ((b.getShort(entry + 2) & 1) == 0) { value(b, entry + 8); continue; }
                reference(b, entry + 8); // a bag: its parent, then each key and value
                for (int k = 0, map = entry + b.getShort(entry); k < b.getInt(entry + 12); k++, map += 12) {
                    reference(b, map);
                    value(b, map + 4);
                }
            }
        }
        // The type string pool loses its first offset ("attr"); its string data stays where it is.
        int removed = 4 + attrSize;
        // Table and package shrink by the 4-byte offset plus the attr chunk; the key pool offset,
        // pool size and stringsStart move back 4, and lastPublicType and the string count drop by
        // one.
        b.putInt(4, b.getInt(4) - removed);
        b.putInt(pkg + 4, b.getInt(pkg + 4) - removed);
        b.putInt(pkg + 272, b.getInt(pkg + 272) - 1);
        b.putInt(pkg + 276, b.getInt(pkg + 276) - 4);
        b.putInt(types + 4, b.getInt(types + 4) - 4);
        b.putInt(types + 8, b.getInt(types + 8) - 1);
        b.putInt(types + 20, b.getInt(types + 20) - 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offsets = types + b.getShort(types + 2);
        // The edits above went into data through b, so these copies carry them. This assumes the
        // attr spec lies after the offsets; with attrAt still -1 the length is negative and write
        // throws.
        out.write(data, 0, offsets);
        out.write(data, offsets + 4, attrAt - offsets - 4);
        out.write(data, attrAt + attrSize, data.length - attrAt - attrSize);
        return out.toByteArray();
    }
}
