package com.fenlerel.msdict.core.cache.query;

/**
 * Builds the query part of a dictionary URL in the form QueryInfo parses. Mode is the kind of
 * request, depth the operation; the operation is left out where QueryInfo assumes it anyway. A set
 * kind is always written, so that "idx=" and "txt=" follow a parameter ("&idx=") as the callers
 * that index or rewrite a URL expect.
 */
public class LookupParams {
    byte mode = -1;
    byte depth = 0;
    String text;
    int index = -1;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setDepth(byte depth) {
        this.depth = depth;
    }

    public void setQuery(String text) {
        this.text = text;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (depth > 0 && depth < QueryInfo.OPS.length) {
            sb.append(QueryInfo.OPS[depth]);
        }
        if (mode >= 0 && mode < QueryInfo.KINDS.length) {
            append(sb, QueryInfo.KINDS[mode]);
        }
        if (text != null) {
            append(sb, "txt=" + encode(text));
        } else if (index >= 0) {
            append(sb, "idx=" + index);
        }
        return sb.toString();
    }

    static void append(StringBuilder sb, String token) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(token);
    }

    /** Escapes only what would end the parameter or the URL part. */
    static String encode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '%' || c == '&' || c == '#' || c == '?') {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
