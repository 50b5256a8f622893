package jirc;

/**
 * This class stores the user information for a sender of an IRC event.
 */
public class User
{
    String nick, hostname, username;
    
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
    
    public boolean equals(User user)
    {
        return this.nick.equals(user.getNick()) && 
                this.hostname.equals(user.getHostName()) &&
                this.username.equals(user.getUserName());
    }
}
