package com.fenlerel.msdict.cache;

import app.popup.Counter;
import app.popup.document.ArticleDocument;
import app.popup.document.MarkupSchema;
import app.popup.document.StyleSheet;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.core.ReadException;
import com.fenlerel.msdict.dictionary.cache.ArticleFragment;
import com.fenlerel.msdict.engine.cache.Settings;
import com.fenlerel.msdict.markup.Decoder;
import com.fenlerel.msdict.markup.MarkupParser;
import com.fenlerel.msdict.markup.ParserFactory;
import com.fenlerel.msdict.viewer.catalog.LookupListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An open dictionary over its record source. Record 0 is the header (ArticleFragment). Its entry
 * sections (tag 0x1B) are the sorted headword blocks that BlockReader reads; the two descriptor
 * values of a headword are the record and byte offset where its article starts. An article, a
 * contents page or a sound is a codec stream (RecordInputStream); an article's bytes are markup
 * (MarkupSchema). The index sections (tag 0x16) locate pages (offset: record, size: byte offset):
 * the first is the contents, a list ("ul") whose body holds items linking "rec://record/offset",
 * the others are the list pages the engine reads its list items from. The chunk sections (tag
 * 0x15) list every data record, for caching them all. Text is UTF-8.
 */
public class DictionarySession {

    /** What the session asks of the engine that opened it. */
    public interface SessionCallback {
        Settings createSettings();
    }

    static final String ENCODING = "UTF-8";

    final SessionCallback callback;
    final Collation collation = new Collation();
    final StyleSheet styles = new StyleSheet();
    AsyncRecordSource source;
    BlockReader index;
    ArticleFragment header;
    int page = 1;

    public DictionarySession(SessionCallback callback) {
        this.callback = callback;
    }

    public void setSource(AsyncRecordSource source) {
        this.source = source;
        this.header = null;
        this.index = null;
        this.page = 1;
    }

    /** Loads a record that is not there yet; FormatException while it is still being fetched. */
    void ensureRecord(int record) throws FormatException, RecordException, DictionaryException, IOException {
        if (!source.hasRecord(record)) {
            if (!source.isLoading()) {
                source.load(record);
            }
            if (!source.hasRecord(record)) {
                throw new FormatException();
            }
        }
    }

    /** Reads the header and opens the headword index on first use. */
    ArticleFragment header() throws FormatException, RecordException, DictionaryException, IOException {
        if (header == null) {
            ensureRecord(0);
            byte[] data = new byte[source.getRecordLength(0)];
            int read = source.read(0, 0, data);
            byte[] bytes = new byte[read];
            System.arraycopy(data, 0, bytes, 0, read);
            ArticleFragment parsed = new ArticleFragment(bytes);
            index = new BlockReader();
            index.setSource(source);
            index.open(collation, parsed.getEntries() != null ? parsed.getEntries() : new ArticleFragment.Section[0]);
            header = parsed;
        }
        return header;
    }

    boolean ignoreCase() {
        return !callback.createSettings().isCaseSensitive();
    }

    public boolean isReady() {
        return source != null && header != null;
    }

    public ArticleFragment getHeader() {
        return header;
    }

    public ArticleFragment.Section[] getSections() throws FormatException, RecordException, DictionaryException, IOException {
        return header().getChunks();
    }

    /** Loads the record of a section. */
    public void seek(int record) throws FormatException, RecordException, DictionaryException, IOException {
        ensureRecord(record);
    }

    public boolean isSectionLoaded(int record) {
        return source.hasRecord(record);
    }

    public boolean isDefinitionLoaded(int record) {
        return source.hasRecord(record);
    }

