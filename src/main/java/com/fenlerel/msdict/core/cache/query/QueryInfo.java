package com.fenlerel.msdict.core.cache.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The query part of a dictionary URL: '&'-separated words and parameters, as LookupParams writes
 * them. An operation word (article 0, contents 1, data 2, speak 3, ref 4; default 0), a kind
 * word (position 0, open 1, search 2, find 3, cache 4, sections 5) and one argument: "idx=N"
 * (argument type 2) or "txt=T" (type 1), plus "src=L", the language of the dictionary to use.
 * Without a kind word a number opens that entry (kind 1) and a text searches (kind 2).
 */
public class QueryInfo implements QueryResult {
    static final String[] OPS = {"article", "contents", "data", "speak", "ref"};
    static final String[] KINDS = {"position", "open", "search", "find", "cache", "sections"};

    byte op = 0;
    int kind = -1;
    int argType = 0;
    int number = -1;
    String text;
    String sourceDictionary;

    /** Parses the query of a URL; null when it has none or it is not valid. */
    public static QueryInfo of(String query) {
        QueryInfo info = new QueryInfo();
        return info.parse(query) ? info : null;
    }

    static QueryInfo ofUrl(String url) {
        return url == null ? null : of(ParsedQuery.parse(url).getQuery());
    }

    /** A link that plays a stored sound: a data (stream) query. */
    public static boolean isAudioLink(String url) {
        QueryInfo info = ofUrl(url);
        return info != null && info.getOp() == 2;
    }

    /** A link that the engine carries out itself, with no article to show: speech. */
    public static boolean isSpecialLink(String url) {
        QueryInfo info = ofUrl(url);
        return info != null && info.getOp() == 3;
    }

    /** Decodes the %XX escapes of a fragment or parameter. */
    public static String normalize(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    public boolean parse(String query) {
        if (query == null || query.length() == 0) {
            return false;
        }
        try {
            for (String token : query.split("&")) {
                int eq = token.indexOf('=');
                if (eq < 0) {
                    int i = indexOf(OPS, token);
                    if (i >= 0) {
                        op = (byte) i;
                    } else if ((i = indexOf(KINDS, token)) >= 0) {
                        kind = i;
                    } else {
                        return false;
                    }
                    continue;
                }
                String name = token.substring(0, eq);
                String value = normalize(token.substring(eq + 1));
                if (name.equals("idx")) {
                    number = Integer.parseInt(value);
                    argType = 2;
                } else if (name.equals("txt")) {
                    text = value;
                    argType = 1;
                } else if (name.equals("src")) {
                    sourceDictionary = value;
                } else {
                    return false;
                }
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return false;
        }
        if (kind < 0) {
            kind = argType == 2 ? 1 : 2;
        }
        return true;
    }

    static int indexOf(String[] words, String word) {
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals(word)) {
                return i;
            }
        }
        return -1;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public byte getOp() {
        return op;
    }

    public int getArgType() {
        return argType;
    }

    public int getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    public String getSourceDictionary() {
        return sourceDictionary;
    }
}
