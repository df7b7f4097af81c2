/*
 * Lists nearby Bluetooth devices and opens a picture screen on the one the user picks. The Search
 * command starts an inquiry, and each device found is added both to the list and to the devices
 * vector at the same index. Selecting an entry starts a search on that device for the serial-port
 * service. The first service record's URL is handed to a GprsScreen, which is then shown and
 * connected. Both Bluetooth searches run on a new thread, and their results come back through the
 * DiscoveryListener callbacks.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BluetoothScreen
	extends List implements CommandListener, DiscoveryListener, Runnable {

	RemotePC remotePC;

	Display display;

	SettingsForm settingsForm;

	Command searchCommand, backCommand;

	Vector devices = new Vector();

	RemoteDevice device;

	String url;

	GprsScreen gprsScreen;

	public BluetoothScreen(final RemotePC midlet, final Display display, final SettingsForm settingsForm) {
		// The title and every label follow SettingsForm.languageIndex, where 1 selects Turkish and
		// any other value selects English.
		super((SettingsForm.languageIndex == 1) ? "Cihazlar" : "Devices", Choice.IMPLICIT);
		this.remotePC = midlet;
		this.display = display;
		this.settingsForm = settingsForm;
		searchCommand = new Command((SettingsForm.languageIndex == 1) ? "Ara" : "Search", Command.OK, 2);
		backCommand = new Command((SettingsForm.languageIndex == 1) ? "Geri" : "Back", Command.BACK, 1);
		super.addCommand(searchCommand);
		super.addCommand(backCommand);
		super.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			display.setCurrent(settingsForm);
			return;
		}
		// A new search clears the list and the vector together, so their indexes stay matched, and
		// a null device makes run() start an inquiry instead of a service search.
		if (c == searchCommand) {
			deleteAll();
			devices.removeAllElements();
			device = null;
		} else if (getSelectedIndex() >= 0) {
			device = (RemoteDevice) devices.elementAt(getSelectedIndex());
			// The URL is cleared so that serviceSearchCompleted can tell whether this search found
			// a service.
			url = null;
		} else
			return;
		// The Bluetooth call is made on its own thread rather than on the thread that delivers
		// commands.
		new Thread(this).start();
	}

	// Starts the inquiry, or the search for the serial-port service (0x1101) of the selected device
	public final void run() {
		try {
			DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			if (device == null)
				agent.startInquiry(DiscoveryAgent.GIAC, this);
			else
				agent.searchServices(null, new UUID[] {new UUID(0x1101)}, device, this);
		} catch (Exception e) {
			showAlert("" + e);
		}
	}

	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		String name;
		try {
			// With false, the cached name is used instead of asking the device, and if that fails
			// the Bluetooth address is shown instead.
			name = btDevice.getFriendlyName(false);
		} catch (Exception e) {
			name = btDevice.getBluetoothAddress();
		}
		// The vector is filled in the same order as the list, which is what lets commandAction
		// look up a device by the selected index.
		devices.addElement(btDevice);
		append(name, null);
	}

	public final void inquiryCompleted(int discType) {
		if (devices.size() == 0)
			showAlert((SettingsForm.languageIndex == 1) ? "Cihaz bulunamadi!" : "No device found.");
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// Only the first record is used, and its URL asks for authentication and encryption
		// without this side being master.
		url = servRecord[0].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
	}

	public final void serviceSearchCompleted(int transID, int respCode) {
		if (url == null) {
			showAlert((SettingsForm.languageIndex == 1) ? "RemotePC servisi bulunamadi!" : "No RemotePC service found.");
			return;
		}
		gprsScreen = new GprsScreen(display, settingsForm, remotePC, url);
		display.setCurrent(gprsScreen);
		gprsScreen.connect();
	}

	final void showAlert(String message) {
		Alert alert = new Alert((SettingsForm.languageIndex == 1) ? "Bilgi" : "Information", message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// After the alert is dismissed, the device list is shown again, so the user can search or
		// select once more.
		display.setCurrent(alert, this);
	}

	public final void close() {
		if (gprsScreen != null)
			gprsScreen.close();
	}
}
