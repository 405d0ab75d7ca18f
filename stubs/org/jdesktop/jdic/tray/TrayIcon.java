/*
 * Stand-in for JDIC's tray icon: a small window shows the icon, caption, tool tip and the last
 * balloon message. A right click opens the popup menu, a left click on the icon fires the action
 * listeners and a click on the balloon fires the balloon listeners. Balloons are printed too.
 */
package org.jdesktop.jdic.tray;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class TrayIcon {

  private final JPopupMenu popup;
  private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();
  private final List<ActionListener> balloonListeners = new CopyOnWriteArrayList<>();
  private final JLabel iconLabel = new JLabel();
  private final JLabel balloon = new JLabel(" ");
  private final JFrame window = new JFrame("Tray");

  public TrayIcon(Icon icon, String caption, JPopupMenu popup) {
    this.popup = popup;
    iconLabel.setIcon(icon);
    iconLabel.setText(caption);
    window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    window.getContentPane().add(iconLabel, BorderLayout.NORTH);
    window.getContentPane().add(balloon, BorderLayout.CENTER);
    iconLabel.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
          TrayIcon.this.popup.show(iconLabel, e.getX(), e.getY());
        } else {
          fire(actionListeners, "tray");
        }
      }
    });
    balloon.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        fire(balloonListeners, "balloon");
      }
    });
  }

  void show() {
    SwingUtilities.invokeLater(() -> {
      window.setSize(420, 110);
      window.setVisible(true);
    });
  }

  private void fire(List<ActionListener> listeners, String command) {
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
    for (ActionListener l : listeners) {
      l.actionPerformed(e);
    }
  }

  public void setIcon(Icon icon) {
    SwingUtilities.invokeLater(() -> iconLabel.setIcon(icon));
  }

  public void setCaption(String caption) {
    SwingUtilities.invokeLater(() -> iconLabel.setText(caption));
  }

  /**
   * Besides the tool tip, this stub also puts the text in its window's title.
   */
  public void setToolTip(String tip) {
    SwingUtilities.invokeLater(() -> {
      iconLabel.setToolTipText(tip);
      window.setTitle(tip);
    });
  }

  /**
   * The type argument is ignored here, while JDIC uses it to choose the kind of balloon message
   * shown.
   */
  public void displayMessage(String caption, String text, int type) {
    System.out.println("[balloon] " + caption + ": " + text);
    SwingUtilities.invokeLater(() -> balloon.setText("<html><b>" + caption + "</b><br>" + text + "</html>"));
  }

  public void addActionListener(ActionListener l) {
    actionListeners.add(l);
  }

  public void addBalloonActionListener(ActionListener l) {
    balloonListeners.add(l);
  }
}
