package jirc;

import java.util.Objects;

/**
 * This class stores the user information for a sender of an IRC event.
 */
public class User
{
    String nick, hostname, username;
    
    /**
     * Arguments come in the order user name, nick, host, which differs from the field order, so
     * callers must pass the user name first.
     */
    public User(String user, String nick, String host)
    {
        this.username = user;
        this.nick = nick;
        this.hostname = host;
    }
    
    public String getUserName()
    {
        return username;
    }
    
    public String getHostName()
    {
        return hostname;
    }
    
    public String getNick()
    {
        return nick;
    }
    
    /**
     * Users are equal when nick, user name and host name are; a server's User has a null nick.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof User)) return false;
        User user = (User) o;
        return Objects.equals(this.nick, user.getNick()) && 
                Objects.equals(this.hostname, user.getHostName()) &&
                Objects.equals(this.username, user.getUserName());
    }
    
    public int hashCode()
    {
        // Hashes the same three fields equals compares, and Objects.hash accepts the null nick of
        // a server's User.
        return Objects.hash(nick, hostname, username);
    }
}
