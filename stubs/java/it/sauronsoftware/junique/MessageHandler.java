package it.sauronsoftware.junique;

/**
 * Stand-in for JUnique (not served by Maven Central): handles a message sent to the instance that
 * holds the lock, on a thread of its own, and gives the reply (null for none).
 */
public interface MessageHandler {

  String handle(String message);
}
