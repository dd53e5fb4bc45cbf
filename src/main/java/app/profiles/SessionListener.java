package app.profiles;

/**
 * Session event listener; the session screen keeps an empty one.
 */
public interface SessionListener {
}
