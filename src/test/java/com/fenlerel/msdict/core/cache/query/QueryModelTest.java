/*
 * Checks the parsing and building of request URLs against each other. ParsedQuery resolves
 * relative references against a base, and QueryInfo reads a query string into operation, kind,
 * argument and source dictionary. LookupParams writes a query string that QueryInfo must read back
 * unchanged. Malformed input yields null rather than an exception.
 */
package com.fenlerel.msdict.core.cache.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules request URLs rest on: resolution, defaults, escaping, rejection. */
public class QueryModelTest {
    @Test
    public void relativeUrlsKeepDictionaryAndQuery() {
        ParsedQuery base = ParsedQuery.parse("msdict:sample?idx=3#s1");
        // A query-only reference keeps the scheme and the dictionary but drops the old query and
        // fragment.
        assertEquals("msdict:sample?txt=cat", ParsedQuery.resolve(base, "?txt=cat").toString());
        // A fragment-only reference keeps the whole query and replaces only the fragment.
        assertEquals("msdict:sample?idx=3#s2", ParsedQuery.resolve(base, "#s2").toString());
        // A reference with no leading ? or # is taken as it is, without the base.
        assertEquals("other", ParsedQuery.resolve(base, "other").toString());
        assertEquals("http", ParsedQuery.parse("http://host/x?a=1").getScheme());
        // With no dictionary part, the dictionary name is null.
        assertNull(ParsedQuery.parse("?txt=a").getDictionaryName());
    }

    @Test
    public void kindDefaultsToOpenForNumberAndSearchForText() {
        QueryInfo number = QueryInfo.of("idx=7");
        // With no explicit kind, a numeric idx gives kind 1 (open) and txt gives kind 2 (search),
        // as the test name states.
        assertEquals(1, number.getKind());
        assertEquals(2, number.getArgType());
        assertEquals(7, number.getNumber());
        assertEquals(2, QueryInfo.of("txt=cat").getKind());
        QueryInfo ref = QueryInfo.of("ref&open&txt=fruit&src=en");
        assertEquals(4, ref.getOp());
        // The explicit "open" flag overrides the search default that txt would otherwise give.
        assertEquals(1, ref.getKind());
        assertEquals("en", ref.getSourceDictionary());
        assertEquals(4, QueryInfo.of("cache").getKind());
    }

    @Test
    public void paramsRoundTripWithEscapes() {
        LookupParams params = new LookupParams();
        params.setQuery("R&D #1 100%");
        params.setMode((byte) 2);
        // The text contains &, # and %, each of which would split or corrupt the query unescaped.
        // toString must escape them so that QueryInfo reads the text back intact.
        assertTrue(params.toString().startsWith("search&txt="));
        assertEquals("R&D #1 100%", QueryInfo.of(params.toString()).getText());
        LookupParams link = new LookupParams();
        link.setDepth((byte) 1);
        link.setMode((byte) 1);
        link.setQuery("C++");
        QueryInfo parsed = QueryInfo.of(link.toString());
        assertEquals(1, parsed.getOp());
        assertEquals(1, parsed.getKind());
        assertEquals("C++", parsed.getText());
        LookupParams index = new LookupParams();
        index.setMode((byte) 1);
        index.setIndex(5);
        // An index query carries no txt part.
        assertEquals("open&idx=5", index.toString());
    }

    @Test
    public void malformedQueriesAreRejected() {
        assertNull(QueryInfo.of(null));
        assertNull(QueryInfo.of("bogus"));
        assertNull(QueryInfo.of("idx=x"));
        // "%zz" is not a valid percent escape, so the whole query is rejected.
        assertNull(QueryInfo.of("txt=%zz"));
        assertFalse(QueryInfo.isAudioLink("sample?idx=2"));
        // Only the "data" flag separates an audio link from a plain index link.
        assertTrue(QueryInfo.isAudioLink("sample?data&idx=2"));
        assertTrue(QueryInfo.isSpecialLink("?speak&txt=cat"));
    }
}
