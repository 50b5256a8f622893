/**
 * Holds an IRC user's nick, user name and host, plus five public rank flags that NickListRenderer
 * reads to choose an icon. The flags start false and are set directly, and toString gives the nick
 * so a list shows it.
 */
class IRCUser {

    public boolean founder;
    public boolean admin;
    public boolean opped;
    public boolean hopped;
    public boolean voiced = false;
    public String nick;

    public String username;
    public String hostname;


    public IRCUser() {
    }

    public IRCUser(String nick) {
        this.nick = nick;
    }

    public IRCUser(String nick, String username, String hostname) {
        this.nick = nick;
        this.username = username;
        this.hostname = hostname;

    }

    public boolean isFounder() {
        return founder;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isOp() {
        return opped;
    }

    public boolean isHop() {
        return hopped;
    }

    public boolean isVoiced() {
        return voiced;
    }

    public String toString() {
        return nick;
    }


}
