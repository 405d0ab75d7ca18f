/*
 * Stand-in for JDIC's system tray, which no package registry serves: the default tray is a
 * plain place that shows each added TrayIcon in a small window of its own.
 */
package org.jdesktop.jdic.tray;

public class SystemTray {

  private static final SystemTray defaultTray = new SystemTray();

  public static SystemTray getDefaultSystemTray() {
    return defaultTray;
  }

  public void addTrayIcon(TrayIcon icon) {
    icon.show();
  }
}
