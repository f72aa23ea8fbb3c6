/*
 * Stores one file named ASC.dat inside a given directory, read or rewritten whole. The constructor
 * creates the directory and an empty file if they are absent, so readAll on a fresh store returns
 * an empty array.
 */
package dict.storage;

import dict.api.StorageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStorageFile extends StorageFile {

    private File file;

    public FileStorageFile(String path) throws IOException {
        // The path is treated as a directory and created along with any missing parents.
        new File(path).mkdirs();
        file = new File(path, "ASC.dat");
        if (!file.exists())
            file.createNewFile();
    }

    @Override
    public byte[] readAll() throws IOException {
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int count = 0;
                // Reads in 4096-byte chunks until read reports -1 at end of file.
                while (count != -1) {
                    count = in.read(buffer);
                    if (count != -1)
                        results.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return results.toByteArray();
        } finally {
            results.close();
        }
    }

    @Override
    public void write(byte[] contents) throws IOException {
        // FileOutputStream truncates, so write replaces the old contents instead of appending.
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(contents);
        } finally {
            stream.close();
        }
    }

    @Override
    public void delete() throws IOException {
        // The result of File.delete is ignored, so a delete that does not happen raises nothing.
        file.delete();
    }
}
