package app.lib.codec;

/**
 * Decodes the record codec. The input is a sequence of operations, each an op byte and its
 * arguments (u16 are big-endian):
 * 0 end; 1 n(u8) then n literal bytes; 2 r(u16) select record r; 3 v(u8) a value;
 * 4 off(u16) n(u8) n bytes from the selected record; 5 r(u16) release record r.
 * Input may arrive split anywhere; the state carries over between decode calls until reset.
 */
public class Decoder {
    public static final int END = 0, LITERAL = 1, SELECT = 2, VALUE = 3, REFERENCE = 4, RELEASE = 5;
    private static final int[] ARGS = {0, 1, 2, 1, 3, 2};

    public static class Entry {
        public byte[] data;

        public Entry(byte[] data) {
            this.data = data;
        }
    }

    private DecoderListener listener;
    private int op = -1;
    private final int[] args = new int[3];
    private int argCount;
    private int literal;
    private int selected = -1;
    private Entry entry;

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    public void reset() {
        op = -1;
        argCount = 0;
        literal = 0;
        selected = -1;
        entry = null;
    }

    /**
     * Decodes input[0, len). Returns false once the end operation is read.
     */
    public boolean decode(byte[] input, int len) {
        int pos = 0;
        while (pos < len) {
            if (literal > 0) {
                int n = Math.min(literal, len - pos);
                listener.write(input, pos, n);
                literal -= n;
                pos += n;
                continue;
            }
            int b = input[pos++] & 0xff;
            if (op < 0) {
                if (b == END)
                    return false;
                if (b > RELEASE)
                    throw new IllegalArgumentException("bad op " + b);
                op = b;
                argCount = 0;
            } else {
                args[argCount++] = b;
            }
            if (argCount == ARGS[op])
                run();
        }
        return true;
    }

    private void run() {
        int op = this.op;
        this.op = -1;
        int u16 = (args[0] << 8) | args[1];
        switch (op) {
            case LITERAL:
                literal = args[0];
                break;
            case SELECT:
                selected = u16;
                entry = listener.selectRecord(u16);
                break;
            case VALUE:
                listener.writeValue(args[0]);
                break;
            case REFERENCE:
                listener.writeReference(selected, entry == null ? null : entry.data, u16, args[2]);
                break;
            case RELEASE:
                listener.releaseRecord(u16);
                break;
        }
    }
}
