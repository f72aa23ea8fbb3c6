package top.oply.opuslib;

/**
 * Stand-in for the Opus player library's completion listener (the library is not served by any
 * registry): a() runs when playback of a file ends.
 */
public interface a_2 {
    void a();
}
