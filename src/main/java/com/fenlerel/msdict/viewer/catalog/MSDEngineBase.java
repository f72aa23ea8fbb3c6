/*
 * Runs dictionary lookups against a DictionarySession and reports every outcome to a
 * LookupListener. handleQuery is the entry point: it resolves a URL against the current query,
 * reopens the source and session when needed, loads the next list page, and then hands the query
 * part to executeQuery. executeQuery dispatches on the parsed QueryInfo's kind, op and argType to
 * send positions, articles, contents, raw streams, section data or speech. Asynchronous loads
 * return through onLoadFinished, which re-runs the stored currentQuery, and a FormatException from
 * a read sets errorPending so that the next load sends onEndReached. Subclasses supply decoders,
 * parser factories, audio and sound objects, the dictionary list and the file opener, while close
 * resets the shared session and page state.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.util.Log;

import app.popup.Counter;
import dict.api.AudioWriter;
import dict.api.StorageException;
import dict.api.SoundStore;
import dict.api.StreamSourceFactory;
import app.log.DebugLog;
import app.popup.document.ArticleDocument;
import app.popup.document.NodeStyle;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.core.ReadException;
import com.fenlerel.msdict.cache.AsyncRecordSource;
import com.fenlerel.msdict.cache.DictionarySession;
import com.fenlerel.msdict.cache.DictionarySession.SessionCallback;
import com.fenlerel.msdict.cache.RecordReader;
import com.fenlerel.msdict.cache.FormatException;
import com.fenlerel.msdict.cache.NodeCursor;
import com.fenlerel.msdict.cache.RecordException;
import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.core.cache.query.ParsedQuery;
import com.fenlerel.msdict.core.cache.query.QueryInfo;
import com.fenlerel.msdict.core.cache.query.QueryResult;
import com.fenlerel.msdict.cache.store.LoadListener;
import com.fenlerel.msdict.markup.Decoder;
import com.fenlerel.msdict.markup.ParserFactory;
import com.fenlerel.msdict.dictionary.cache.ArticleFragment;
import com.fenlerel.msdict.viewer.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class MSDEngineBase implements LoadListener, SessionCallback {

    /**
     * Adapts a RecordReader.Stream to InputStream, refilling a 65535-byte buffer one block at a time. A
     * ReadException during refill is reported as end of stream, not thrown.
     */
    static class EngineInputStream extends InputStream {
        RecordReader.Stream source;
        byte[] buffer = new byte[0xffff];
        /**
         * position is the next byte to hand out from buffer, and limit is the count stored by the
         * last refill. Both start at 0, so the first read triggers a refill.
         */
        int position = 0;
        int limit = 0;

        public EngineInputStream(RecordReader.Stream source) {
            this.source = source;
        }

        @Override
        public void close() throws IOException {
            this.source.close();
            this.source = null;
            super.close();
        }

        @Override
        public int read() throws IOException {
            // A refill happens only when every buffered byte has been consumed.
            if (this.position == this.limit) {
                try {
                    this.limit = this.source.read(this.buffer, this.buffer.length);
                } catch (ReadException | DictionaryException e) {
                    return -1;
                }
                this.position = 0;
            }
            // A refill returning 0 leaves position equal to limit, so the next read tries the
            // source again. A negative count leaves position above limit, so later reads report
            // end of stream without refilling.
            if (this.position >= this.limit) {
                return -1;
            }
            int result = this.buffer[this.position];
            this.position = this.position + 1;
            // The mask maps the signed byte into 0..255, e.g. byte -1 is returned as 255 rather
            // than -1, which would signal end of stream.
            return 255 & result;
        }
    }

    /**
     * The opened source for the current dictionary. Null means nothing is open, and handleQuery
     * then opens one.
     */
    AsyncRecordSource dictSource;
    String dictName = null;
    /**
     * Session over dictSource, built lazily in handleQuery and nulled by close. Most methods
     * return a default when it is null.
     */
    DictionarySession dictionary = null;
    /**
     * Receives all events. openDictionary swaps in a placeholder until its open finishes.
     */
    LookupListener listener;
    dict.api.Dictionary soundDictionary = null;
    /**
     * The last resolved query. Later URLs resolve against it, and onLoadFinished re-runs it.
     */
    ParsedQuery currentQuery;
    Dictionary currentDictionary;
    /**
     * Cached by getDictionaries on first use. The finder methods read it directly.
     */
    Dictionary[] dictInfos = null;
    /**
     * Set when getWord or getLabel hits a FormatException, and cleared by onLoadFinished.
     */
    boolean errorPending = false;
    /**
     * Set once nextPage reports no further page. loadListItems then returns false until close
     * clears it.
     */
    boolean endReached = false;
    /**
     * Text of each entry on the page last loaded by loadListItems.
     */
    String[] listItems = null;

    /**
     * Descends through at most one node each of types 8, 9 and 7, in that order, and then
     * concatenates the text of the reached node and its following siblings. A sibling without text
     * contributes its first child's text, if any. Example: a type-8 node whose first child is type
     * 9, with a type-7 first child, ends at that type-7 node's first child.
     */
    public static String joinText(ArticleDocument node) {
        if (node.getType() == 8) {
            node = node.getFirstChild();
        }
        if (node.getType() == 9) {
            node = node.getFirstChild();
        }
        if (node.getType() == 7) {
            node = node.getFirstChild();
        }
        String text = "";
        while (node != null) {
            if (node.getText() != null) {
                text = text + new String(node.getText());
            } else if (node.getFirstChild() != null && node.getFirstChild().getText() != null) {
                text = text + new String(node.getFirstChild().getText());
            }
            node = node.getNextSibling();
        }
        return text;
    }

    /**
     * Reports only the section count, as onTotal(count, 0), and then finishes.
     */
    private void sendSectionTotal() throws Exception {
        ArticleFragment.Section[] sections = this.dictionary.getSections();
        this.listener.onTotal((long) sections.length, 0);
        this.listener.finish();
    }

    /**
     * Reports the count, then seeks each section's offset in turn and reports 1-based progress.
     * For example, three sections give onPosition 1, 2 and 3. A null section array goes straight
     * to finish.
     */
    private void sendSections() throws Exception {
        ArticleFragment.Section[] sections = this.dictionary.getSections();
        if (sections != null) {
            this.listener.onTotal((long) sections.length, 0);
            int i = 0;
            while (i < sections.length) {
                int offset = sections[i].offset;
                this.dictionary.seek(offset);
                this.listener.onPosition(i + 1);
                i++;
            }
        }
        this.listener.finish();
    }

    public MSDEngineBase(LookupListener listener) {
        this.listener = listener;
    }

    protected abstract ParserFactory createParserFactory();

    public abstract Dictionary[] loadDictionaryInfos();

    public String getTitle() {
        if (this.dictionary != null) {
            return this.dictionary.getTitle();
        }
        return null;
    }

    /**
     * Returns null when nothing is open or the read fails. Failures other than format errors go to
     * onError.
     */
    public String getWord(int index) {
        if (this.dictionary == null) {
            return null;
        }
        try {
            return this.dictionary.getWord(index);
        } catch (FormatException e) {
            // A format error is not passed to onError. It is remembered so that the next
            // onLoadFinished turns it into onEndReached.
            this.errorPending = true;
            this.listener.onInvalid();
            return null;
        } catch (Exception e) {
            onError(e);
            return null;
        }
    }

    /**
     * Uses the same null and error handling as getWord.
     */
    public String getLabel(int index) {
        if (this.dictionary == null) {
            return null;
        }
        try {
            return this.dictionary.getLabel(index);
        } catch (FormatException e) {
            this.errorPending = true;
            this.listener.onInvalid();
            return null;
        } catch (Exception e) {
            onError(e);
            return null;
        }
    }

    public boolean hasListItems() {
        return this.listItems != null;
    }

    public boolean isOpen() {
        return this.dictionary != null;
    }

    public boolean isDictionaryReady() {
        return this.dictionary == null ? false : this.dictionary.isReady();
    }

    /**
     * Needs an open dictionary, because dictionary is dereferenced directly. The method checks
     * section 1 and then every section offset, and returns true only when all are loaded. If
     * getSections throws or returns null, the answer is false.
     */
    public boolean isFullyCached() {
        if (!this.dictionary.isSectionLoaded(1)) {
            return false;
        }
        ArticleFragment.Section[] sections = null;
        try {
            sections = this.dictionary.getSections();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sections != null) {
            for (ArticleFragment.Section s : sections) {
                if (!this.dictionary.isSectionLoaded(s.offset)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Any failure is logged, passed to onError and treated as not cached.
     */
    public boolean isWordCached(int entry) {
        if (this.dictionary != null) {
            try {
                return this.dictionary.isWordLoaded(entry);
            } catch (Exception e) {
                Log.w("MSDEngineBase", "Cannot check if word is cached: " + e.getMessage());
                onError(e);
            }
        }
        return false;
    }

    /**
     * Uses locate to map the entry to the position of its definition, then asks whether that
     * position is loaded. Failures count as not cached.
     */
    public boolean isDefinitionCached(int entry) {
        if (this.dictionary != null) {
            Counter position = new Counter();
            Counter length = new Counter();
            try {
                this.dictionary.locate(entry, position, length);
                return this.dictionary.isDefinitionLoaded((int) position.value);
            } catch (Exception e) {
                Log.w("MSDEngineBase", "Cannot check if word definition is cached: " + e.getMessage());
                onError(e);
            }
        }
        return false;
    }

    public int getListSize() {
        return this.listItems == null ? 0 : this.listItems.length;
    }

    /**
     * Locates the entry's definition span and sends it with the entry's label as the headword.
     */
    protected void sendDefinition(int entry, String query) throws Exception {
        Counter position = new Counter();
        Counter length = new Counter();
        this.dictionary.locate(entry, position, length);
        sendResult(this.dictionary.getLabel(entry), (int) position.value, (int) length.value, query.toString());
    }

    /**
     * Builds the document for the span starting at offset with length size, decoding with the
     * dictionary's own encoding, and passes it to onResult together with url.
     */
    void sendResult(String headword, int offset, int size, String url) throws Exception {
        ArticleDocument doc = this.dictionary.buildDocument(offset, size, createDecoder(this.dictionary.getEncoding()), createParserFactory());
        this.listener.onResult(headword, doc, url);
    }

    protected abstract Decoder createDecoder(String charsetName);

    protected abstract AudioWriter createAudioWriter();

    public abstract SoundStore createSoundStore();

    public abstract StreamSourceFactory createStreamSourceFactory();

    /**
     * Receives the errors caught in lookups, cache checks, close and the load callbacks.
     */
    protected abstract void onError(Throwable error);

    /**
     * A null or empty soundId leaves soundDictionary null, which the speech query then rejects. The
     * name-to-code mapping below is matched case-insensitively, and unlisted names fall back to 0.
     */
    public void openSoundDictionary(String soundId, boolean text) throws Exception {
        if (soundId == null || soundId.length() <= 0) {
            this.soundDictionary = null;
            return;
        }
        this.soundDictionary = new dict.api.Dictionary();
        // In text mode only the id is passed. Otherwise the open dictionary's name selects a code,
        // and its type, subtype, mode, flags and language are passed as well, so this branch needs
        // an open dictionary.
        if (text) {
            this.soundDictionary.load(this, soundId);
        } else {
            short des;
            if (this.dictionary.getDictName().equalsIgnoreCase("oxford")) {
                des = (short) 0;
            } else if (this.dictionary.getDictName().equalsIgnoreCase("cambridge")) {
                des = (short) 3;
            } else if (this.dictionary.getDictName().equalsIgnoreCase("collins")) {
                des = (short) 4;
            } else {
                des = (short) 0;
            }
            this.soundDictionary.loadWithParams(this, soundId, des, this.dictionary.getTypeCode(), this.dictionary.getSubtype(), this.dictionary.getMode(), this.dictionary.getFlagsFor(null), this.dictionary.getLanguage());
        }
        // The writer is attached after either kind of load.
        this.soundDictionary.setWriter(createAudioWriter());
    }

    /**
     * Like sendDefinition, but it locates the span with locateAt and uses the related word as the
     * headword.
     */
    protected void sendRelatedResult(int entry, String url) throws Exception {
        Counter position = new Counter();
        Counter length = new Counter();
        this.dictionary.locateAt(entry, position, length);
        sendResult(this.dictionary.getRelatedWord(entry), (int) position.value, (int) length.value, url.toString());
    }

    /**
     * Returns false only when the end was already reached. Otherwise it returns true, either after
     * loading the next page into listItems or after marking the end. Children are counted up to
     * but not including the last child, so a page with four children yields three items. Each
     * counted child must be type 9 with a type-1 first child, whose text becomes the item, and
     * anything else throws.
     */
    boolean loadListItems() throws DictionaryException, FormatException, RecordException, IOException {
        if (this.endReached) {
            return false;
        }
        Counter position = new Counter();
        Counter length = new Counter();
        if (this.dictionary.nextPage(position, length)) {
            ArticleDocument doc = this.dictionary.buildDocument((int) position.value, (int) length.value, createDecoder(this.dictionary.getEncoding()), createParserFactory());
            ArticleDocument list = doc.getFirstChild();
            int count = 0;
            while (list != doc.getLastChild()) {
                list = list.getNextSibling();
                count++;
            }
            this.listItems = new String[count];
            list = doc.getFirstChild();
            count = 0;
            while (list != doc.getLastChild()) {
                if (list.getType() != 9 || list.getFirstChild() == null || list.getFirstChild().getType() != 1) {
                    throw new RuntimeException("Expected list item");
                }
                this.listItems[count] = new String(list.getFirstChild().getText());
                list = list.getNextSibling();
                count++;
            }
            return true;
        }
        // The first call that finds no further page still returns true, so handleQuery sends
        // onReady once more. Later calls return false.
        this.endReached = true;
        return true;
    }

    /**
     * Finds the key's position with findKey and then runs search, whose reported position, when
     * not -1, replaces the found one. The listener receives the key, the position, and then either
     * the document or notFound.
     */
    void lookupAndSend(String key, ParsedQuery query, boolean lockGroup) throws Exception {
        byte[] keyBytes = key.getBytes(this.dictionary.getEncoding());
        Counter offset = new Counter();
        this.dictionary.findKey(keyBytes, true, offset);
        int position = (int) offset.value;
        // A past-the-end position is clamped to the last entry. For example, with 100 entries
        // position 100 becomes 99. Position 0 in an empty dictionary is left as it is.
        if (position == getEntryCount() && position > 0) {
            position--;
        }
        Counter actualPos = new Counter(-1L);
        ArticleDocument doc = this.dictionary.search(keyBytes, lockGroup, createDecoder(this.dictionary.getEncoding()), createParserFactory(), this.listener, actualPos);
        if (actualPos.value != -1L) {
            position = (int) actualPos.value;
        }
        this.listener.onWord(key);
        this.listener.onPosition(position);
        if (doc == null) {
            this.listener.notFound(query.toString());
        } else {
            this.listener.onResult(key, doc, query.toString());
        }
    }

    /**
     * Replaces the listener until the open finishes. Until then every event is ignored except
     * finish, which puts the listener back and runs onDone if given. The dictionary name is then
     * handled as a query URL.
     */
    public void openDictionary(Dictionary dict, final Runnable onDone) {
        final LookupListener previous = this.listener;
        this.listener = new LookupListener() {
            @Override
            public void begin() {
            }

            @Override
            public void finish() {
                // The original listener is restored before onDone runs, so onDone's events reach
                // it.
                listener = previous;
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void notFound(String url) {
            }

            @Override
            public void onStream(String url, int mimeType, InputStream in) {
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onEndReached() {
            }

            @Override
            public void onResult(String headword, ArticleDocument result, String url) {
            }

            @Override
            public void onPosition(int position) {
            }

            @Override
            public void onWord(String word) {
            }

            @Override
            public void onInvalid() {
            }

            @Override
            public void onTotal(long total, long available) {
            }
        };
        // handleQuery sends finish on its normal and general-error paths. A FormatException, or a
        // query whose op is 3, returns without finish, so the placeholder stays in place until a
        // later finish.
        handleQuery(dict.getName());
    }

    public int getEntryCount() {
        return this.dictionary == null ? 0 : this.dictionary.getTotalCount();
    }

    /**
     * True only for the type/subtype pairs 26/1, 59/4, 59/5, 56/3, 56/4 and 56/5. applyFormatting
     * uses this check to decide whether to prune nested type-8 nodes.
     */
    protected boolean isSpecialEntryType() {
        if (this.dictionary.getTypeCode() == 26 && this.dictionary.getSubtype() == 1) {
            return true;
        }
        if (this.dictionary.getTypeCode() == 59 && this.dictionary.getSubtype() == 4) {
            return true;
        }
        if (this.dictionary.getTypeCode() == 59 && this.dictionary.getSubtype() == 5) {
            return true;
        }
        if (this.dictionary.getTypeCode() == 56 && this.dictionary.getSubtype() == 3) {
            return true;
        }
        if (this.dictionary.getTypeCode() == 56 && this.dictionary.getSubtype() == 4) {
            return true;
        }
        if (this.dictionary.getTypeCode() != 56 || this.dictionary.getSubtype() != 5) {
            return false;
        }
        return true;
    }

    /**
     * Called when an asynchronous load ends. An error clears any pending format error, goes to
     * onError and finishes. Otherwise a pending format error becomes onEndReached, and
     * currentQuery is re-run through handleQuery, which sends its own finish.
     */
    @Override
    public void onLoadFinished(AsyncRecordSource source, Throwable error) {
        this.listener.begin();
        if (error != null) {
            this.errorPending = false;
            onError(error);
            this.listener.finish();
            return;
        }
        if (this.errorPending) {
            this.errorPending = false;
            this.listener.onEndReached();
        }
        handleQuery(this.currentQuery.toString());
    }

    /**
     * Reports the error, if there is one, and then sends a begin/finish pair so the listener sees
     * the operation end.
     */
    public void onComplete(Throwable error) {
        if (error != null) {
            onError(error);
        }
        if (this.listener != null) {
            this.listener.begin();
            this.listener.finish();
        }
    }

    /**
     * Like onComplete, but it signals onEndReached before finish.
     */
    public void onAborted(Throwable error) {
        if (error != null) {
            onError(error);
        }
        if (this.listener != null) {
            this.listener.onEndReached();
            this.listener.finish();
        }
    }

    /**
     * Hands task to the session's loadAsync. Failures are logged and go to onError.
     */
    public void loadWordAsync(int word, Runnable task) {
        if (this.dictionary != null) {
            try {
                this.dictionary.loadAsync(word, task);
            } catch (Exception e) {
                Log.w("MSDEngineBase", "Cannot check if word is cached: " + e.getMessage());
                onError(e);
            }
        }
    }

    /**
     * Releases the session and then the source, and clears the page state so the next
     * loadListItems starts fresh. onReady is notified even when nothing was open.
     */
    public void close() {
        if (this.dictionary != null) {
            this.dictionary.close();
        }
        this.dictionary = null;
        if (this.dictSource != null) {
            try {
                this.dictSource.close();
            } catch (IOException e) {
                onError(e);
            }
            this.dictSource = null;
        }
        this.endReached = false;
        this.listItems = null;
        this.listener.onReady();
    }

    /**
     * Encodes word in the dictionary's charset and returns findKey's result. Encoding, read and
     * I/O errors are printed and give false. Needs an open dictionary.
     */
    public boolean containsWord(String word) {
        try {
            byte[] bytes = word.getBytes(this.dictionary.getEncoding());
            Counter position = new Counter();
            return this.dictionary.findKey(bytes, true, position);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (ReadException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks every node in document order through getNext. Type-9 nodes get the header style.
     * Type-7 nodes with a child at index 1 get the link style plus an attribute 1 of '?' followed
     * by a LookupParams string whose query is joinText of the node. All styled nodes share the
     * same two NodeStyle objects.
     */
    ArticleDocument applyFormatting(ArticleDocument doc) {
        NodeStyle style = new NodeStyle();
        style.decoration = 1;
        style.flags = 8704;
        NodeStyle header = new NodeStyle();
        header.listLevel = 2;
        header.listIndent = 2;
        header.flags = 16384;
        boolean special = isSpecialEntryType();
        for (ArticleDocument n = doc; n != null; n = n.getNext()) {
            ArticleDocument m;
            // In the special dictionary types, a type-8 node with two or more type-8 nodes down
            // its first-child chain is removed. The walk then continues from the node that
            // followed it.
            if (n.getType() == 8 && special) {
                m = n.getFirstChild();
                int nestedLists = 0;
                while (m != null) {
                    if (m.getType() == 8) {
                        nestedLists++;
                    }
                    m = m.getFirstChild();
                }
                if (nestedLists >= 2) {
                    m = n.following();
                    n.remove();
                    n = m;
                    // If the removed node was the last one, the walk ends. The node that takes its
                    // place is not itself checked for pruning, only for styling.
                    if (n == null) {
                        break;
                    }
                }
            }
            if (n.getType() == 9) {
                n.setStyle(header);
            } else if (n.getType() == 7 && n.childAt(1) != null) {
                n.setStyle(style);
                LookupParams l = new LookupParams();
                l.setMode((byte) 1);
                l.setDepth((byte) 1);
                if (n.childAt(2) == null) {
                    DebugLog.check(n.getFirstChild() != null && n.getFirstChild().getType() == 1 && n.getFirstChild() == n.getLastChild());
                    if (n.getFirstChild().getText() != null) {
                        new String(n.getFirstChild().getText());
                    }
                }
                l.setQuery(joinText(n));
                n.setAttribute(1, "?" + l.toString());
            }
        }
        return doc;
    }

    /**
     * Resolves url relative to currentQuery, so a bare query or fragment keeps the current
     * dictionary. The method reopens the source when needed, builds the session lazily, loads the
     * next list page, and runs the query part when present.
     */
    public void handleQuery(String url) {
        ParsedQuery query = ParsedQuery.resolve(this.currentQuery, url);
        String scheme = query.getScheme();
        DebugLog.check(scheme == null || scheme.equalsIgnoreCase("msdict"));
        String dictionaryName = query.getDictionaryName();
        DebugLog.check(dictionaryName != null || this.dictionary != null);
        try {
            // Reopen when nothing is open or a different dictionary is named. close runs first
            // and notifies onReady before the new source is opened.
            if (this.dictSource == null || dictionaryName != null && !dictionaryName.equals(this.currentQuery.getDictionaryName())) {
                Dictionary dict = findDictionaryByName(dictionaryName);
                if (dict == null) {
                    throw new Exception("Dictionary not found");
                }
                close();
                // The name used for the sound dictionary and the current Dictionary info are
                // updated together with the source.
                this.dictSource = openDictionaryFile(dict);
                this.dictName = dict.getDictName();
                this.currentDictionary = dict;
            }
            this.currentQuery = query;
            // The session is created lazily, so it is rebuilt after every close.
            if (this.dictionary == null) {
                DictionarySession session = new DictionarySession(this);
                session.setSource(this.dictSource);
                this.dictionary = session;
                // Each time a session is built, a sound dictionary with the same name is opened in
                // text mode.
                openSoundDictionary(this.dictName, true);
            }
            if (loadListItems()) {
                this.listener.onReady();
            }
            // A query whose op is 3 (the speech branch of executeQuery) returns here without
            // finish.
            if (query.getQuery() != null && executeQuery(query).getOp() == 3) {
                return;
            }
            this.listener.finish();
        } catch (FormatException e) {
            // The query is kept even on a format error, so a later onLoadFinished can re-run it. No
            // finish is sent on this path.
            this.listener.onInvalid();
            this.currentQuery = query;
        } catch (Exception t) {
            onError(t);
            this.listener.finish();
        }
    }

    /**
     * Parses the query part and checks kind first (5 for the section count, 4 for the sections),
     * then op from 4 down to 0. Each op narrows by kind and by argType, where argType 1 carries
     * text and argType 2 a number. Returns the parsed QueryInfo so the caller can inspect its op.
     * An unparsable query or an unhandled combination throws.
     */
    protected QueryResult executeQuery(ParsedQuery query) throws Exception {
        QueryInfo q = new QueryInfo();
        if (q.parse(query.getQuery())) {
            if (q.getKind() == 5) {
                sendSectionTotal();
            } else if (q.getKind() == 4) {
                sendSections();
            } else if (q.getOp() == (byte) 4) {
                byte[] key;
                if (q.getKind() != 1) {
                    throw new Exception("Invalid operation");
                } else if (q.getArgType() == 2) {
                    sendRelatedResult(q.getNumber(), query.toString());
                } else if (q.getArgType() == 1) {
                    Counter entryNumber = new Counter();
                    key = q.getText().getBytes(this.dictionary.getEncoding());
                    if (this.dictionary.findRecordKey(key, entryNumber)) {
                        sendRelatedResult((int) entryNumber.value, query.toString());
                    } else {
                        this.listener.notFound(query.toString());
                    }
                } else {
                    throw new Exception("Invalid query");
                }
            } else if (q.getOp() == (byte) 3) {
                if (q.getArgType() != 1) {
                    throw new Exception("Not Implemented");
                }
                String dictionaryRef = q.getSourceDictionary();
                if (dictionaryRef != null) {
                    Dictionary dictionaryInfo = findDictionaryForLanguage(query.getDictionaryName(), dictionaryRef);
                    if (dictionaryInfo == null || dictionaryInfo.getDictName() == null) {
                        throw new Exception("Missing dictionary");
                    }
                    openSoundDictionary(dictionaryInfo.getDictName(), true);
                } else {
                    openSoundDictionary(this.dictName, true);
                }
                if (this.soundDictionary == null) {
                    throw new StorageException(2);
                }
                this.listener.onInvalid();
                this.soundDictionary.speak(this, q.getText());
            } else if (q.getOp() == (byte) 2) {
                if (q.getArgType() != 2) {
                    throw new Exception("Not Implemented");
                }
                RecordReader.Stream stream = this.dictionary.openReader(q.getNumber());
                // Read the whole stream once while the source is not complete
                if (!this.dictSource.isComplete()) {
                    byte[] buffer = new byte[1000];
                    int numRead = stream.read(buffer, 1000);
                    while (numRead > 0) {
                        numRead = stream.read(buffer, 1000);
                    }
                }
                stream.close();
                // The reader is reopened so that the stream handed to the listener starts at its
                // beginning. Closing engineStream also closes this reader.
                stream = this.dictionary.openReader(q.getNumber());
                EngineInputStream engineStream = new EngineInputStream(stream);
                this.listener.onStream("?" + query.getQuery(), stream.getMimeType(), engineStream);
            } else if (q.getOp() == (byte) 1) {
                Counter number = new Counter();
                Counter length = new Counter();
                if (this.dictionary.locateContents(number, length)) {
                    ArticleDocument doc = this.dictionary.buildDocument((int) number.value, (int) length.value, createDecoder(this.dictionary.getEncoding()), createParserFactory());
                    if (q.getKind() == 1) {
                        if (q.getArgType() != 1) {
                            throw new Exception("Not Implemented");
                        }
                        NodeCursor cursor = new NodeCursor(doc);
                        if (cursor.find(q.getText(), number, length)) {
                            sendResult(cursor.lookup(q.getText()), (int) number.value, (int) length.value, query.toString());
                        } else {
                            this.listener.notFound(query.toString());
                        }
                    } else if (q.getKind() == 0) {
                        applyFormatting(doc);
                        this.listener.onResult(null, doc, query.toString());
                    } else {
                        throw new Exception("MSDict Query: Invalid operation");
                    }
                } else {
                    this.listener.notFound(query.toString());
                }
            } else if (q.getOp() == (byte) 0) {
                int entryNum;
                byte[] key;
                if (q.getKind() == 0) {
                    if (1 == q.getArgType()) {
                        Counter pos = new Counter();
                        // The found position is clamped like in lookupAndSend, e.g. position 100
                        // of 100 entries becomes 99.
                        this.dictionary.findKey(q.getText().getBytes(this.dictionary.getEncoding()), false, pos);
                        entryNum = (int) pos.value;
                        if (entryNum == getEntryCount() && entryNum > 0) {
                            entryNum--;
                        }
                    } else {
                        DebugLog.check(2 == q.getArgType());
                        entryNum = q.getNumber();
                    }
                    this.listener.onPosition(entryNum);
                } else if (q.getKind() == 1) {
                    if (q.getArgType() == 2) {
                        // When the URL has no fragment, a '#' fragment stored in the record text
                        // is adopted. For example, record text 'x#sense2' resolves '#sense2'
                        // against the query.
                        if (query.getFragment() == null) {
                            String url = this.dictionary.getRecordText(q.getNumber());
                            int idx = url.indexOf('#');
                            if (idx >= 0) {
                                query = ParsedQuery.resolve(query, url.substring(idx));
                            }
                        }
                        sendDefinition(q.getNumber(), query.toString());
                    } else if (q.getArgType() == 1) {
                        Counter entryNumber = new Counter();
                        key = q.getText().getBytes(this.dictionary.getEncoding());
                        // A definition is sent only when the key is found. The listener first gets
                        // the found entry's label and the clamped position.
                        if (this.dictionary.findKey(key, true, entryNumber)) {
                            entryNum = (int) entryNumber.value;
                            if (entryNum == getEntryCount() && entryNum > 0) {
                                entryNum--;
                            }
                            this.listener.onWord(this.dictionary.getLabel((int) entryNumber.value));
                            this.listener.onPosition(entryNum);
                            sendDefinition((int) entryNumber.value, query.toString());
                        } else {
                            this.listener.notFound(query.toString());
                        }
                    } else {
                        throw new Exception("Not Implemented");
                    }
                } else if (q.getKind() == 2) {
                    // Kind 2 passes lockGroup true to search, and kind 3 passes false.
                    lookupAndSend(q.getText(), query, true);
                } else if (q.getKind() == 3) {
                    lookupAndSend(q.getText(), query, false);
                } else {
                    throw new Exception("MSDict Query: Invalid operation");
                }
            } else {
                throw new Exception("Unexpected");
            }
            return q;
        }
        throw new Exception("Invalid query");
    }

    /**
     * Matches names case-insensitively over getDictionaries, which loads the list on first use,
     * and returns the first match. A null name matches nothing.
     */
    Dictionary findDictionaryByName(String name) {
        Dictionary[] dicts = getDictionaries();
        for (int i = 0; i < dicts.length; i++) {
            if (dicts[i].getName().equalsIgnoreCase(name)) {
                return dicts[i];
            }
        }
        return null;
    }

    /**
     * Returns the first dictionary in the same group and subgroup whose name differs exactly from
     * name, or null. dictInfos is already loaded here by findDictionaryByName.
     */
    public Dictionary findSiblingDictionary(String name) {
        Dictionary dictionaryInfo = findDictionaryByName(name);
        if (dictionaryInfo == null) {
            return null;
        }
        for (int i = 0; i < this.dictInfos.length; i++) {
            Dictionary dict = this.dictInfos[i];
            if (dictionaryInfo.getGroup() == dict.getGroup() && dictionaryInfo.getSubgroup() == dict.getSubgroup() && !name.equals(dict.getName())) {
                return dict;
            }
        }
        return null;
    }

    /**
     * Tries, in order: the sibling of base, if its language equals lang or its part before '-'
     * does; any dictionary whose language equals lang; any dictionary whose language prefix before
     * '-' equals lang. If none matches, it retries with lang cut at its first '-'. Example:
     * 'en-GB' with no match is retried as 'en'. Each retry is shorter, so the recursion ends.
     */
    public Dictionary findDictionaryForLanguage(String base, String lang) {
        Dictionary baseInfo = findSiblingDictionary(base);
        if (baseInfo != null) {
            String baseLang = baseInfo.getLanguage();
            if (baseLang != null) {
                if (baseLang.equalsIgnoreCase(lang)) {
                    return baseInfo;
                }
                // The base language is the part before the '-'.
                int sep = baseLang.indexOf('-');
                if (sep >= 0) {
                    baseLang = baseLang.substring(0, sep);
                }
                if (baseLang.equalsIgnoreCase(lang)) {
                    return baseInfo;
                }
            }
        }
        for (int i = 0; i < this.dictInfos.length; i++) {
            Dictionary dict = this.dictInfos[i];
            String dictLang = dict.getLanguage();
            if (dictLang != null) {
                if (dictLang.equalsIgnoreCase(lang)) {
                    return dict;
                }
            }
        }
        for (int i = 0; i < this.dictInfos.length; i++) {
            Dictionary dict = this.dictInfos[i];
            String dictLang = dict.getLanguage();
            if (dictLang != null) {
                int sep = dictLang.indexOf('-');
                if (sep >= 0 && dictLang.substring(0, sep).equalsIgnoreCase(lang)) {
                    return dict;
                }
            }
        }
        int sep = lang.indexOf('-');
        if (sep >= 0) {
            return findDictionaryForLanguage(base, lang.substring(0, sep));
        }
        return null;
    }

    /**
     * index must be below getListSize, and a page must already be loaded.
     */
    public String getListItem(int index) {
        return this.listItems[index];
    }

    public String getEncoding() {
        return this.dictionary == null ? null : this.dictionary.getEncoding();
    }

    public ArticleFragment getDictionaryHeader() {
        return this.dictionary == null ? null : this.dictionary.getHeader();
    }

    /**
     * The subclass list is fetched once and reused on later calls.
     */
    public Dictionary[] getDictionaries() {
        if (this.dictInfos == null) {
            this.dictInfos = loadDictionaryInfos();
        }
        return this.dictInfos;
    }

    protected abstract AsyncRecordSource openDictionaryFile(Dictionary dictionary) throws Exception;
}
