package jirc;

/**
 * Shared constants for jIRC clients. It holds none yet; TestBot and TestClient implement it.
 */
public interface IRCConstants
{
}
