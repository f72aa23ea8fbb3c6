package com.fenlerel.msdict.testing;

import static com.fenlerel.msdict.testing.DictionaryWriter.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The sample dictionary shipped in src/main/assets/dictionaries/sample (a record cache:
 * DictionaryBaseActivity copies it into the app's cache). main() writes it; run from the project
 * root after a change. Records: 0 header (with the title and about text as markup, tags 0x02 and
 * 0x03), 1-2 headword blocks, 3 contents, 4 list page, 5-7
 * articles, 8 sound, 9 image. See cache.DictionarySession for the layout.
 */
public class SampleDictionary {
    public static final String NAME = "sample";
    public static final int SOUND = 8, IMAGE = 9;
    static final int FIRST_ARTICLE = 5, PER_RECORD = 8;

    /** Headword, definition and the headword it refers to (or null). Sorted. */
    public static final String[][] WORDS = {
            {"apple", "A round fruit with red or green skin.", "fruit"},
            {"banana", "A long curved fruit with yellow skin.", "fruit"},
            {"bird", "An animal with feathers and wings.", "animal"},
            {"blue", "The colour of a clear sky.", "colour"},
            {"cat", "A small animal with soft fur, kept as a pet.", "animal"},
            {"cherry", "A small round red fruit with a stone.", "fruit"},
            {"colour", "What the eye sees as red, blue, green and so on.", null},
            {"cow", "A large farm animal kept for its milk.", "animal"},
            {"dog", "An animal kept as a pet or to guard a house.", "animal"},
            {"fish", "An animal that lives in water.", "animal"},
            {"fruit", "The part of a plant that holds the seeds and can be eaten.", null},
            {"grape", "A small green or purple fruit that grows in bunches.", "fruit"},
            {"green", "The colour of grass.", "colour"},
            {"horse", "A large animal that people ride.", "animal"},
            {"lemon", "A sour yellow fruit.", "fruit"},
            {"mango", "A sweet fruit with orange flesh.", "fruit"},
            {"orange", "A round fruit with a thick skin; also its colour.", "colour"},
            {"pear", "A sweet fruit, narrow at the top.", "fruit"},
            {"plum", "A soft round fruit with a stone.", "fruit"},
            {"red", "The colour of blood.", "colour"},
            {"sheep", "A farm animal kept for its wool.", "animal"},
            {"white", "The colour of snow.", "colour"},
            {"yellow", "The colour of a lemon.", "colour"},
            {"animal", "A living thing that can move and feel.", null},
    };

    static {
        Arrays.sort(WORDS, (a, b) -> a[0].compareTo(b[0]));
    }

    /** The word whose article links the sound, and the one that shows the image. */
    public static final String SOUND_WORD = "cat", IMAGE_WORD = "apple";

    static byte[] article(String[] word) {
        Items body = new Items()
                .item(E_DIV, new Items().item(TEXT, word[0]))
                .item(E_PARA, new Items().item(TEXT, word[1]));
        if (word[2] != null) {
            body.item(E_PARA, new Items().item(TEXT, "See also: ")
                    .item(E_LINK, new Items().item(A_URL, "?ref&open&txt=" + word[2]).item(TEXT, word[2])));
        }
        if (word[0].equals(SOUND_WORD)) {
            body.item(E_PARA, new Items().item(E_LINK, new Items().item(A_URL, "?data&idx=" + SOUND).item(TEXT, "Listen")));
        }
        if (word[0].equals(IMAGE_WORD)) {
            body.item(E_IMAGE, new Items().item(A_URL, "?data&idx=" + IMAGE));
        }
        return encode(0, new Items().item(E_ROOT, body).bytes());
    }

    static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, Color.RED.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static List<byte[]> records() throws IOException {
        int n = WORDS.length;
        String[] keys = new String[n];
        int[] record = new int[n], offset = new int[n];
        List<ByteArrayOutputStream> articles = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (i % PER_RECORD == 0) {
                articles.add(new ByteArrayOutputStream());
            }
            ByteArrayOutputStream out = articles.get(articles.size() - 1);
            keys[i] = WORDS[i][0];
            record[i] = FIRST_ARTICLE + articles.size() - 1;
            offset[i] = out.size();
            byte[] a = article(WORDS[i]);
            out.write(a, 0, a.length);
        }
        int half = n / 2;
        byte[] block1 = block(Arrays.copyOfRange(keys, 0, half), null, Arrays.copyOfRange(record, 0, half), Arrays.copyOfRange(offset, 0, half));
        byte[] block2 = block(Arrays.copyOfRange(keys, half, n), null, Arrays.copyOfRange(record, half, n), Arrays.copyOfRange(offset, half, n));

        Items contents = new Items();
        for (String topic : new String[] {"animal", "colour", "fruit"}) {
            int i = Arrays.asList(keys).indexOf(topic);
            contents.item(E_ITEM, new Items().item(E_LINK, new Items()
                    .item(A_URL, "rec://" + record[i] + "/" + offset[i]).item(TEXT, topic)));
        }
        byte[] contentsPage = encode(0, new Items().item(E_LIST, new Items().item(E_ROOT, contents)).bytes());
        byte[] listPage = encode(0, new Items().item(E_ROOT, new Items()
                .item(E_ITEM, new Items().item(TEXT, "Animals"))
                .item(E_ITEM, new Items().item(TEXT, "Colours"))
                .item(E_ITEM, new Items().item(TEXT, "Fruit"))
                .item(E_PARA, new Items().item(TEXT, "Sample English Dictionary"))).bytes());

        int records = FIRST_ARTICLE + articles.size() + 2;
        int[] chunks = new int[records - 1], ones = new int[records - 1];
        String[] none = new String[records - 1];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = i + 1;
            ones[i] = 1;
            none[i] = "";
        }
        byte[] header = new Items().item(ROOT, new Items()
                .item(TITLE, "Sample English Dictionary")
                .item(DICT_ID, NAME)
                .item(LANGUAGE, "en")
                .item(VERSION, "1.0")
                .item(0x02, new Items().item(0xff, new Items().item(E_ROOT, new Items()
                        .item(E_DIV, new Items().item(TEXT, "Sample English Dictionary")))))
                .item(0x03, new Items().item(0xff, new Items().item(E_ROOT, new Items()
                        .item(E_PARA, new Items().item(TEXT, "A small English dictionary written for this project: "
                                + WORDS.length + " words about animals, colours and fruit.")))))
                .number(WORD_COUNT, n)
                .list(ENTRIES, new int[] {1, 2}, new int[] {half, n - half}, new String[] {keys[half - 1], keys[n - 1]})
                .list(INDEXES, new int[] {3, 4}, new int[] {0, 0}, new String[] {"", ""})
                .list(CHUNKS, chunks, ones, none)).bytes();

        List<byte[]> result = new ArrayList<>(Arrays.asList(header, block1, block2, contentsPage, listPage));
        for (ByteArrayOutputStream a : articles) {
            result.add(a.toByteArray());
        }
        byte[] sound = "OggS-sample-sound".getBytes(StandardCharsets.US_ASCII);
        result.add(encode(3, sound));
        result.add(encode(1, png()));
        if (result.size() != records || SOUND != FIRST_ARTICLE + articles.size() || IMAGE != SOUND + 1) {
            throw new IllegalStateException("record layout changed");
        }
        return result;
    }

    /** Writes the record cache under root (root/sample/HEADER, REC_n). */
    public static void write(String root) throws IOException {
        writeCache(NAME, root, records(), null);
    }

    public static void main(String[] args) throws IOException {
        String root = args.length > 0 ? args[0] : "src/main/assets/dictionaries";
        new File(root).mkdirs();
        write(root);
    }
}
