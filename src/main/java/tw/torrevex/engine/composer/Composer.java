package tw.torrevex.engine.composer;

import tw.torrevex.dictionary.InputHost;

/**
 * The input method's composer. The settings program composes nothing: it only sets the composer up
 * for the host whose dictionary it opens, and the composer keeps that host.
 */
public final class Composer {

    private static InputHost host;

    private Composer() {
    }

    public static void setup(final Object view, final InputHost inputHost, final Object listener) {
        host = inputHost;
    }
}
