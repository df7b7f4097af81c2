/*
 * Stand-in for the PC's RemotePC server program, which cannot be had here.
 * Arguments: port, user name, password. Serves the phone on that TCP port and, when
 * bluecove.stack is emulator, as a Bluetooth service too: checks the login, then answers
 * each "int width, int height" with a PNG of this machine's screen scaled to that size.
 */
package unnamed;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;
import com.intel.bluetooth.emu.EmuServer;

public final class RemotePCServer {

	static String userName, password;

	static Robot robot;

	public static void main(final String[] args) throws Exception {
		userName = args[1];
		password = args[2];
		robot = new Robot();
		final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		if ("emulator".equals(System.getProperty("bluecove.stack"))) {
			EmuServer.main(new String[0]);
			// The PC gets an emulated Bluetooth device of its own
			EmulatorTestsHelper.runNewEmulatorStack(() -> {
				try {
					StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:1101;name=RemotePC");
					while (true) {
						StreamConnection c = notifier.acceptAndOpen();
						serve(c.openInputStream(), c.openOutputStream());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					serve(s.getInputStream(), s.getOutputStream());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	static void serve(final InputStream is, final OutputStream os) {
		new Thread(() -> {
			try (DataInputStream in = new DataInputStream(is); DataOutputStream out = new DataOutputStream(os)) {
				boolean accepted = in.readUTF().equals(userName) & in.readUTF().equals(password);
				out.writeBoolean(accepted);
				out.flush();
				while (accepted) {
					int width = in.readInt(), height = in.readInt();
					BufferedImage screen = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
					BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					scaled.createGraphics().drawImage(screen, 0, 0, width, height, null);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(scaled, "png", png);
					out.writeInt(png.size());
					png.writeTo(out);
					out.flush();
				}
			} catch (Exception e) {
				// the phone has gone
			}
		}).start();
	}
}
