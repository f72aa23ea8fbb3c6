package com.fenlerel.msdict.testing;

import static com.fenlerel.msdict.testing.DictionaryWriter.*;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;
import org.gagravarr.speex.SpeexAudioData;
import org.gagravarr.speex.SpeexFile;
import org.gagravarr.speex.SpeexInfo;
import org.gagravarr.speex.SpeexTags;
import org.xiph.speex.SpeexEncoder;

/**
 * The sample dictionary, a record cache (see main): its header and first two records ship in
 * src/main/assets/dictionaries/sample (DictionaryBaseActivity copies them into the app's cache);
 * the content server serves the whole of it. main() writes both; run from the project root after
 * a change. Records: 0 header (with the title and about text as markup, tags 0x02 and
 * 0x03), 1-2 headword blocks, 3 contents, 4 list page, 5-7
 * articles, 8 sound, 9 image. See cache.DictionarySession for the layout. The same code writes
 * the reverse direction, {@link #REVERSE_NAME}: a small French glossary (articles from record 5 on,
 * 6 sound, 7 image). The sounds are a short tone: Ogg Opus (encoding 3) in the English
 * dictionary, Ogg Speex (encoding 2) in the French glossary.
 */
public class SampleDictionary {
    public static final String NAME = "sample", REVERSE_NAME = "sample_fr";
    public static final int SOUND = 8, IMAGE = 9, REVERSE_SOUND = 6;
    /** The sounds' length, 16 kHz mono in 20 ms frames. */
    public static final int SOUND_MILLIS = 200, SOUND_RATE = 16000, SOUND_FRAME = 320;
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

    /** The reverse direction: French headwords with their English words. Sorted. */
    public static final String[][] REVERSE_WORDS = {
            {"animal", "Animal: a living thing that can move and feel.", null},
            {"chat", "Cat.", "animal"},
            {"chien", "Dog.", "animal"},
            {"fruit", "Fruit.", null},
            {"poire", "Pear.", "fruit"},
            {"pomme", "Apple.", "fruit"},
    };

    static {
        Arrays.sort(WORDS, (a, b) -> a[0].compareTo(b[0]));
    }

    /** The words whose articles link the sound (English, French), and the one that shows the image. */
    public static final String SOUND_WORD = "cat", REVERSE_SOUND_WORD = "chat", IMAGE_WORD = "apple";

    static byte[] article(String[] word) {
        Items body = new Items()
                .item(E_PARA, new Items().item(TEXT, word[1]));
        if (word[2] != null) {
            body.item(E_PARA, new Items().item(TEXT, "See also: ")
                    .item(E_LINK, new Items().item(A_URL, "?ref&open&txt=" + word[2]).item(TEXT, word[2])));
        }
        if (word[0].equals(SOUND_WORD) || word[0].equals(REVERSE_SOUND_WORD)) {
            body.item(E_PARA, new Items().item(E_LINK, new Items().item(A_URL, "?data&idx="
                    + (word[0].equals(SOUND_WORD) ? SOUND : REVERSE_SOUND)).item(TEXT, "Listen")));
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

    /** A 440 Hz tone of SOUND_MILLIS. */
    static short[] tone() {
        short[] pcm = new short[SOUND_RATE * SOUND_MILLIS / 1000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SOUND_RATE));
        }
        return pcm;
    }

    /** The tone as an Ogg Opus file, one 20 ms packet a frame (granules count 48 kHz samples). */
    public static byte[] opus() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OpusInfo info = new OpusInfo();
        info.setNumChannels(1);
        info.setSampleRate(SOUND_RATE);
        OpusFile file = new OpusFile(out, 1, info, new OpusTags());
        try {
            OpusEncoder encoder = new OpusEncoder(SOUND_RATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
            encoder.setBitrate(16000);
            short[] pcm = tone();
            byte[] packet = new byte[1275];
            for (int i = 0; i < pcm.length; i += SOUND_FRAME) {
                OpusAudioData data = new OpusAudioData(Arrays.copyOf(packet, encoder.encode(pcm, i, SOUND_FRAME, packet, 0, packet.length)));
                data.setGranulePosition((i + SOUND_FRAME) * 48000L / SOUND_RATE);
                file.writeAudioData(data);
            }
        } catch (OpusException e) {
            throw new IOException(e);
        }
        file.close();
        return out.toByteArray();
    }

