/*
 * Runs the firmware library jobs of the update plug-in inside the platform, which is started once
 * for the class. Before each test it does four things. It opens a window shell. It puts new
 * plug-in instances and a cleared configuration-scope preference store into their fields through
 * RunningPlatform.set. It writes one current and one legacy firmware zip under a temporary tree
 * and starts an FTP server on it. It swaps the static FTP port for that server's port, which is
 * restored afterwards. Each test then triggers a handler, task or startup hook, and runJobs pumps
 * the event loop until the firmware job family is empty. The last test instead builds a small p2
 * agent to check Check for Updates.
 */
package com.pelviza.xctung.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.lang.reflect.Proxy;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.ProvisioningEventBus;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.EngineActivator;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.fixtures.FirmwareServer;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FtpConnection;
import com.pelviza.xctung.p2.update.UpdateActivator;
import com.pelviza.xctung.p2.update.UpdateStartup;
import com.pelviza.xctung.p2.update.handlers.FwInstallHandler;
import com.pelviza.xctung.p2.update.handlers.LegacyFwInstallHandler;
import com.pelviza.xctung.p2.update.internal.PreferenceInitializer;
import com.pelviza.xctung.p2.update.internal.XCTUPolicy;
import com.pelviza.xctung.p2.update.internal.core.AbstractFirmwareTask;
import com.pelviza.xctung.p2.update.internal.core.ForceUpdatesTable;
import com.pelviza.xctung.p2.update.internal.core.ForceUpdatesTask;
import com.pelviza.xctung.p2.update.internal.ui.FwInstallLocationDialog;
import com.pelviza.xctung.p2.update.internal.ui.FwSummaryDialog;
import com.pelviza.xctung.p2.update.internal.utils.ForceUpdatesTableUtils;
import com.pelviza.xctung.p2.update.ui.FirmwareDownloadPreferencePage;

/**
 * The radio firmware library jobs of the update plug-in, run as the program runs them: in the
 * platform of {@link RunningPlatform}, against an FTP server (Apache FtpServer) started here on the
 * tree the shipped server settings name, with firmware made from the shipped description.
 */
class UpdateJobsTest {

	// Constants.
	private static final String DESCRIPTION = "006_firmware/src/main/resources/radio_firmwares/XB3-24/XB3-24_2012.xml";

	// Variables.
	private static File library;

	/**
	 * A new folder per test, holding the server tree, the zips made from files, and the p2
	 * profiles.
	 */
	@TempDir
	Path tmp;

	private Display display;
	private Shell window;
	/**
	 * Filled by the closer in runJobs with column 2 of each summary dialog, and emptied by
	 * summary().
	 */
	private final List<String> summaries = new ArrayList<String>();
	private FtpServer server;
	/**
	 * The FTP_PORT value found before the test, put back in stopServer because the field is static
	 * and read by every connection.
	 */
	private String port;
	private ScopedPreferenceStore store;

	@BeforeAll
	static void startPlatform() throws Exception {
		RunningPlatform.start();
		// The library folder is taken once from the plug-in. Each test creates it in startServer
		// and deletes it in stopServer.
		library = new File(XctungPlugin.getFirmwaresDirPath());
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		RunningPlatform.stop();
	}

	@BeforeEach
	void startServer() throws Exception {
		display = Display.getDefault();
		// The program's window, over which the dialogs open (its fonts are the dialogs' fonts).
		window = new Shell(display);
		new Composite(window, SWT.NONE);
		window.open();
		// A new XctungPlugin instance per test, so its firmware manager sees only what this test
		// installs.
		RunningPlatform.set(XctungPlugin.class, null, "instance", new XctungPlugin());
		UpdateActivator activator = new UpdateActivator();
		// The plug-in's store, kept in the configuration scope (see RunningPlatform).
		ConfigurationScope.INSTANCE.getNode(UpdateActivator.PLUGIN_ID).clear();
		store = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, UpdateActivator.PLUGIN_ID);
		// The store is put into the activator's preferenceStore field, so the activator's
		// preference calls read and write this configuration-scope store.
		RunningPlatform.set(AbstractUIPlugin.class, activator, "preferenceStore", store);
		RunningPlatform.set(UpdateActivator.class, null, "plugin", activator);
		// Runs only after the activator and its store are in place.
		new PreferenceInitializer().initializeDefaultPreferences();
		library.mkdirs();

