package welrovik.ding.whodp.messages;

/**
 * How often a confirmed message is sent before it fails, and how long to wait between sends.
 * The interval doubles after each send up to the given maximum (the same as the interval unless
 * set). Each message works on its own copy.
 */
public class SimpleRetryPolicy {

  int maxTries;
  int interval;
  int maxInterval;
  int tries = 0;

  public SimpleRetryPolicy(int maxTries, int intervalMillis) {
    this(maxTries, intervalMillis, intervalMillis);
  }

  public SimpleRetryPolicy(int maxTries, int intervalMillis, int maxIntervalMillis) {
    this.maxTries = maxTries;
    this.interval = intervalMillis;
    this.maxInterval = maxIntervalMillis;
  }

  public SimpleRetryPolicy copy() {
    return new SimpleRetryPolicy(maxTries, interval, maxInterval);
  }

  public boolean wantsAnotherRetry() {
    return tries < maxTries;
  }

  public long nextRetryInterval() {
    long next = interval;
    for (int i = 1; i < tries && next < maxInterval; i++) next *= 2;
    return Math.min(next, maxInterval);
  }

  public void postResend() {
    tries++;
  }

}
