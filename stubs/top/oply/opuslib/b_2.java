package top.oply.opuslib;

import java.io.File;

/**
 * Stand-in for the Opus player library's shared player (the library is not served by any
 * registry). It decodes nothing: f(path) checks the file, then reports the end of playback to the
 * listener from a worker thread; d() is true while that runs.
 */
public class b_2 {
    private static final b_2 instance = new b_2();
    private a_2 listener;
    private volatile Thread worker;

    public static b_2 c() {
        return instance;
    }

    /** True while a file is playing. */
    public boolean d() {
        return worker != null;
    }

    public void h(a_2 listener) {
        this.listener = listener;
    }

    public void f(String path) {
        final a_2 done = listener;
        final boolean readable = new File(path).canRead();
        worker = new Thread(() -> {
            worker = null;
            if (readable && done != null) {
                done.a();
            }
        });
        worker.start();
    }
}
