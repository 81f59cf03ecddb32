/*
 * Holds the wizard's data in one mutable object that all screens read and write directly, grouped
 * by the step that fills it. arch and connect derive values from those fields: the target
 * architecture and an SSH session opened with either a key file or a password. nextDevice clears
 * everything tied to one device while keeping connection details and preferences, and
 * forgetPassword wipes the password characters.
 */
package org.calnetix.setup.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.calnetix.esp32s3flash.JavaFlasher;
import org.calnetix.setup.device.Arch;
import org.calnetix.setup.device.DeviceReport;
import org.calnetix.setup.device.DeviceSession;
import org.calnetix.setup.device.Platform;
import org.calnetix.setup.install.InstallFlow;
import org.calnetix.setup.release.AppUpdate;
import org.calnetix.setup.release.Release;

/** What the wizard has gathered so far, shared between its screens. */
final class WizardState {

	Platform platform = Platform.LINUX;

	/**
	 * Starts as true, so Next is enabled on the first visit to the welcome screen.
	 */
	boolean acceptedTerms = true;
	/** Asked for on first arrival at the welcome screen, once per wizard run. */
	boolean askedForNewer;
	/** What that check found, kept so going back to the welcome screen offers it again. */
	AppUpdate newerUpdate;
	/**
	 * Volatile, so a change made on the event thread is seen by any other thread that reads it.
	 */
	volatile boolean sendStatistics = true;

	// connect

	String host = "";
	/**
	 * 22 is the standard SSH port.
	 */
	int port = 22;
	String user = "";
	/**
	 * Kept as a char array so forgetPassword can overwrite its contents.
	 */
	char[] password = new char[0];
	String keyPath = "";
	boolean rememberDevice = true;

	// ESP32-S3 target

	String serialPort = "";
	JavaFlasher.Board board;
	boolean cleanInstall = true;
	Duration flashTook;
	/** Hardware facts read off the board. */
	JavaFlasher.Boot boot;

	// after connecting

	DeviceReport report;

	// version

	List<Release> releases = List.of();
	Release chosen;

	// after installing

	InstallFlow.Outcome outcome;
	String installLog = "";

	boolean esp32() {
		return platform == Platform.MCU;
	}

	Arch arch() {
		// The wizard ships one MCU target, so its architecture is fixed; only the Linux
		// device report says which board it found.
		return esp32() ? Arch.ESP32S3 : report == null ? null : report.arch();
	}

	DeviceSession connect() throws IOException {
		// An empty password is passed as null alongside a key file, while plain password login
		// passes it as it is.
		String pw = new String(password);
		// With a key file, the password, if any, goes along with the key.
		if (!keyPath.isBlank())
			return DeviceSession.connectWithKey(host, port, user, Path.of(keyPath),
					pw.isEmpty() ? null : pw);
		return DeviceSession.connect(host, port, user, pw);
	}

	/** Forgets the finished install's state, keeping the connection data, for installing on the next device. */
	void nextDevice() {
		// Host, port, user, password, key path, serial port, platform and preferences stay as they
		// are.
		report = null;
		board = null;
		releases = List.of();
		chosen = null;
		outcome = null;
		flashTook = null;
		boot = null;
		installLog = "";
	}

	void forgetPassword() {
		// The old characters are zeroed before the array is replaced by an empty one.
		Arrays.fill(password, '\0');
		password = new char[0];
	}
}
