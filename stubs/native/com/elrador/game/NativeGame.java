/* Stand-in for the game's native (C++) side: records each call that reaches it. */
package com.elrador.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the game's C++ code received through the bridges' native methods, in order. The shadows
 * beside this file record into it; tests and the example read it.
 */
public final class NativeGame {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String text = Arrays.deepToString(args);
            return name + "(" + text.substring(1, text.length() - 1) + ")";
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    /** The game's answer to OSNM.cNWSIF: show a push in the foreground. */
    public static volatile boolean showPushInForeground = true;

    private NativeGame() {}

    static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("native <- " + call);
        NativeGame.class.notifyAll();
    }

    public static synchronized void clear() {
        calls.clear();
        showPushInForeground = true;
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The arguments of each call of this name, in order. */
    public static synchronized List<Object[]> argsOf(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call.args);
            }
        }
        return found;
    }

    /** Waits for the first call of this name from another thread; null if none came in time. */
    public static synchronized Object[] await(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (argsOf(name).isEmpty() && System.currentTimeMillis() < end) {
            NativeGame.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        List<Object[]> found = argsOf(name);
        return found.isEmpty() ? null : found.get(0);
    }
}
