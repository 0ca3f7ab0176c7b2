package com.torsazo.ticwear.appstore;

/**
 * Notifies the listener when the first user arrives and when the last one leaves.
 */
public class UsageCounter {
  private int count = 0;
  UsageListener listener;

  public interface UsageListener {
    void onStarted();
    void onStopped();
  }

  public UsageCounter(AppStoreApplication app) {
    this.listener = app;
  }

  /**
   * Only the 0-to-1 step fires onStarted and only the 1-to-0 step fires onStopped, so each acquire
   * needs exactly one matching release.
   */
  public synchronized void acquire() {
    count++;
    if (count == 1) {
      listener.onStarted();
    }
  }

  public synchronized void release() {
    count--;
    if (count == 0) {
      listener.onStopped();
    }
  }
}
