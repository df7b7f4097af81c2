/*
 * Runs one MIDlet in a headless emulator against RemotePCServer, which is started in-process on
 * port 5555 with user "user" and password "secret", plus an emulated Bluetooth stack. The tests
 * share the static midlet, form and display and build on one another's state. For example, t5
 * restores the port for later tests, and t7 leaves the language set to Turkish. connect() fills
 * the settings form and returns whatever screen follows, while await() polls for results from the
 * phone's threads.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// One MIDlet runs through the tests in name order: Exit ends it last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemotePCTest {

	static RemotePC midlet;
	static SettingsForm form;
	static Display display;

	@BeforeClass
	public static void start() throws Exception {
		// The property is set before the server starts, so that the server also registers its
		// Bluetooth service.
		System.setProperty("bluecove.stack", "emulator");
		RemotePCServer.main(new String[] {"5555", "user", "secret"});
		// The phone's threads get an emulated device of their own
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads started from here, including the MIDlet's own, use this thread's emulated stack,
		// which is separate from the server's.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// The JAD supplies the default server, which t1 expects to be localhost and port 5555.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "RemotePC.jad", "unnamed.RemotePC"});
		midlet = (RemotePC) MIDletBridge.getCurrentMIDlet();
		form = midlet.settingsForm;
		display = form.display;
	}

	static Object connect(String ip, String password, int connection, int requestAll) throws InterruptedException {
		display.setCurrent(form);
		await(() -> display.getCurrent() == form);
		form.ipField.setString(ip);
		form.userNameField.setString("user");
		form.passwordField.setString(password);
		// In these tests, connection index 0 gives a GprsScreen and index 1 gives a
		// BluetoothScreen, and requestAll 0 keeps refreshing.
		form.connectionGroup.setSelectedIndex(connection, true);
		form.requestAllGroup.setSelectedIndex(requestAll, true);
		form.commandAction(form.connectCommand, form);
		await(() -> display.getCurrent() != form);
		// The result may be an Alert instead of a connection screen, which is how t3 and t5 read
		// the error text.
		return display.getCurrent();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// The wait is at most 600 steps of 100 ms, about 60 seconds, and then the assertion fails
		// the test if the condition still does not hold.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static String alertText() throws InterruptedException {
		await(() -> display.getCurrent() instanceof Alert);
		return ((Alert) display.getCurrent()).getString();
	}

	@Test
	public void t1StartShowsFormWithJadServer() throws Exception {
		await(() -> display.getCurrent() == form);
		assertEquals("RemotePC Client", form.getTitle());
		assertNotNull(form.getTicker());
		assertEquals("localhost", form.ipField.getString());
		assertEquals("5555", form.portField.getString());
	}

	@Test
	public void t2About() throws Exception {
		form.commandAction(form.aboutCommand, form);
		await(() -> display.getCurrent() != form);
		assertEquals("Info", ((Alert) display.getCurrent()).getTitle());
	}

	@Test
	public void t3GprsNeedsServer() throws Exception {
		connect("", "secret", 0, 1);
		assertEquals("Please fill all required areas.", alertText());
	}

	@Test
	public void t4GprsShowsOnePictureOrKeepsRefreshing() throws Exception {
		GprsScreen once = (GprsScreen) connect("localhost", "secret", 0, 1);
		Thread thread = once.thread;
		// With requestAll 1, the thread should end after one picture.
		thread.join(20000);
		assertFalse(thread.isAlive());
		assertNotNull(once.image);
		once.commandAction(once.backCommand, once);
		GprsScreen always = (GprsScreen) connect("localhost", "secret", 0, 0);
		await(() -> always.image != null);
		Object first = always.image;
		// A different image object shows that the loop fetched another picture.
		await(() -> always.image != first);
		always.commandAction(always.backCommand, always);
		await(() -> display.getCurrent() == form);
		// Back clears the thread field, and that is the loop's stop signal.
		assertNull(always.thread);
	}

	@Test
	public void t5RefusedLoginAndFailedConnectionAlert() throws Exception {
		connect("localhost", "wrong", 0, 1);
		assertEquals("Login refused.", alertText());
		form.portField.setString("1");
		connect("localhost", "secret", 0, 1);
		// Nothing listens on port 1, so opening the socket fails and run() shows the connection
		// error alert.
		assertTrue(alertText().startsWith("Connection error"));
		form.portField.setString("5555");
	}

	@Test
	public void t6BluetoothFindsPcAndShowsScreen() throws Exception {
		// Bluetooth needs no server address, so the empty IP brings the device list instead of the
		// validation alert from t3.
		BluetoothScreen list = (BluetoothScreen) connect("", "secret", 1, 1);
		await(() -> list.size() > 0);
		list.setSelectedIndex(0, true);
		// SELECT_COMMAND is sent by hand to start the service search on the server's emulated
		// device.
		list.commandAction(List.SELECT_COMMAND, list);
		await(() -> list.gprsScreen != null && list.gprsScreen.image != null);
		await(() -> display.getCurrent() == list.gprsScreen);
		list.gprsScreen.commandAction(list.gprsScreen.backCommand, list.gprsScreen);
		assertEquals(0, com.intel.bluetooth.RemoteDeviceHelper.openConnections());
	}

	@Test
	public void t7SettingsPersistInChosenLanguage() throws Exception {
		form.languageGroup.setSelectedIndex(1, true);
		connect("localhost", "secret", 0, 0);
		// The statics are overwritten so that the asserts below can only pass if the settings from
		// the connect above were stored and reloaded.
		SettingsForm.serverUrl = SettingsForm.userName = SettingsForm.password = "";
		SettingsForm.languageIndex = SettingsForm.requestAll = 1;
		form.closeSubScreens();
		// Clearing the form makes startApp build it again from the loaded settings.
		midlet.settingsForm = null;
		midlet.startApp();
		form = midlet.settingsForm;
		assertEquals("localhost", form.ipField.getString());
		assertEquals("user", form.userNameField.getString());
		assertEquals("secret", form.passwordField.getString());
		assertEquals(0, form.requestAllGroup.getSelectedIndex());
		// "Cikis" is the Turkish label, which shows that the language chosen above was restored.
		assertEquals("Cikis", form.exitCommand.getLabel());
	}

	@Test
	public void t8ExitClosesScreensAndEnds() throws Exception {
		GprsScreen screen = (GprsScreen) connect("localhost", "secret", 0, 0);
		form.commandAction(form.exitCommand, form);
		// Exit goes through closeSubScreens, which stops the refreshing screen's thread before the
		// MIDlet ends.
		assertNull(screen.thread);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
