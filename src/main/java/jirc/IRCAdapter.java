package jirc;

//this class just implements the IRCListener interface so you only have to define the events you want to listen for

public class IRCAdapter implements IRCListener {

    public void onConnect(IRCProfile p, String s) {
    }

    public void onDisconnect(IRCProfile p) {
    }

    public void onRawLine(IRCProfile p, String s) {
    }

    public void onServerNumeric(IRCProfile p, int i, String s) {
    }

    public void onMessage(IRCProfile p, User u, String s, String s1) {
    }

    public void onJoin(IRCProfile p, User u, String s) {
    }

    public void onPart(IRCProfile p, User u, String s, String s1) {
    }

    public void onQuit(IRCProfile p, User u, String s) {
    }

    public void onKick(IRCProfile p, User u, String s, String s1, String s2) {
    }

    public void onNickChange(IRCProfile p, User u, String s) {
    }

    public void onModeChange(IRCProfile p, User u, String s, String s1) {
    }

    public void onInvite(IRCProfile p, User u, String s, String s1) {
    }

    public void onTopicChange(IRCProfile p, User u, String s, String s1) {
    }

    public void onNotice(IRCProfile p, User u, String s, String s1) {
    }

    public void onCTCP(IRCProfile p, User u, String s, String s1) {
    }


}
