/*
 * Starts the application by loading the saved settings and showing the settings form, and on
 * destroy it closes the screens opened from that form.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RemotePC extends MIDlet {

	SettingsForm settingsForm;

	protected final void startApp() {
		// A form that already exists means this is a resume after pauseApp, so nothing is rebuilt.
		if (settingsForm != null)
			return;
		// Settings are loaded before the form is built, because the form reads the static
		// settings.
		SettingsForm.loadSettings(this);
		settingsForm = new SettingsForm(Display.getDisplay(this), this);
		Display.getDisplay(this).setCurrent(settingsForm);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		settingsForm.closeSubScreens();
		notifyDestroyed();
	}
}
