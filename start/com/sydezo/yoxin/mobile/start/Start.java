package com.sydezo.yoxin.mobile.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start: boots MainActivity under Robolectric (the Android host) and plays the web layer.
 * Usage: Start [calls.jsonl] -- one web-layer call a line, from the file or from standard input.
 */
public class Start {
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("start.input", args[0]);
    Result result = new JUnitCore().run(Host.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
