/*
 * Shows each IRCUser in a Swing list with one icon for its highest rank. The checks run founder,
 * admin, op, half-op, voice, so a user with several flags gets the icon of the first match, and a
 * user with none gets the blank icon. Values that are not IRCUser keep the text and icon the
 * superclass set.
 */
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

//custom icons and renderer for JList items

class NickListRenderer extends DefaultListCellRenderer {
    /**
     * Each renderer loads its icons once, from the res folder beside this class; admin and op use
     * the same image.
     */
    private ImageIcon founder = new ImageIcon(this.getClass().getResource("res/founder.png"));
    private ImageIcon admin = new ImageIcon(this.getClass().getResource("res/operator.png"));
    private ImageIcon op = new ImageIcon(this.getClass().getResource("res/operator.png"));
    private ImageIcon hop = new ImageIcon(this.getClass().getResource("res/half-operator.png"));
    private ImageIcon voice = new ImageIcon(this.getClass().getResource("res/voice.png"));
    private ImageIcon none = new ImageIcon(this.getClass().getResource("res/none.png"));

    public NickListRenderer() {
    }

    public Component getListCellRendererComponent(JList list, Object object, int index,
                                                  boolean selected, boolean hasFocus) {
        // Runs first so the text, colours and border match the selection state before the icon is
        // replaced.
        super.getListCellRendererComponent(list, object, index, selected, hasFocus);
        if (object instanceof IRCUser) {
            IRCUser user = (IRCUser) object;
            if (user.isFounder()) {
                setIcon(founder);
                return this;
            } else if (user.isAdmin()) {
                setIcon(admin);
                return this;
            } else if (user.isOp()) {
                setIcon(op);
                return this;
            } else if (user.isHop()) {
                setIcon(hop);
                return this;
            } else if (user.isVoiced()) {
                setIcon(voice);
                return this;
            }
            setIcon(none);
        }
        return this;
    }
}
