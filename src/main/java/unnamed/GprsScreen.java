/*
 * Shows pictures of the PC's screen, fetched over a stream connection. A null URL makes it open a
 * TCP socket to the server address and port in the settings, while BluetoothScreen passes a
 * Bluetooth URL instead. connect() starts run(), which logs in with the user name and password and
 * then sends the canvas size and reads back a PNG. It reads once, or keeps reading while the "view
 * always" setting is 0. close() clears thread, which ends the loop and silences the error alert
 * that closing the streams causes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GprsScreen
	extends Canvas implements CommandListener, Runnable {

	Display display;

	SettingsForm settingsForm;

	String url;

	Command backCommand;

	StreamConnection connection;

	DataInputStream in;

	DataOutputStream out;

	Thread thread;

	Image image;

	public GprsScreen(final Display display, final SettingsForm settingsForm, final RemotePC midlet, final String url) {
		this.display = display;
		this.settingsForm = settingsForm;
		// No URL means GPRS: a socket to the server IP and port of the settings
		this.url = (url == null) ? "socket://" + SettingsForm.serverUrl + ":" + SettingsForm.serverPort : url;
		backCommand = new Command((SettingsForm.languageIndex == 1) ? "Geri" : "Back", Command.BACK, 1);
		super.addCommand(backCommand);
		super.setCommandListener(this);
	}

	public final void connect() {
		// The thread field is also the stop flag, so close() setting it to null ends both the wait
		// loop and the picture loop.
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		try {
			// The picture is asked in the size of the shown canvas, and alerts must come after it
			while (!isShown() && thread != null)
				Thread.sleep(100);
			connection = (StreamConnection) Connector.open(url);
			out = connection.openDataOutputStream();
			in = connection.openDataInputStream();
			out.writeUTF(SettingsForm.userName);
			out.writeUTF(SettingsForm.password);
			out.flush();
			// The server answers the login with one boolean, and false ends the session with an
			// alert.
			if (!in.readBoolean()) {
				showAlert((SettingsForm.languageIndex == 1) ? "Giris reddedildi!" : "Login refused.");
				return;
			}
			// View Always! = Yes (index 0) keeps asking for new pictures
			do {
				// For a 240 by 320 canvas, this writes 240 and then 320, and the reply is an int
				// length N followed by N bytes of PNG.
				out.writeInt(getWidth());
				out.writeInt(getHeight());
				out.flush();
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				image = Image.createImage(png, 0, png.length);
				repaint();
			} while (SettingsForm.requestAll == 0 && thread != null);
		} catch (Exception e) {
			// A null thread means close() caused this exception, so no alert is shown.
			if (thread != null)
				showAlert(((SettingsForm.languageIndex == 1) ? "Baglanti hatasi: " : "Connection error: ") + e);
		}
	}

	final void showAlert(String message) {
		// The connection is closed first, and the alert then returns to the settings form, not to
		// this canvas.
		close();
		Alert alert = new Alert((SettingsForm.languageIndex == 1) ? "Bilgi" : "Information", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, settingsForm);
	}

	public final void close() {
		thread = null;
		// Each close has its own try block, so a null or failing stream does not skip the others.
		try {
			in.close();
		} catch (Exception e) {
		}
		try {
			out.close();
		} catch (Exception e) {
		}
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The image is drawn unscaled at the top-left, because it was requested at the canvas
		// size.
		if (image != null)
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void commandAction(Command c, Displayable d) {
		// Back is the only command added, so any command closes the connection and returns to the
		// settings.
		close();
		display.setCurrent(settingsForm);
	}
}