		// The server tree mirrors the download path. The bootloader and release note folders stay
		// empty, the download folder holds XB3-24_2014 and the legacy folder holds XB3-24_2010.
		Path repo = tmp.resolve("server" + DownloadFwMessages.DIR_PATH_TO_DOWNLOAD);
		Files.createDirectories(repo.resolve(DownloadFwMessages.DIR_NAME_BOOTLOADERS));
		Files.createDirectories(repo.resolve(DownloadFwMessages.DIR_NAME_RELEASE_NOTES));
		zip(repo.resolve(DownloadFwMessages.DIR_NAME_TO_DOWNLOAD + "/XB3-24_2014.zip"), "2014");
		zip(repo.resolve(DownloadFwMessages.DIR_NAME_LEGACY_FW + "/XB3-24_2010.zip"), "2010");
		server = FirmwareServer.start(tmp.resolve("server"));
		port = DownloadFwMessages.FTP_PORT;
		// Every FtpConnection the jobs open reads this static port, so they all reach the server
		// started above.
		DownloadFwMessages.FTP_PORT = String.valueOf(FirmwareServer.getPort(server));
	}

	@AfterEach
	void stopServer() {
		// The server is null if startServer failed before starting it.
		if (server != null)
			server.stop();
		DownloadFwMessages.FTP_PORT = port;
		// Disposes every shell on the display, both the window and any dialog a failed test left
		// open.
		for (Shell shell : display.getShells())
			shell.dispose();
		// Empties the library, so each test starts without installed firmware.
		FileUtils.delete(library);
	}

	@Test
	void installsTheLibraryFromTheServer() {
		// With no choice and no path, answer only presses the location dialog's default button,
		// keeping its preselected download from the server.
		answer(null, null);
		new FwInstallHandler().execute();
		runJobs(() -> true);

		assertTrue(new File(library, "XB3-24/XB3-24_2014.xml").isFile());
		assertTrue(XctungPlugin.getDefault().getXBeeFirmwaresManager().isFirmwareInstalled("XB3-24_2014.xml"));
		// Only the zip in the download folder is installed, so the summary lists the single
		// version 2014; the legacy zip is not touched.
		assertEquals("[2014]", summary());
	}

	@Test
	void installsTheLibraryBesideReleaseNotesListedWithAYearAndATime() throws Exception {
		Path folder = tmp.resolve("server" + DownloadFwMessages.DIR_PATH_TO_DOWNLOAD + "/" + DownloadFwMessages.DIR_NAME_TO_DOWNLOAD);
		zip(folder.resolve("93000002.zip"), "2015");
		zip(folder.resolve("93000001.zip"), "2013");
		// Older than six months, so the server lists it with its year instead of its time.
		Files.setLastModifiedTime(folder.resolve("93000001.zip"), FileTime.from(ZonedDateTime.now().minusYears(2).toInstant()));
		answer(null, null);
		new FwInstallHandler().execute();
		runJobs(() -> true);

		// The library must still gain XB3-24_2014 while the listing holds entries dated both with
		// a time and with a year.
		assertTrue(new File(library, "XB3-24/XB3-24_2014.xml").isFile());
	}

	@Test
	void installsTheLibraryFromAFile() throws Exception {
		Path file = tmp.resolve("XB3-24_2016.zip");
		zip(file, "2016");
		// Selects the install-from-file choice and types the zip's path in the location dialog.
		answer("&Install firmware from file", file.toString());
		new FwInstallHandler().execute();
		runJobs(() -> true);

		assertTrue(new File(library, "XB3-24/XB3-24_2016.xml").isFile());
		// The file replaces the server download, so the server's 2014 description is not
		// installed.
		assertFalse(new File(library, "XB3-24/XB3-24_2014.xml").exists());
		assertEquals("[2016]", summary());
	}

	@Test
	void installsTheLegacyFirmware() {
		answer(null, null);
		new LegacyFwInstallHandler().execute();
		// runJobs also waits for the legacyFWInstalled preference. Its final assertion fails if
		// that flag is still false after 30 seconds.
		runJobs(() -> store.getBoolean("legacyFWInstalled"));

		assertTrue(new File(library, "XB3-24/XB3-24_2010.xml").isFile());
		assertTrue(XctungPlugin.getDefault().getXBeeFirmwaresManager().isFirmwareInstalled("XB3-24_2010.xml"));
		assertEquals("[2010]", summary());
	}

	@Test
	void forcesTheUpdatesOfTheTableOnce() throws Exception {
		Files.writeString(tmp.resolve("server" + DownloadFwMessages.DIR_PATH_TO_DOWNLOAD + "/" + DownloadFwMessages.DIR_NAME_TO_DOWNLOAD
				+ "/force_updates_table.txt"), "XB3-24_2014.zip,1.0.0,REINSTALL,\"Re-installed.\"\n");
		// The table tells the job to reinstall XB3-24_2014.zip, and the library already holds that
		// version marked with the trailing comment.
		installed("2014");

		new ForceUpdatesTask().start();
		runJobs(() -> true);
		// The job keeps its table as XML in the library, under the file name the plug-in gives.
		ForceUpdatesTable table = ForceUpdatesTableUtils.readXMLTable(new File(library, XctungPlugin.getLocalTableFileName()));
		assertTrue(table.getForceUpdates().getFirst().isDone());
		// The reinstall overwrote the marked description with the server's copy, which has no
		// marker.
		assertFalse(Files.readString(new File(library, "XB3-24/XB3-24_2014.xml").toPath()).contains("<!-- installed -->"));
		assertEquals("[2014]", summary());

		// A done update is not forced again.
		new ForceUpdatesTask().start();
		runJobs(() -> true);
		// The second run finds the update done, so it opens no summary dialog and nothing is
		// recorded.
		assertEquals("[]", summary());
	}

	@Test
	void aDownloadReplacesALongerLocalCopy() throws Exception {
		// The server copy is 3 bytes and the local file is longer. The result must be exactly the
		// new text, with no leftover tail of the old file.
		Files.writeString(tmp.resolve("server" + DownloadFwMessages.DIR_PATH_TO_DOWNLOAD + "/table.txt"), "new");
		Path local = tmp.resolve("table.txt");
		Files.writeString(local, "an older and longer table");
		FtpConnection ftp = new FtpConnection();
		assertTrue(ftp.connect(DownloadFwMessages.FTP_SERVER, Integer.parseInt(DownloadFwMessages.FTP_PORT), 2000, 2000));
		assertTrue(ftp.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD));
		assertTrue(ftp.downloadFile(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD + "/table.txt", local.toString()));
		ftp.disconnect();
		assertEquals("new", Files.readString(local));
	}

	@Test
	void startupInstallsTheQueuedFiles() throws Exception {
		// A zip placed in the activator's temporary folder is installed by earlyStartup. The
		// folder is removed afterwards and no summary dialog appears.
		zip(new File(UpdateActivator.TEMP_DIR, "XB3-24_2016.zip").toPath(), "2016");
		new UpdateStartup().earlyStartup();
		runJobs(() -> true);

		assertTrue(XctungPlugin.getDefault().getXBeeFirmwaresManager().isFirmwareInstalled("XB3-24_2016.xml"));
		assertFalse(UpdateActivator.TEMP_DIR.exists());
		assertEquals("[]", summary());
	}

	@Test
	void preferencePageStoresTheAutomaticDownload() throws Exception {
		RunningPlatform.setComponentsPlugin();
		Shell shell = new Shell(display);
		FirmwareDownloadPreferencePage page = new FirmwareDownloadPreferencePage();
		page.createControl(shell);
		// The first check box on the page; it must start unchecked, since the store was cleared
		// and reset to defaults.
		Button check = (Button) find(shell, Button.class, SWT.CHECK, null);
		assertFalse(check.getSelection());
		check.setSelection(true);
		page.performOk();
		assertTrue(UpdateActivator.getDefault().getAutoFwDownloadPreference());
		// Restore Defaults unchecks the box, and the performOk after it stores the default false
		// again.
		find(shell, Button.class, SWT.PUSH, "Restore &Defaults").notifyListeners(SWT.Selection, new Event());
		page.performOk();
		assertFalse(check.getSelection());
		assertFalse(UpdateActivator.getDefault().getAutoFwDownloadPreference());
	}

	@Test
	void checkForUpdatesFindsTheNewerVersion() throws Exception {
		// The p2 runtime of the program in this process: profile registry and planner on an agent
		// (the activators of p2's repository and engine bundles hand out the framework's XML parser
		// and locations), the installed product 1.0.0 as the profile's root, and a local repository
		// (the update site) with 1.0.1. The repository manager and the engine need the extension
		// registry of p2's bundles (not installed here): stand-ins hand out the repository and the plan.
		new org.eclipse.equinox.internal.p2.repository.Activator().start(EclipseStarter.getSystemBundleContext());
		new EngineActivator().start(EclipseStarter.getSystemBundleContext());
		ProvisioningAgent agent = new ProvisioningAgent();
		agent.setBundleContext(EclipseStarter.getSystemBundleContext());
		agent.registerService(IProvisioningEventBus.SERVICE_NAME, new ProvisioningEventBus());
		SimpleProfileRegistry profiles = new SimpleProfileRegistry(agent, Files.createDirectories(tmp.resolve("profiles")).toFile());
		agent.registerService(IProfileRegistry.SERVICE_NAME, profiles);
		// Every call of any engine method returns a new plan built from its first two arguments,
		// taken as the profile and the context.
		agent.registerService(IEngine.SERVICE_NAME, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IEngine.class},
				(proxy, method, args) -> new ProvisioningPlan((IProfile) args[0], null, (ProvisioningContext) args[1])));
		agent.registerService(IPlanner.SERVICE_NAME, new SimplePlanner(agent));
		URI site = tmp.resolve("site").toUri();
		LocalMetadataRepository repository = new LocalMetadataRepository(agent, site, "xctung updates", new HashMap<String, String>());
		repository.addInstallableUnits(List.of(product("1.0.1")));
		// loadRepository returns the local repository, the only known repository is the site, and
		// contains and isEnabled answer true. Every other method returns null.
		agent.registerService(IMetadataRepositoryManager.SERVICE_NAME, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IMetadataRepositoryManager.class}, (proxy, method, args) -> switch (method.getName()) {
					case "loadRepository" -> repository;
					case "getKnownRepositories" -> new URI[] {site};
					case "contains", "isEnabled" -> true;
					default -> null;
				}));
		profiles.addProfile("XctungProfile");
		Profile profile = (Profile) profiles.getProfile("XctungProfile");
		IInstallableUnit installed = product("1.0.0");
		// The profile is changed between lockProfile and unlockProfile. Marking 1.0.0 as a profile
		// root makes it the unit the update operation looks at.
		profiles.lockProfile(profile);
		profile.addInstallableUnit(installed);
		profile.setInstallableUnitProperty(installed, IProfile.PROP_PROFILE_ROOT_IU, "true");
		profiles.updateProfile(profile);
		profiles.unlockProfile(profile);
		XCTUPolicy policy = new XCTUPolicy();
		// The policy reads its settings from the preferences before the session uses it.
		policy.updateForPreferences();
		ProvisioningUI ui = new ProvisioningUI(new ProvisioningSession(agent), "XctungProfile", policy);
		// The update operation of Check for Updates (P2UpdateHandler; its wizard needs the
		// platform's bundles started, which only the program has).
		UpdateOperation operation = ui.getUpdateOperation(null, null);
		assertTrue(operation.resolveModal(new NullProgressMonitor()).isOK());
		// Exactly one update is expected: the 1.0.1 unit replacing 1.0.0.
		assertEquals("[com.pelviza.xctung.product 1.0.1]", Arrays.toString(
				Arrays.stream(operation.getSelectedUpdates()).map(update -> update.replacement).toArray()));
	}

	/**
	 * Returns the program's product unit (a group with the update descriptor the publisher gives
	 * it) at the given version.
	 */
	private static IInstallableUnit product(String version) {
		InstallableUnitDescription unit = new InstallableUnitDescription();
		unit.setId("com.pelviza.xctung.product");
		unit.setVersion(Version.create(version));
		unit.setProperty(IInstallableUnit.PROP_NAME, "xctung");
		unit.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, "true");
		unit.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, unit.getId(), unit.getVersion())});
		// The range from the empty version up to, but not including, this version lets a unit
		// replace any older one; for example 1.0.1 replaces 1.0.0, while 1.0.0 does not replace
		// itself.
		unit.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(unit.getId(),
				new VersionRange(Version.emptyVersion, true, unit.getVersion(), false), 0, null));
		return MetadataFactory.createInstallableUnit(unit);
	}

	/**
	 * Answers the firmware location dialog the next job opens on this thread.
	 */
	private void answer(String choice, String path) {
		// Runs once, on the next pass of an event loop on this thread. The location dialog must be
		// open at that moment, because the runnable is not scheduled again.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (!(shell.getData() instanceof FwInstallLocationDialog))
					continue;
				if (choice != null) {
					Button chosen = (Button) find(shell, Button.class, SWT.RADIO, choice);
					Button remote = (Button) find(shell, Button.class, SWT.RADIO, "&Look for and install new firmware");
					remote.setSelection(false);
					chosen.setSelection(true);
					// The remote radio is cleared and the chosen one set before a Selection event
					// is sent to the remote button, so the dialog's listener sees the new choice.
					remote.notifyListeners(SWT.Selection, new Event());
				}
				if (path != null)
					((Text) find(shell, Text.class, SWT.BORDER, null)).setText(path);
				shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/**
	 * Runs the event loop until the condition holds and the update jobs have ended, closing the
	 * summary dialogs they open (they block their job until closed).
	 */
	private void runJobs(BooleanSupplier condition) {
		// Scans the open shells and reschedules itself every 50 ms until runJobs cancels it.
		// Closing a summary dialog lets the job waiting on it go on.
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!(shell.getData() instanceof FwSummaryDialog))
						continue;
					for (TableItem item : ((Table) find(shell, Table.class, SWT.NONE, null)).getItems())
						summaries.add(item.getText(2));
					shell.close();
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		// The loop ends once the condition holds and no job of the firmware family is found, or
		// after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while ((!condition.getAsBoolean() || Job.getJobManager().find(AbstractFirmwareTask.FAMILY).length > 0)
				&& System.currentTimeMillis() < end) {
			// When no event is waiting, a 10 ms sleep lets the loop recheck the condition and the
			// job manager without waiting for a display event.
			if (!display.readAndDispatch())
				sleep();
		}
		// A negative delay cancels the closer's pending timer.
		display.timerExec(-1, closer);
		// Fails only when the condition is still false; jobs still running when the 30 seconds end
		// are not asserted.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the versions the closed summary dialogs listed.
	 */
	private String summary() {
		// Returns and then clears the list, so each call shows only the versions closed since the
		// previous call.
		String versions = summaries.toString();
		summaries.clear();
		return versions;
	}

	/**
	 * Installs the description of the given version in the library, marked as the installed one.
	 */
	private void installed(String version) throws IOException {
		new File(library, "XB3-24").mkdirs();
		// The shipped description gets the version in place of 2012 and the marker comment at the
		// end. The firmware is then reloaded so the plug-in knows it.
		Files.writeString(new File(library, "XB3-24/XB3-24_" + version + ".xml").toPath(),
				Files.readString(Path.of(DESCRIPTION)).replace("2012", version) + "<!-- installed -->");
		XctungPlugin.getDefault().loadXBeeFirmwares(library.getPath(), false);
	}

	/**
	 * Searches depth first and returns the first match or null. A control matches when it has all
	 * the given style bits. The text is compared through a Button cast, so a non-null text is
	 * passed only with Button as the type.
	 */
	private static Control find(Composite parent, Class<?> type, int style, String text) {
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control) && (control.getStyle() & style) == style
					&& (text == null || text.equals(((Button) control).getText())))
				return control;
			if (control instanceof Composite) {
				Control found = find((Composite) control, type, style, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Writes a firmware zip the way the server holds them: the description of the given version
	 * in a folder of the module.
	 */
	private static void zip(Path zip, String version) throws IOException {
		Files.createDirectories(zip.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Each zip holds one entry, the module folder and the versioned description inside it.
			out.putNextEntry(new ZipEntry("XB3-24/XB3-24_" + version + ".xml"));
			out.write(Files.readString(Path.of(DESCRIPTION)).replace("2012", version).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared when it threw.
			Thread.currentThread().interrupt();
		}
	}
}
