/*
 * Keeps the client's connection and login settings in static fields that the form, the loader and
 * the saver all share. loadSettings must run first: it creates the map, opens the record store and
 * fills the statics from application properties and then from stored records. The constructor
 * builds its widgets from those statics. On the connect command the widget values are copied back
 * into the statics and checked, then saveSettings rewrites the store and a GPRS or Bluetooth
 * screen is opened. Each setting is stored as one record of the form "NAME value".
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsForm
	extends Form implements CommandListener {

	/**
	 * A value of 1 selects Turkish labels and anything else selects English; labels are fixed when
	 * the form is built, so a change shows only on forms created later.
	 */
	public static int languageIndex = 0;

	/**
	 * 0 is GPRS and 1 is Bluetooth, following the order of the connection array in the
	 * constructor.
	 */
	public static int connectionIndex = 0;
	
	/**
	 * Index into the yes/no group; the default 1 selects the second entry.
	 */
	public static int requestAll = 1;
	
	public static String serverUrl = "";
	public static String serverPort = "";
	public static String userName = "";
	public static String password = "";
	
	/**
	 * Set by loadSettings to true when the record store holds no records.
	 */
	public static boolean firstRun = true;
	/**
	 * Mirrors the stored records by name; it is null until loadSettings runs, so saveSettings
	 * called earlier throws a NullPointerException.
	 */
	public static Hashtable settings = null;

	Command exitCommand, connectCommand, aboutCommand;

	Display display;

	RemotePC remotePC;

	TextField ipField;

	TextField portField;

	TextField userNameField;

	TextField passwordField;

	ChoiceGroup languageGroup, connectionGroup, requestAllGroup;

	static RecordStore recordStore;
	
	/**
	 * Read from the CHECK record and written back unchanged; nothing in this class alters it.
	 */
	public static String checkValue = "";
	
	GprsScreen gprsScreen;
	
	BluetoothScreen bluetoothScreen;

	public SettingsForm(final Display display, final RemotePC midlet) {
		super("RemotePC Client");
		
		String exTitle = super.getTitle();
		// The ticker text is the title repeated three times, joined by three spaces.
		super.setTicker(new Ticker(exTitle +"   "+ exTitle +"   "+exTitle));

		this.display = display;
		this.remotePC = midlet;
		// Two null images: ChoiceGroup needs the image array to be as long as the string array,
		// and a null element means that entry has no image.
		Image img[] = new Image[2];
		String language[] = new String[] {"English", "Turkce"};
		String connection[] = new String[] {"GPRS", "BlueTooth"};
		String requestInfo[] = new String[] { (languageIndex == 1) ? "Evet" : "Yes", (languageIndex == 1) ? "Hay?r" : "No"};
		
		languageGroup = new ChoiceGroup(
				(languageIndex == 1) ? "Dil: " : "Language: ",
					Choice.EXCLUSIVE, language, img);
		// An index outside 0..1, for example from a damaged record, makes setSelectedIndex throw
		// and the constructor fail.
		languageGroup.setSelectedIndex(languageIndex, true);
		connectionGroup = new ChoiceGroup(
				(languageIndex == 1) ? "Baglanti: " : "Connection: ",
					Choice.EXCLUSIVE, connection, img);
		connectionGroup.setSelectedIndex(connectionIndex, true);
		requestAllGroup = new ChoiceGroup((languageIndex == 1) ?  "S\u00fcrekli G\u00f6r!" : "View Always!", Choice.EXCLUSIVE, requestInfo, img);
		requestAllGroup.setSelectedIndex(requestAll, true);
		
		// TextField throws IllegalArgumentException if the initial text is longer than the maximum
		// size or breaks the constraint, for example a loaded port of six digits.
		ipField = new TextField("Server IP: ", serverUrl, 50, TextField.URL);
		portField = new TextField("Server Port: ",
				serverPort, 5, TextField.NUMERIC);
		userNameField = new TextField((languageIndex == 1) ? "Kullanaci Adi: " : "User Name: ", userName, 20, TextField.ANY);
		passwordField = new TextField((languageIndex == 1) ? "Sifre: " : "Password: ", password, 20, TextField.PASSWORD);
		
		// Lower priority numbers mean more important commands: exit 1, connect 2, about 10.
		exitCommand = new Command( (languageIndex == 1) ? "Cikis" : "Exit", Command.BACK, 1);
		connectCommand = new Command( (languageIndex == 1) ? "Baglan/Ara" : "Connect/Search", Command.OK, 2);
		aboutCommand = new Command( (languageIndex == 1) ? "Hakkinda." : "About", Command.OK, 10);

		super.append(ipField);
		super.append(portField);
		super.append(userNameField);
		super.append(passwordField);
		super.append(connectionGroup);
		super.append(requestAllGroup);
		super.append(languageGroup);
		super.addCommand(aboutCommand);
		super.addCommand(exitCommand);
		super.addCommand(connectCommand);
		super.setCommandListener(this);

	}

	public final void commandAction(Command c, Displayable d) {
		if (c == exitCommand)
			remotePC.destroyApp(false);
		else if (c == aboutCommand) {
			Alert aboutAlert = new Alert("Info", "Coded by Jane Doe\nauthor@mail.example\nwww.software.example", null, AlertType.INFO);
			aboutAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(aboutAlert);
		} else if (c == connectCommand) {
			// The statics are updated before validation, so a rejected attempt still changes them
			// in memory, though not in the record store.
			serverUrl = ipField.getString().trim();
			serverPort = portField.getString().trim();
			languageIndex = languageGroup.getSelectedIndex();
			connectionIndex = connectionGroup.getSelectedIndex();
			userName = userNameField.getString().trim();
			password = passwordField.getString().trim();
			requestAll = requestAllGroup.getSelectedIndex();
			
			Alert infoAlert = new Alert((languageIndex == 1) ? "Bilgi" : "Information", "", null, AlertType.INFO);
			// After 3000 ms the alert returns to this form, the screen passed to setCurrent.
			infoAlert.setTimeout(3000);
			
			// Server address and port are only required for GPRS
			if ((connectionIndex == 0 && (serverUrl.length() == 0 || serverPort.length() == 0)) || userName.length() == 0 || password.length() == 0) {
				display.setCurrent(infoAlert, this);
				infoAlert.setString((languageIndex == 1) ? "L\u00fctfen gerekli t\u00fcm alanlari doldurun!" : "Please fill all required areas.");
				return;
			}
			
			try {
				// Settings are saved before any screen opens; if saving throws, no screen is
				// created and the catch shows the error instead.
				saveSettings();
				if (connectionIndex == 0) {
					gprsScreen = new GprsScreen(display, this, remotePC, null);
					display.setCurrent(gprsScreen);
					gprsScreen.connect();
				} else {
					bluetoothScreen = new BluetoothScreen(remotePC, display, this);
					display.setCurrent(bluetoothScreen);
					// Invokes the screen's own search command so the Bluetooth search starts
					// without a key press.
					bluetoothScreen.commandAction(bluetoothScreen.searchCommand, bluetoothScreen);
				}
			} catch (Exception e) {
				infoAlert.setString((languageIndex == 1) ? "Degisiklikler kaydedilemedi! Bir hata olustu! Hata: " + e : "Changes are not saved! There is an error. Error is: " + e);
				e.printStackTrace();
				display.setCurrent(infoAlert, this);
			}
				
		}
		
	}
	
	/**
	 * Closes whichever connection screens the connect command has created; both are closed if both
	 * were created at different times.
	 */
	public final void closeSubScreens() {
		if (gprsScreen != null)
			gprsScreen.close();
		if (bluetoothScreen != null)
			bluetoothScreen.close();
	}

	public final static void saveSettings() throws Exception {
		// The map is updated first, so getSetting sees the new values even if a record write later
		// fails.
		settings.put("CHECK", checkValue);
		settings.put("PASSWORD", password);
		settings.put("USERNAME", userName);
		settings.put("PORT", serverPort);
		settings.put("THEURL", serverUrl);
		settings.put("LANG", "" + languageIndex);
		settings.put("CONNECTION", "" + connectionIndex);
		settings.put("REQUESTALL", "" + requestAll);
		// Every existing record is deleted before writing; a failed deletion is printed and the
		// loop goes on.
		RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
		while (e.hasNextElement()) {
			try {
				recordStore.deleteRecord(e.nextRecordId());
			} catch (Exception f) {
				f.printStackTrace();
			}
		}
		// Each record is written in its own try, so one failure does not stop the rest; err keeps
		// only the last failure, which is rethrown after all attempts.
		Exception err = null;
		try {
			writeRecord("CHECK", checkValue);
		} catch (Exception ex) {
			err = ex;
		}

		try {
			writeRecord("PASSWORD", password);
		} catch (Exception ex) {
			err = ex;
		}

		try {
			writeRecord("USERNAME", userName);
		} catch (Exception ex) {
			err = ex;
		}

		try {
			writeRecord("PORT", serverPort);
		} catch (Exception ex) {
			err = ex;
		}

		try {
			writeRecord("THEURL", serverUrl);
		} catch (Exception ex) {
			err = ex;
		}

		try {
			writeRecord("LANG", "" + languageIndex);
		} catch (Exception ex) {
			err = ex;
		}
		try {
			writeRecord("CONNECTION", "" + connectionIndex);
		} catch (Exception ex) {
			err = ex;
		}
		try {
			writeRecord("REQUESTALL", "" + requestAll);
		} catch (Exception ex) {
			err = ex;
		}

		if (err != null)
			throw err;
	}

	public final static void writeRecord(String name, String value) throws Exception {
		// getBytes and the loader's new String both use the platform default encoding, so records
		// read back the same way on the same device.
		byte[] bytes = (name + " " + value).getBytes();
		recordStore.addRecord(bytes, 0, bytes.length);
	}

	/**
	 * A missing name yields the empty string; the cast relies on the map holding only strings.
	 */
	public final static String getSetting(String name) {
		final Object dataObj = settings.get(name);
		if (dataObj == null)
			return "";
		else
			return (String)dataObj;
	}

	/**
	 * Application properties are applied first, and stored records override them when any exist;
	 * with a null midlet the method only creates the map and opens the store, leaving the statics
	 * alone.
	 */
	public final static void loadSettings(RemotePC midlet) {
		if (settings == null)
			settings = new Hashtable();
		if (midlet != null) {
			String urlValue = midlet.getAppProperty("ServerUrl");
			if (urlValue != null)
				serverUrl = urlValue;
			String portValue = midlet.getAppProperty("Port");
			if (portValue != null)
				serverPort = portValue;
		}
		try {
			recordStore = RecordStore.openRecordStore("RemotePCDB2", true);
			System.out.println("Records: "+recordStore.getNumRecords());
			if (midlet == null) return;
			firstRun = recordStore.getNumRecords() == 0;
			// On a first run the defaults and application properties stay in force and no records
			// are read.
			if (firstRun) return;
		} catch (Exception ex) {
			// If opening fails, recordStore may stay null; the enumeration below then throws and
			// is caught by the outer handler.
			ex.printStackTrace();
		}
		
		try {
			RecordEnumeration e = recordStore.enumerateRecords(null, null,
					false);
			while (e.hasNextElement()) {
				try {
					// Records are stored as "NAME value"
					String value = new String(e.nextRecord());
					int spacePos = value.indexOf(' ');
					String name = value.substring(0, spacePos);
					String data = value.substring(spacePos + 1);
					settings.put(name, data);
				} catch (Exception dataErr) {
					dataErr.printStackTrace();

				}
			}
			System.out.println("E:"+e.numRecords());
			System.out.println("S:"+settings.size());
			// A name absent from the store becomes the empty string, which also replaces any URL
			// or port taken from the application properties.
			checkValue = getSetting("CHECK");
			password = getSetting("PASSWORD");
			userName = getSetting("USERNAME");
			serverPort = getSetting("PORT");
			serverUrl = getSetting("THEURL");
			try {
				// A missing or non-numeric value makes parseInt throw; the catch leaves the
				// earlier index in place.
				languageIndex = Integer.parseInt(getSetting("LANG"));
			} catch (Exception dataErr) {
			}
			try {
				connectionIndex = Integer.parseInt(getSetting("CONNECTION"));
			} catch (Exception dataErr) {
			}
			try {
				requestAll = Integer.parseInt(getSetting("REQUESTALL"));
			} catch (Exception dataErr){
			}
		} catch (Exception nodataErr) {
			nodataErr.printStackTrace();
		}
	}
}
