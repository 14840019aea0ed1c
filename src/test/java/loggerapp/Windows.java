package loggerapp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;

/** Finds the program's windows and their parts as a user sees them. */
class Windows {

    /** The showing dialog with this title, waited for up to ten seconds. */
    static Dialog shown(String title) throws Exception {
        // 200 tries of 50 ms make the ten seconds.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Only showing dialogs count, and the title must match exactly.
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                    return (Dialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + title + " window");
    }

    /** The part with this name, or the button with this text. */
    static Component named(Container container, String name) {
        for (Component child : container.getComponents()) {
            // The name is checked before the button text. The first match in depth-first order
            // wins.
            if (name.equals(child.getName()) || (child instanceof AbstractButton && name.equals(((AbstractButton) child).getText()))) {
                return child;
            }
            // Every Swing component is a Container, so the search goes down through all of them.
            Component found = child instanceof Container ? named((Container) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        // This is null when nothing matches at any depth.
        return null;
    }
}
