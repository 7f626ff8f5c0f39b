package com.elrador.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: launches the game's activity under Robolectric and plays the native game's part. */
public class GameStart {
    public static void main(String[] args) {
        // Runs the session as a JUnit class, because the Robolectric runner needs it.
        Result result = JUnitCore.runClasses(GameSession.class);
        for (Failure failure : result.getFailures()) {
            // Failures are printed but do not stop the run; they only set the exit code.
            System.out.println("FAILED: " + failure + "\n" + failure.getTrace());
        }
        // Robolectric leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
