/*
 * Stand-in for the watched phone: takes a local device on the BlueCove emulator, makes it
 * discoverable, registers one btspp service and accepts and reads connections until it is
 * stopped. It prints its Bluetooth address; stopping it (Ctrl+C) releases the device, which puts
 * the phone out of range.
 */
package phone;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

public class Phone {

  public static void main(String[] args) throws IOException {
    LocalDevice local = LocalDevice.getLocalDevice();
    local.setDiscoverable(DiscoveryAgent.GIAC);
    StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
        "btspp://localhost:" + new UUID(0x1101) + ";name=Phone");
    Runtime.getRuntime().addShutdownHook(new Thread(BlueCoveImpl::shutdown));
    System.out.println("Phone address " + local.getBluetoothAddress());
    while (true) {
      StreamConnection conn = notifier.acceptAndOpen();
      System.out.println("Phone: connection accepted");
      new Thread(() -> read(conn)).start();
    }
  }

  static void read(StreamConnection conn) {
    try (InputStream in = conn.openInputStream()) {
      while (in.read() != -1) {
        // the watcher's presence checks carry nothing to answer
      }
    } catch (IOException e) {
      System.out.println("Phone: connection lost: " + e);
    }
    System.out.println("Phone: connection closed");
  }
}
