/*
 * Finds and operates Swing dialogs from inside the JVM that shows them, by polling open windows
 * rather than listening for events. waitFor scans Window.getWindows for a showing Dialog whose
 * collected texts contain a string. texts and collect walk the component tree to gather the
 * visible wording, and find locates a component by type and, for buttons, by label. fill and press
 * act on what was found, with the work done on the event dispatch thread. answer chains these
 * steps, and answerLater runs that chain on another thread so a test can open the dialog
 * afterwards.
 */
package support;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Answers the program's dialogs from inside the JVM that shows them. */
public final class Dialogs {
    private Dialogs() {
    }

    /** Waits for a showing dialog whose texts contain {@code contains}; null after the timeout. */
    public static Window waitFor(String contains, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Only showing Dialog windows count; frames and hidden dialogs are skipped, and the
            // first match in getWindows order wins.
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && texts(w).contains(contains)) {
                    return w;
                }
            }
            // Polls every 100 ms until the deadline.
            sleep(100);
        }
        return null;
    }

    /** Title, labels, option-pane messages, text areas and list items of a window, one per line. */
    public static String texts(Window w) {
        List<String> out = new ArrayList<>();
        // The title comes first, so a dialog can be matched by its title alone.
        if (w instanceof Dialog && ((Dialog) w).getTitle() != null) {
            out.add(((Dialog) w).getTitle());
        }
        collect(w, out);
        return String.join("\n", out);
    }

    /**
     * Each component adds at most one kind of text, then its children are visited depth first, so
     * the texts follow the component tree order. An option-pane message counts only when it is a
     * String; other messages are reached only through the child components.
     */
    private static void collect(Component c, List<String> out) {
        if (c instanceof JLabel && ((JLabel) c).getText() != null) {
            out.add(((JLabel) c).getText());
        } else if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String) {
            out.add((String) ((JOptionPane) c).getMessage());
        } else if (c instanceof JTextArea) {
            // A text area is taken whole, line breaks included, so a match in waitFor may span its
            // lines.
            out.add(((JTextArea) c).getText());
        } else if (c instanceof JList) {
            JList<?> list = (JList<?>) c;
            for (int i = 0; i < list.getModel().getSize(); i++) {
                out.add(String.valueOf(list.getModel().getElementAt(i)));
            }
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, out);
            }
        }
    }

    /** Types text into the first text or password field of the window. */
    public static void fill(Window w, String text) {
        // JPasswordField extends JTextField, so the first field of either kind found depth first
        // is filled.
        JTextField field = find(w, JTextField.class, null);
        if (field == null) {
            throw new IllegalStateException("no text field in " + texts(w));
        }
        // setText runs on the event dispatch thread, and fill returns only after it has run.
        onEdt(() -> field.setText(text));
    }

    /** Presses the button labelled {@code label}; for a dialog, waits until it closes. */
    public static void press(Window w, String label) {
        AbstractButton button = find(w, AbstractButton.class, label);
        if (button == null) {
            throw new IllegalStateException("no button " + label + " in " + texts(w));
        }
        // The click is queued without waiting, so press does not block when the button opens or
        // closes a modal dialog.
        SwingUtilities.invokeLater(button::doClick);
        // Then waits at most 50 × 100 ms = 5 s for a dialog to close and returns even if it is
        // still showing; for a window that is not a Dialog there is no wait.
        for (int i = 0; i < 50 && w instanceof Dialog && w.isShowing(); i++) {
            sleep(100);
        }
    }

    /** Waits for the dialog, fills it when text is not null, presses the button; returns its texts. */
    public static String answer(String contains, String text, String button, long timeoutMs) {
        Window w = waitFor(contains, timeoutMs);
        if (w == null) {
            throw new IllegalStateException("no dialog containing " + contains);
        }
        // The texts are read before pressing, because the dialog may be gone afterwards.
        String seen = texts(w);
        if (text != null) {
            fill(w, text);
        }
        press(w, button);
        return seen;
    }

    public static Future<String> answerLater(String contains, String text, String button, long timeoutMs) {
        // Runs on the common pool; a missing dialog or button surfaces as an exception when the
        // future is joined.
        return CompletableFuture.supplyAsync(() -> answer(contains, text, button, timeoutMs));
    }

    /** The first component of the type (a button: with that label, when the label is not null). */
    public static <T> T find(Component c, Class<T> type, String label) {
        // The cast to AbstractButton happens only when a label is given, so labels apply to button
        // types; with a null label, any instance of the type matches.
        if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than thrown, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
