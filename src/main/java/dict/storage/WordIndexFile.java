/*
 * Reads a sorted word list from a binary AWL.dat file whose numbers are stored low byte first. It
 * has an 8-byte header of version, type and entry count, a table of 4-byte offsets from byte 8,
 * and entries that each start with a 2-byte type followed by the word bytes. Entry i runs from
 * offset i to offset i+1, so the table holds count+1 offsets. Each constructor checks the header
 * and closes the file if that check fails.
 */
package dict.storage;

import app.log.DebugLog;
import dict.api.StorageException;
import dict.api.WordEntry;
import dict.api.WordIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class WordIndexFile extends WordIndex {

    protected RandomAccessFile file;

    public WordIndexFile(String path) throws IOException, StorageException {
        // The name is appended without a separator, so path must end with one for the file to land
        // inside that folder.
        file = new RandomAccessFile(path + "AWL.dat", "rw");
        try {
            readHeader();
        } catch (Throwable e) {
            file.close();
            throw e;
        }
    }

    public WordIndexFile(String path, InputStream stream) throws IOException, StorageException {
        try {
            File targetFile = new File(path + "AWL.dat");
            if (!targetFile.exists())
                targetFile.createNewFile();
            FileOutputStream targetStream = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[4096];
                int count;
                // Copies until read returns 0 or -1; FileOutputStream has already truncated any
                // older file.
                while ((count = stream.read(buffer)) > 0) {
                    targetStream.write(buffer, 0, count);
                }
            } finally {
                targetStream.close();
            }
            file = new RandomAccessFile(targetFile, "rw");
            try {
                readHeader();
            } catch (Throwable e) {
                file.close();
                throw e;
            }
        } catch (IOException e) {
            DebugLog.check(false);
            throw e;
        }
    }

    public static WordIndexFile openIfExists(String path) throws IOException, StorageException {
        File file = new File(path + "AWL.dat");
        if (file.exists())
            return new WordIndexFile(path);
        return null;
    }

    public static void create(String path) throws IOException {
        path = path + "AWL.dat";
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.seek(0);

        // version
        file.writeByte(1);
        // Bytes 1 then 0 read back as version 1 through the low-byte-first readUInt16.
        file.writeByte(0);

        // type
        file.writeShort(0);

        // entry count
        file.writeInt(0);

        file.close();
    }

    private void readHeader() throws IOException, StorageException {
        file.seek(0);
        int version = readUInt16();
        if (version != 1) {
            DebugLog.check(false);
            throw new StorageException(6);
        }
        readUInt16(); // type, not used here
        count = readUInt32();
    }

    @Override
    protected byte[] readEntry(long i) throws IOException {
        DebugLog.check(0 <= i && i < count);

        // Entry i's start offset sits at 8 + 4i with the next entry's start right after it, so two
        // reads give both bounds; for i = 3 these are bytes 20 to 27.
        file.seek(8 + i * 4);
        long start = readUInt32();
        long end = readUInt32();
        // each entry starts with a 2-byte type
        int length = entryLength(start, end);

        byte[] buffer = new byte[length];
        // Skips the 2-byte type; offsets 100 and 110 give 8 word bytes at 102 through 109.
        file.seek(start + 2);
        file.read(buffer, 0, length);
        return buffer;
    }

    @Override
    public void readEntries(long start, int count, WordEntry[] dest) throws IOException {
        // dest must hold at least count non-null WordEntry objects, which are filled in place.
        DebugLog.check(0 <= start && start + count <= this.count);
        file.seek(8 + start * 4);

        long[] offsets = new long[count + 1];
        for (int i = 0; i < offsets.length; i++)
            offsets[i] = readUInt32();

        // Walks the entries one after another from the first, which relies on each entry starting
        // exactly where the previous one ended.
        file.seek(offsets[0]);
        for (int i = 0; i < count; i++) {
            dest[i].kind = readEntryType();
            int length = entryLength(offsets[i], offsets[i + 1]);
            byte[] buffer = new byte[length];
            file.read(buffer, 0, length);
            // Decoded with the platform default charset.
            dest[i].word = new String(buffer, 0, length);
        }
    }

    private int entryLength(long start, long end) throws IOException {
        // Start 100 and end 101 give -1 and are rejected, while start 100 and end 102 give an
        // empty word.
        long length = end - start - 2;
        if (start < 0 || length < 0 || end > file.length() || length > Integer.MAX_VALUE)
            throw new IOException("Invalid entry offsets");
        return (int) length;
    }

    // Maps the stored entry type 0, 1 or other to 1, 2 or 3.
    protected int readEntryType() throws IOException {
        int entryType = readUInt16();
        if (entryType == 0)
            return 1;
        if (entryType == 1)
            return 2;
        return 3;
    }

    protected long readUInt32() throws IOException {
        long data = 0;
        try {
            // Bytes are assembled low byte first. A read error is passed on.
            data |= (0xFF & file.readByte());
            data |= ((0xFF & (short) file.readByte()) << 8);
            data |= ((0xFF & (short) file.readByte()) << 16);
            // Cast to long before the shift so a high byte of 0x80 or more stays positive; bytes
            // 01 02 03 04 give 0x04030201.
            data |= ((long) (0xFF & file.readByte()) << 24);
        } catch (IOException e) {
            DebugLog.check(false);
            throw e;
        }
        return data;
    }

    protected int readUInt16() throws IOException {
        int data = 0;
        try {
            // Low byte first; a read error is passed on.
            data |= (0xFF & file.readByte());
            data |= ((0xFF & file.readByte()) << 8);
        } catch (IOException e) {
            DebugLog.check(false);
            throw e;
        }
        return data;
    }
}