    /** The tone as an Ogg Speex file, wideband, one frame a packet. */
    static byte[] speex() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SpeexInfo info = new SpeexInfo();
        info.setRate(SOUND_RATE);
        info.setMode(1);
        info.setNumChannels(1);
        info.setFrameSize(SOUND_FRAME);
        info.setFramesPerPacket(1);
        SpeexFile file = new SpeexFile(out, 1, info, new SpeexTags());
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(1, 4, SOUND_RATE, 1);
        short[] pcm = tone();
        for (int i = 0; i < pcm.length; i += SOUND_FRAME) {
            encoder.processData(pcm, i, SOUND_FRAME);
            byte[] packet = new byte[encoder.getProcessedDataByteSize()];
            encoder.getProcessedData(packet, 0);
            SpeexAudioData data = new SpeexAudioData(packet);
            data.setGranulePosition(i + SOUND_FRAME);
            file.writeAudioData(data);
        }
        file.close();
        return out.toByteArray();
    }

    public static List<byte[]> records() throws IOException {
        return records(NAME, "en", "Sample English Dictionary", "A small English dictionary written for this project: "
                + WORDS.length + " words about animals, colours and fruit.", WORDS, "Animals", "Colours", "Fruit");
    }

    /** The records of a dictionary of these words; its contents list the words that refer to none. */
    static List<byte[]> records(String name, String lang, String title, String about, String[][] words, String... listItems) throws IOException {
        int n = words.length;
        String[] keys = new String[n];
        int[] record = new int[n], offset = new int[n];
        List<ByteArrayOutputStream> articles = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (i % PER_RECORD == 0) {
                articles.add(new ByteArrayOutputStream());
            }
            ByteArrayOutputStream out = articles.get(articles.size() - 1);
            keys[i] = words[i][0];
            record[i] = FIRST_ARTICLE + articles.size() - 1;
            offset[i] = out.size();
            byte[] a = article(words[i]);
            out.write(a, 0, a.length);
        }
        int half = n / 2;
        byte[] block1 = block(Arrays.copyOfRange(keys, 0, half), null, Arrays.copyOfRange(record, 0, half), Arrays.copyOfRange(offset, 0, half));
        byte[] block2 = block(Arrays.copyOfRange(keys, half, n), null, Arrays.copyOfRange(record, half, n), Arrays.copyOfRange(offset, half, n));

        Items contents = new Items();
        for (int i = 0; i < n; i++) {
            if (words[i][2] != null) {
                continue;
            }
            String topic = keys[i];
            contents.item(E_ITEM, new Items().item(E_LINK, new Items()
                    .item(A_URL, "rec://" + record[i] + "/" + offset[i]).item(TEXT, topic)));
        }
        byte[] contentsPage = encode(0, new Items().item(E_LIST, new Items().item(E_ROOT, contents)).bytes());
        Items list = new Items();
        for (String item : listItems) {
            list.item(E_ITEM, new Items().item(TEXT, item));
        }
        byte[] listPage = encode(0, new Items().item(E_ROOT, list.item(E_PARA, new Items().item(TEXT, title))).bytes());

        int records = FIRST_ARTICLE + articles.size() + 2;
        int[] chunks = new int[records - 1], ones = new int[records - 1];
        String[] none = new String[records - 1];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = i + 1;
            ones[i] = 1;
            none[i] = "";
        }
        byte[] header = new Items().item(ROOT, new Items()
                .item(TITLE, title)
                .item(DICT_ID, name)
                .item(LANGUAGE, lang)
                .item(VERSION, "1.0")
                .item(0x02, new Items().item(0xff, new Items().item(E_ROOT, new Items()
                        .item(E_DIV, new Items().item(TEXT, title)))))
                .item(0x03, new Items().item(0xff, new Items().item(E_ROOT, new Items()
                        .item(E_PARA, new Items().item(TEXT, about)))))
                .number(WORD_COUNT, n)
                .list(ENTRIES, new int[] {1, 2}, new int[] {half, n - half}, new String[] {keys[half - 1], keys[n - 1]})
                .list(INDEXES, new int[] {3, 4}, new int[] {0, 0}, new String[] {"", ""})
                .list(CHUNKS, chunks, ones, none)).bytes();

        List<byte[]> result = new ArrayList<>(Arrays.asList(header, block1, block2, contentsPage, listPage));
        for (ByteArrayOutputStream a : articles) {
            result.add(a.toByteArray());
        }
        result.add(words == WORDS ? encode(3, opus()) : encode(2, speex()));
        result.add(encode(1, png()));
        if (result.size() != records || (words == WORDS ? SOUND : REVERSE_SOUND) != FIRST_ARTICLE + articles.size() || IMAGE != SOUND + 1) {
            throw new IllegalStateException("record layout changed");
        }
        return result;
    }

    public static List<byte[]> reverseRecords() throws IOException {
        return records(REVERSE_NAME, "fr", "Sample French Glossary", "A small French glossary written for this project: "
                + REVERSE_WORDS.length + " words about animals and fruit.", REVERSE_WORDS, "Animaux", "Fruits");
    }

    /** Writes the record caches under root (root/sample/HEADER, REC_n and root/sample_fr/...). */
    public static void write(String root) throws IOException {
        writeCache(NAME, root, records(), null);
        writeCache(REVERSE_NAME, root, reverseRecords(), null);
    }

    /**
     * Writes the whole record caches for the content server under args[0] (default
     * target/dictionaries), and the ones the app ships under src/main/assets/dictionaries: the
     * header and records 0 and 1, which the app copies at its first start; it fetches the rest.
     */
    public static void main(String[] args) throws IOException {
        String root = args.length > 0 ? args[0] : "target/dictionaries", assets = "src/main/assets/dictionaries";
        new File(root).mkdirs();
        write(root);
        write(assets);
        for (int i = 2, n = records().size(); i < n; i++) {
            new File(assets + "/" + NAME, "REC_" + i).delete();
            new File(assets + "/" + REVERSE_NAME, "REC_" + i).delete();
        }
    }
}