    public int getTotalCount() {
        try {
            return BlockReader.totalLength(header().getEntries() != null ? header.getEntries() : new ArticleFragment.Section[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    boolean inRange(int entry) {
        return entry >= 0 && entry < getTotalCount();
    }

    public boolean isWordLoaded(int entry) throws FormatException, RecordException, DictionaryException, IOException {
        header();
        return inRange(entry) && index.isBlockLoaded(entry);
    }

    public void loadAsync(int entry, Runnable done) throws FormatException, RecordException, DictionaryException, IOException {
        header();
        if (inRange(entry)) {
            index.loadBlockAsync(entry, done);
        }
    }

    /** The headword (key) of an entry. */
    public String getWord(int entry) throws FormatException, RecordException, DictionaryException, IOException {
        header();
        return index.readString(entry, ENCODING);
    }

    /** The label of an entry: the headword as shown, which may differ from its key. */
    public String getLabel(int entry) throws FormatException, RecordException, DictionaryException, IOException {
        header();
        return index.readLabel(entry, ENCODING);
    }

    public String getRecordText(int entry) throws FormatException, RecordException, DictionaryException, IOException {
        return getLabel(entry);
    }

    public String getRelatedWord(int entry) throws FormatException, RecordException, DictionaryException, IOException {
        return getLabel(entry);
    }

    /** Where the article of an entry starts: record and byte offset. */
    public void locate(int entry, Counter record, Counter offset) throws FormatException, RecordException, DictionaryException, IOException {
        header();
        index.locateEntry(entry, record, offset, null, null);
    }

    public void locateAt(int entry, Counter record, Counter offset) throws FormatException, RecordException, DictionaryException, IOException {
        locate(entry, record, offset);
    }

    /**
     * Finds the first entry starting with key, or where it would be. With exact set, true only
     * when that entry's key is the whole key.
     */
    public boolean findKey(byte[] key, boolean exact, Counter position) throws ReadException, IOException {
        try {
            header();
            boolean found = index.seek(key, ignoreCase(), position);
            if (found && exact) {
                int total = getTotalCount();
                String word = new String(key, ENCODING);
                for (int i = (int) position.value; i < total; i++) {
                    String candidate = getWord(i);
                    if (ignoreCase() ? candidate.equalsIgnoreCase(word) : candidate.equals(word)) {
                        position.value = i;
                        return true;
                    }
                    if (!candidate.regionMatches(ignoreCase(), 0, word, 0, word.length())) {
                        break;
                    }
                }
                return false;
            }
            return found;
        } catch (DictionaryException e) {
            throw new ReadException(e.getMessage());
        }
    }

    public boolean findRecordKey(byte[] key, Counter entry) throws ReadException, IOException {
        return findKey(key, true, entry);
    }

    /**
     * The article of the first entry that matches key: the whole key when lockGroup is set, else
     * its start. Reports the number of matches, stores the entry in position; null for none.
     */
    public ArticleDocument search(byte[] key, boolean lockGroup, Decoder decoder, ParserFactory factory,
            LookupListener listener, Counter position) throws ReadException, DictionaryException, IOException {
        header();
        Counter start = new Counter();
        Counter count = new Counter();
        index.countMatches(key, ignoreCase(), start, count);
        if (lockGroup && count.value > 0) {
            Counter exact = new Counter();
            if (!findKey(key, true, exact)) {
                return null;
            }
            int matches = 0;
            String word = new String(key, ENCODING);
            while (exact.value + matches < start.value + count.value && getWord((int) exact.value + matches).equalsIgnoreCase(word)) {
                matches++;
            }
            start.value = exact.value;
            count.value = matches;
        }
        if (count.value == 0) {
            return null;
        }
        listener.onTotal(count.value, 0);
        position.value = start.value;
        Counter record = new Counter();
        Counter offset = new Counter();
        locate((int) start.value, record, offset);
        return buildDocument((int) record.value, (int) offset.value, decoder, factory);
    }

    /** The next list page, if any: false after the last. */
    public boolean nextPage(Counter record, Counter offset) throws FormatException, RecordException, DictionaryException, IOException {
        ArticleFragment.Section[] pages = header().getIndexes();
        if (pages == null || page >= pages.length) {
            return false;
        }
        record.value = pages[page].offset;
        offset.value = pages[page].size;
        page++;
        return true;
    }

    /** The contents page. */
    public boolean locateContents(Counter record, Counter offset) throws FormatException, RecordException, DictionaryException, IOException {
        ArticleFragment.Section[] pages = header().getIndexes();
        if (pages == null || pages.length == 0) {
            return false;
        }
        record.value = pages[0].offset;
        offset.value = pages[0].size;
        return true;
    }

    public boolean containsContent(Counter record, Counter offset) throws FormatException, RecordException, DictionaryException, IOException {
        return locateContents(record, offset);
    }

    public RecordReader.Stream openReader(int record) {
        return new RecordInputStream(source, record, 0);
    }

    /** Reads the codec stream at record and offset and parses its markup. */
    public ArticleDocument buildDocument(int record, int offset, Decoder decoder, ParserFactory factory)
            throws FormatException, RecordException, DictionaryException, IOException {
        RecordInputStream in = new RecordInputStream(source, record, offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x4000];
        int read;
        while ((read = in.read(buffer, buffer.length)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        ArticleDocument root = parse(out.toByteArray(), decoder, factory);
        // A page that is a list is shown and searched through its body.
        return root != null && root.getType() == 8 && root.getFirstChild() != null ? root.getFirstChild() : root;
    }

    ArticleDocument parse(byte[] markup, Decoder decoder, ParserFactory factory) throws DictionaryException {
        MarkupParser parser = factory.create(styles, decoder);
        try {
            MarkupSchema.parse(markup, 0, markup.length, parser);
        } catch (RuntimeException e) {
            throw new DictionaryException(e.getMessage());
        }
        return parser.getRootTag();
    }

    /** The dictionary's own description (header data A), null when it has none. */
    public ArticleDocument openDescription(Decoder decoder) throws DictionaryException {
        return header == null || header.getDataA() == null ? null
                : parse(header.getDataA(), decoder, new com.fenlerel.msdict.markup.DefaultParserFactory());
    }

    /** The dictionary's about text (header data B), null when it has none. */
    public ArticleDocument openAbout(Decoder decoder) throws DictionaryException {
        return header == null || header.getDataB() == null ? null
                : parse(header.getDataB(), decoder, new com.fenlerel.msdict.markup.DefaultParserFactory());
    }

    public void close() {
        source = null;
        index = null;
        header = null;
    }

    public String getTitle() {
        return header == null ? null : header.getTitle();
    }

    public String getEncoding() {
        return ENCODING;
    }

    public String getCharset() {
        return ENCODING;
    }

    /** The id of the dictionary's sound package. */
    public String getDictName() {
        return header == null || header.getDictId() == null ? "" : header.getDictId();
    }

    public String getLanguage() {
        return header == null ? null : header.getLanguage();
    }

    public String getProductName() {
        return header == null ? null : header.getTitle() + (header.getVersion() != null ? " " + header.getVersion() : "");
    }

    public short getTypeCode() {
        return header == null ? 0 : header.getTypeA();
    }

    public short getSubtype() {
        return header == null ? 0 : header.getTypeB();
    }

    public short getMode() {
        return header == null ? 0 : header.getTypeC();
    }

    public int getFlagsFor(Object unused) {
        return header != null && header.isEnabled() ? 1 : 0;
    }

    /** The product id (start of the header's range), 0 when unset. */
    public short getFormatFlags() {
        Counter start = new Counter();
        return header != null && header.readRange(start, new Counter()) ? (short) start.value : 0;
    }

    /** The version (hundreds of the header's packed number). */
    public short getDefaultFormat() {
        return header == null ? 0 : (short) header.readPosition(null);
    }

    /** The site id (end of the header's range), 0 when unset. */
    public short getStorageMode() {
        Counter end = new Counter();
        return header != null && header.readRange(new Counter(), end) ? (short) end.value : 0;
    }
}
