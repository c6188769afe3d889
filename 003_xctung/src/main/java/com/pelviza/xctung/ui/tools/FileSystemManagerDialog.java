package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.dialogs.PortConfigurationDialog;
import com.pelviza.xctung.ui.filesystem.FileSystemTransferListener;
import com.pelviza.xctung.ui.preferences.GeneralPreferencesManager;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.AnimatedImage;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;
import com.pelviza.xctung.xbee.operations.FileSystemManager;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FileSystemManagerDialog extends AbstractToolDialog {

	/* Constants */
	static final RGB grayColor = new RGB(100, 100, 100);
	public static final String DATE_FORMAT_FILE = "MMddyy_HHmmss"; //$NON-NLS-1$
	/**
	 * Computed once when the class loads. It uses two digits each for month, day and year, then
	 * hour, minute and second, with an underscore between the date and time parts. Every dialog
	 * opened in the same JVM therefore shares this suffix.
	 */
	public static final String DATE_SUFFIX = new SimpleDateFormat(
			DATE_FORMAT_FILE).format(new Date()).toString();
	/**
	 * The temporary directory is fixed at class load through DATE_SUFFIX. All dialog instances in
	 * one JVM share it.
	 */
	static final File tempDirectory = new File(System.getProperty("java.io.tmpdir"), "xctung/file_system_ota_" + DATE_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
	
	/* Variables */
	private Composite contentComposite;
	private Composite toolbarComposite;
	Composite busyComposite;
	ToolItem connectItem;
	private ToolItem configureItem;
	ToolItem formatItem;
	private ToolItem keysItem;
	ToolItem fsImageItem;
	Table localTable;
	Table remoteTable;
	Table auxTable;
	TableItem auxTableItem;
	TableEditor cellEditor;
	private Menu contextMenu;
	private Color secureForeground;
	Text localPathText;
	Text remotePathText;
	private Label portLabel;
	private Label statusLabel;
	Label messageLabel;
	
	private PortConfigurationDialog portDialog;
	
	AbstractXBeeSerialPort serialPort;
	FileSystemManager fileSystemManager;

	/**
	 * Replaced during createDialogArea by refreshListing. After that, null means the table shows
	 * the file system roots instead of a directory.
	 */
	File localDirectory = new File(""); //$NON-NLS-1$
	String remotePath = null;
	String pendingPath = null;
	
	boolean ignoredFlag = false;
	boolean placeFlag = false;
	boolean busy = false;
	boolean success = false;
	private boolean rememberConflictChoice = false;
	private boolean overwriteOnConflict = true;
	
	private AnimatedImage busyAnimation;
	
	private GeneralPreferencesManager preferencesManager;
	
	/**
	 * Keys "free", "total", "bad" and "used" map to Long values parsed from the device info text.
	 */
	HashMap fileSystemInfo = new HashMap();
	String firmwareVersion;
	String hardwareVersion;
	/**
	 * Both version numbers stay 0 when a version is missing or unparsable. That value is read as
	 * unknown.
	 */
	int firmwareVersionNumber;
	int hardwareVersionNumber;
	String auxString;
	
	private MouseAdapter tableMouseListener = new TableMouseListener(this);
	private KeyAdapter tableKeyListener = new TableKeyListener(this);
	private SelectionAdapter columnSortListener = new ColumnSortListener(this);
	private ModifyListener pathModifyListener = new PathModifyListener(this);
	private KeyAdapter pathKeyListener = new PathKeyListener(this);
	
	/**
	 * Constructor.
	 * 
	 * @param parentShell The parent shell.
	 */
	public FileSystemManagerDialog(Shell parentShell) {
		super(parentShell, "File System Manager", 
				"This tool allows you to interact with the file system of your XBee module.");
		preferencesManager = XctungPlugin.getDefault().getGeneralPreferencesManager();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Children inherit the white background unless they set their own.
		container.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout gl_container = (GridLayout)container.getLayout();
		gl_container.marginBottom = 0;
		gl_container.marginHeight = 0;
		container.setLayout(gl_container);
		container.layout();
		
		setHeaderImage(ImagesPalette.HEADER_TOOLS_FILESYSTEM.getImage());

		// Main composite
		contentComposite = new Composite(container, SWT.NONE);
		GridLayout gl_mainComposite = new GridLayout(1, false);
		gl_mainComposite.marginTop = 0;
		contentComposite.setLayout(gl_mainComposite);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		contentComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		contentComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Toolbar
		{
			toolbarComposite = new Composite(contentComposite, SWT.NONE);
			GridLayout gl_toolbarComposite = new GridLayout(1, false);
			gl_toolbarComposite.marginHeight = 0;
			toolbarComposite.setLayout(gl_toolbarComposite);
			GridData gd_toolbarComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			toolbarComposite.setLayoutData(gd_toolbarComposite);
			toolbarComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

			ToolBar toolBar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.WRAP);
			toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			toolBar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			toolBar.setFont(FontsPalette.FONT_STANDARD.getFont());
			
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) 
				toolBar.setFont(FontsPalette.FONT_7.getFont());

			// Connect item
			connectItem = new ToolItem(toolBar, SWT.PUSH | SWT.CENTER | SWT.DOWN);
			connectItem.setToolTipText("Open the serial connection with the radio module");
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				connectItem.setText("Open");
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
				connectItem.setImage(ImagesPalette.TOOL_32_CONNECT.getImage());
				connectItem.setDisabledImage(ImagesPalette.TOOL_32_CONNECT_DISABLED.getImage());
			} else {
				connectItem.setImage(ImagesPalette.TOOL_48_CONNECT.getImage());
				connectItem.setDisabledImage(ImagesPalette.TOOL_48_CONNECT_DISABLED.getImage());
			}
			connectItem.addSelectionListener(new ConnectSelectionListener(this));
			
			// Configure item
			configureItem = new ToolItem(toolBar, SWT.PUSH | SWT.CENTER | SWT.DOWN);
			configureItem.setToolTipText("Configure the serial connection");
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				configureItem.setText("Configure");
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
				configureItem.setImage(ImagesPalette.TOOL_32_TOOLS_CONSOLE.getImage());
				configureItem.setDisabledImage(ImagesPalette.TOOL_32_TOOLS_CONSOLE_DISABLED.getImage());
			} else {
				configureItem.setImage(ImagesPalette.TOOL_48_TOOLS.getImage());
				configureItem.setDisabledImage(ImagesPalette.TOOL_48_TOOLS_DISABLED.getImage());
			}
			configureItem.addSelectionListener(new ConfigureSelectionListener(this));
			
			new ToolItem(toolBar, SWT.SEPARATOR);
			
			// Format item
			formatItem = new ToolItem(toolBar, SWT.PUSH | SWT.CENTER | SWT.DOWN);
			formatItem.setToolTipText("Format the XBee file system");
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				formatItem.setText("Format");
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
				formatItem.setImage(ImagesPalette.TOOL_32_FORMAT.getImage());
				formatItem.setDisabledImage(ImagesPalette.TOOL_32_FORMAT_DISABLED.getImage());
			} else {
				formatItem.setImage(ImagesPalette.TOOL_48_FORMAT.getImage());
				formatItem.setDisabledImage(ImagesPalette.TOOL_48_FORMAT_DISABLED.getImage());
			}
			// Format stays disabled at start, and disconnect disables it again.
			formatItem.setEnabled(false);
			formatItem.addSelectionListener(new FormatSelectionListener(this));
			
			new ToolItem(toolBar, SWT.SEPARATOR);
			
			// Keys item
			keysItem = new ToolItem(toolBar, SWT.PUSH | SWT.CENTER | SWT.DOWN);
			keysItem.setToolTipText("Configure file system keys");
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				keysItem.setText("Keys");
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
				keysItem.setImage(ImagesPalette.TOOL_32_SECURITY.getImage());
				keysItem.setDisabledImage(ImagesPalette.TOOL_32_SECURITY_DISABLED.getImage());
			} else {
				keysItem.setImage(ImagesPalette.TOOL_48_SECURITY.getImage());
				keysItem.setDisabledImage(ImagesPalette.TOOL_48_SECURITY_DISABLED.getImage());
			}
			keysItem.setEnabled(true);
			keysItem.addSelectionListener(new KeysSelectionListener(this));
			
			// Signed file system image item
			fsImageItem = new ToolItem(toolBar, SWT.PUSH | SWT.CENTER | SWT.DOWN);
			fsImageItem.setToolTipText("Download file system signed image for OTA transmissions");
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				fsImageItem.setText("FS Image");
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
				fsImageItem.setImage(ImagesPalette.TOOL_32_FS_IMAGE.getImage());
				fsImageItem.setDisabledImage(ImagesPalette.TOOL_32_FS_IMAGE_DISABLED.getImage());
			} else {
				fsImageItem.setImage(ImagesPalette.TOOL_48_FS_IMAGE.getImage());
				fsImageItem.setDisabledImage(ImagesPalette.TOOL_48_FS_IMAGE_DISABLED.getImage());
			}
			// The image download follows the same rule as Format. Keys is always enabled.
			fsImageItem.setEnabled(false);
			fsImageItem.addSelectionListener(new FsImageSelectionListener(this));

			toolbarComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		}

		// Port label
		{
			Composite composite = new Composite(contentComposite, SWT.NONE);
			GridLayout gl_composite = new GridLayout(2, false);
			gl_composite.marginHeight = 0;
			gl_composite.marginTop = 5;
			composite.setLayout(gl_composite);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			composite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			composite.setBackgroundMode(SWT.INHERIT_DEFAULT);

			Label image = new Label(composite, SWT.NONE);
			image.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
			image.setImage(ImagesPalette.OBJ_16_PORT_SERIAL.getImage());

			portLabel = new Label(composite, SWT.NONE);
			portLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
			portLabel.setText("Configure the port before working with the file system.");
			portLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		}

		// Local and remote paths
		{
			Composite compositePaths = new Composite(contentComposite, SWT.NONE);
			GridLayout gl_compositePaths = new GridLayout(2, true);
			gl_compositePaths.marginWidth = 0;
			gl_compositePaths.marginHeight = 0;
			compositePaths.setLayout(gl_compositePaths);
			compositePaths.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

			// Layout data of the local table
			GridData localTableData;

			// Local path
			{
				Composite localPathComposite = new Composite(compositePaths, SWT.NONE);
				localPathComposite.setLayout(new GridLayout (2, false));			
				localPathComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				Label localPathLabel = new Label(localPathComposite, SWT.NONE);
				localPathLabel.setText("Local path: ");
				localPathText = new Text(localPathComposite, SWT.BORDER);
				localPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				localPathText.addModifyListener(pathModifyListener);
				localPathText.addKeyListener(pathKeyListener);
				localTable = new Table(localPathComposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
				localTable.setLayout(new GridLayout());
				localTableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
				localTableData.horizontalSpan = 2;
				localTable.setLayoutData(localTableData);
				localTable.setHeaderVisible(true);
				localTable.addMouseListener(tableMouseListener);
				localTable.addKeyListener(tableKeyListener);	

				// Local columns
				{
					TableColumn column = new TableColumn(localTable, SWT.NONE);
					column.setText("Name");
					column.setWidth(240);
					column.setMoveable(true);
					column.addSelectionListener(columnSortListener);		

					column = new TableColumn(localTable, SWT.NONE);
					column.setText("Size");
					column.setWidth(70);
					column.setMoveable(true);
					column.addSelectionListener(columnSortListener);

					// Listings start sorted by name, ascending. The populate methods read this
					// column and direction.
					localTable.setSortColumn(localTable.getColumn(0));
					localTable.setSortDirection(SWT.UP);
				}	

				enableDragSource(localTable);
				enableDropTarget(localTable);
			}

			// Remote path
			{
				Composite remotePathComposite = new Composite(compositePaths, SWT.NONE);
				remotePathComposite.setLayout(new GridLayout (2, false));			
				remotePathComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

				Label remotePathLabel = new Label(remotePathComposite, SWT.NONE);
				remotePathLabel.setText("Remote path: ");
				remotePathText = new Text(remotePathComposite, SWT.BORDER);
				remotePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				// The remote path field stays disabled without a connection, and disconnect clears
				// it.
				remotePathText.setEnabled(false);
				remotePathText.addModifyListener(pathModifyListener);
				remotePathText.addKeyListener(pathKeyListener);
				remoteTable = new Table(remotePathComposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
				remoteTable.setLayout(new GridLayout());
				// Both tables use the same layout settings, so they fill and span alike.
				GridData remoteTableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
				remoteTableData.horizontalSpan = 2;
				remoteTable.setLayoutData(remoteTableData);
				remoteTable.setHeaderVisible(true);
				remoteTable.addMouseListener(tableMouseListener);
				remoteTable.addKeyListener(tableKeyListener);

				// Remote columns
				{
					TableColumn column = new TableColumn(remoteTable, SWT.NONE);
					column.setText("Name");
					column.setWidth(240);
					column.setMoveable(true);
					column.addSelectionListener(columnSortListener);		

					column = new TableColumn(remoteTable, SWT.NONE);
					column.setText("Size");
					column.setWidth(70);
					column.setMoveable(true);
					column.addSelectionListener(columnSortListener);

					remoteTable.setSortColumn(remoteTable.getColumn(0));
					remoteTable.setSortDirection(SWT.UP);
				}

				enableDragSource(remoteTable);
				enableDropTarget(remoteTable);
			}
		}

		// Status label
		{
			Composite statusComposite = new Composite(contentComposite, SWT.NONE);
			GridLayout gl_statusComposite = new GridLayout(2, true);
			gl_statusComposite.marginWidth = 0;
			gl_statusComposite.marginHeight = 0;
			gl_statusComposite.marginRight = 6;
			statusComposite.setLayout(gl_statusComposite);
			GridData gd_statusComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			statusComposite.setLayoutData(gd_statusComposite);

			busyComposite = new Composite(statusComposite, SWT.NONE);
			busyComposite.setLayout(new GridLayout(2, false));
			busyComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			busyComposite.setVisible(false);

			Label throbberLabel = new Label(busyComposite, SWT.NONE);
			busyAnimation = new AnimatedImage(throbberLabel, 7);

			statusLabel = new Label(busyComposite, SWT.NONE);
			statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			messageLabel = new Label(statusComposite, SWT.NONE);
			messageLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
			messageLabel.setText("");
		}

		// Matches getDialogWidth and getDialogHeight.
		getShell().setMinimumSize(760, 750);

		// Populate the local table
		String generalFilesystemPathPreference = preferencesManager.getGeneralFilesystemPathPreference();
		// A stored path is used only if it still exists. Otherwise null opens the roots view.
		// close() stores "" for the roots view, and new File("") does not exist, so "" also comes
		// back as the roots view.
		refreshListing(generalFilesystemPathPreference != null && new File(generalFilesystemPathPreference).exists() ? generalFilesystemPathPreference : null, true);

		return parent;
	}

	/**
	 * Shows the file system manager as busy.
	 * 
	 * @param text Text to display.
	 */
	private void showBusy(String text) {
		busyAnimation.startAnimation();
		statusLabel.setText(text);
		// showBusy lays out the status area before showing it. hideBusy hides it before laying it
		// out again.
		busyComposite.getParent().layout();
		busyComposite.setVisible(true);
	}

	/**
	 * Hides the busy animation from the file system manager.
	 */
	final void hideBusy() {
		busyComposite.setVisible(false);
		busyAnimation.stopAnimation();
		busyComposite.getParent().layout();
	}

	/**
	 * Enables the given table as a drag source.
	 * 
	 * @param table Table to enable as drag source.
	 */
	private void enableDragSource(Table table) {
		// Allow data to be copied or moved from the drag source
		int operations = DND.DROP_COPY|DND.DROP_MOVE;
		
		final DragSource source = new DragSource(table, operations);
		// Provide data in Text format
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };  
		// Both tables are drag sources and drop targets, and items travel as text.
		source.setTransfer(types);
		source.addDragListener(new TableDragListener(this, table));
	}

	/**
	 * Enables the given table as a drop target.
	 * 
	 * @param table Table to enable as drop target.
	 */
	private void enableDropTarget(Table table) {
		int operations = DND.DROP_COPY|DND.DROP_MOVE;
		final DropTarget target = new DropTarget(table, operations);
		// Receive data in Text format
		final TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[] types = new Transfer[]{textTransfer};
		target.setTransfer(types);
		target.addDropListener(new TableDropListener(this, table));
	}

	/**
	 * Indicates whether the selection of the given table contains the ".." entry.
	 * 
	 * @param table Table to check.
	 * @return {@code true} if the selection contains the ".." entry, {@code false} if not.
	 */
	static boolean containsParentEntry(Table table) {
		TableItem[] items = table.getSelection();
		for (TableItem item : items) {
			// The ".." row is recognised by its text alone.
			if (item.getText().equals("..")) //$NON-NLS-1$
				return true;
		}
		return false;
	}

	/**
	 * Indicates whether all the given items are regular files.
	 * 
	 * @param files List of files to check.
	 * @return {@code true} if all the given items are regular files, {@code false} otherwise.
	 */
	private static boolean areAllFiles(ArrayList<TableItem> files) {
		File file;
		for (TableItem item : files) {
			// Items without a "file" entry, such as remote rows, make this false.
			file = (File)item.getData("file");
			if (file == null || !file.isFile())
				return false;
		}
		return true;
	}

	/**
	 * Indicates whether none of the given items is secure.
	 * 
	 * @param files List of files to check.
	 * @return {@code true} if no item is secure, {@code false} otherwise.
	 */
	private static boolean areNoneSecure(ArrayList<TableItem> files) {
		for (TableItem tableItem : files) {
			// Only remote rows ever carry the "secure" mark.
			if (tableItem.getData("secure") != null)
				return false;
		}
		return true;
	}

	/**
	 * Refreshes the given table using the given path.
	 * 
	 * @param path The path used to list the files.
	 * @param isLocal {@code true} for local table, {@code false} for remote.
	 * @return {@code true} if the operation was executed successfully, {@code false} otherwise.
	 */
	final boolean refreshListing(final String path, final boolean isLocal) {
		showBusy("Listing directory...");
		busy = true;
		if (isLocal) {
			File localDirectory2 = null;
			if (path != null && !path.isEmpty())
				localDirectory2 = new File(path);
			// An invalid path leaves localDirectory and the table unchanged and returns false. A
			// null or empty path is valid and selects the roots view.
			if (localDirectory2 != null && !localDirectory2.isDirectory()) {
				hideBusy();
				busy = false;
				XctungPlugin.openError("Invalid path", String.format("The path '%s' does not exist or cannot be accessed.", path));
				return false;
			}
			localDirectory = localDirectory2;
			localPathText.setText(localDirectory == null ? "" : localDirectory.getAbsolutePath());
			// listFiles returns null when the directory cannot be read. populateLocalTable then
			// shows only the ".." entry.
			populateLocalTable(localDirectory == null ? File.listRoots() : localDirectory.listFiles());
			hideBusy();
			busy = false;
			return true;
		} else {
			try {
				ListDirectoryTask listFileSystem = new ListDirectoryTask(this, path);
				XctungPlugin.getStandardDisplay().syncExec(new ListDirectoryRunnable(this, listFileSystem));
			} finally {
				hideBusy();
				busy = false;				
			}
			// The result comes from the shared success flag, not from a return value. busy has
			// already been cleared in the finally block above. Without that, format(true) would
			// return at once.
			if (!success) {
				String errorMessage = fileSystemManager.getErrorMessage();
				if (errorMessage.contains("format required") && XctungPlugin.openQuestion("Format required", "You need to format the XBee file system before using it. Do you want to continue?"))
					format(true);
				else
					XctungPlugin.openError("Error accessing the file system", errorMessage);
			}
		}
		return success;
	}

	/**
	 * Returns the parent path of the given path.
	 * 
	 * @param path Path to get its parent.
	 * @return Parent path of the given path.
	 */
	private static String parentPath(String path) {
		// "/a/b" gives "/a", "/a" gives "/", and "/" stays "/". The path must contain a slash, or
		// substring gets an end index of -1.
		if (path.equals("/")) //$NON-NLS-1$
			return path;
		if (path.lastIndexOf("/") == 0) //$NON-NLS-1$
			return "/"; //$NON-NLS-1$
		return path.substring(0, path.lastIndexOf("/")); //$NON-NLS-1$
	}

	/**
	 * Refreshes the listing of the given table.
	 * 
	 * @param isLocal {@code true} for the local table, {@code false} for the remote.
	 */
	private void refresh(boolean isLocal) {
		// In the roots view, null is passed so the roots are listed again.
		refreshListing(isLocal ? localDirectory == null ? null : localDirectory.getAbsolutePath() : remotePath, isLocal);
	}

	/**
	 * Uploads the given local file into the specified remote path.
	 * 
	 * @param localFile The local file or directory to upload.
	 * @param remotePath The path where to upload the given file.
	 * @param secure Whether to transfer the file as secure or not.
	 * @param monitor The progress monitor that allows to cancel the transfer.
	 * 
	 * @return {@code true} if the file was uploaded successfully, {@code false} otherwise.
	 */
	final boolean upload(File localFile, String remotePath, boolean secure, IProgressMonitor monitor) {
		String remoteFilePath = localFile.getName();
		if (remotePath != null)
			remoteFilePath = remotePath + "/" + remoteFilePath; //$NON-NLS-1$

		if (localFile.isDirectory()) {
			String rPath = remotePath == null ? localFile.getName() : remotePath + "/" + localFile.getName(); //$NON-NLS-1$
			fileSystemManager.makeDirectory(rPath);
			for (File file : localFile.listFiles()) {
				// Files inside a directory are always sent with secure set to false. A cancel or a
				// failed child stops the whole directory at once.
				if (monitor.isCanceled() || !upload(file, rPath, false, monitor))
					return false;
			}
			return true;
		} else {
			monitor.subTask(String.format("Uploading file '%s'", localFile.getAbsolutePath()));
			FileSystemElement remoteFile = null;
			List<FileSystemElement> childs = fileSystemManager.listDirectory(remotePath);
			if (childs != null) {
				for (FileSystemElement file : childs) {
					// Only a file with the same name counts as a conflict. A directory with that
					// name does not.
					if (!file.isDirectory() && file.getName().equals(localFile.getName())) {
						remoteFile = file;
						break;
					}
				}
			}
			// Once the user ticks the checkbox, the answer is reused for every later conflict,
			// both upload and download. Nothing in this class resets it.
			if (remoteFile != null && !rememberConflictChoice) {
				boolean[] response = XctungPlugin.openDontShowAgainQuestion("File already exists", 
						String.format("The file you are %s already exists. Do you want to overwrite it?\n\nSource file: %s (%s)\nTarget file: %s (%s)", 
								"uploading", localFile.getAbsolutePath(), formatSize(localFile.length()), remoteFile.getPath(), formatSize(remoteFile.getSize())), 
						"Apply to next conflicts in current session");
				overwriteOnConflict = response[0];
				rememberConflictChoice = response[1];
			}

			// Skipping a file returns true, so the rest of a batch keeps going.
			if (remoteFile != null && !overwriteOnConflict)
				return true;

			boolean ret = fileSystemManager.putFile(localFile.getAbsolutePath(), remoteFilePath, secure, new FileSystemTransferListener(monitor, localFile.length()));
			// A cancelled transfer returns without an error dialog.
			if (ret || monitor.isCanceled())
				return ret;
			XctungPlugin.openError("Error uploading file", fileSystemManager.getErrorMessage());
			return ret;
		}
	}

	/**
	 * Downloads the given remote file to the specified local path.
	 * 
	 * @param remoteFile The remote file to download.
	 * @param localPath The local path where to download the file.
	 * @param monitor The progress monitor that allows to cancel the transfer.
	 * 
	 * @return {@code true} if the file was downloaded successfully, {@code false} otherwise.
	 */
	final boolean download(FileSystemElement remoteFile, File localPath, IProgressMonitor monitor) {
		if (remoteFile.isDirectory()) {
			File lPath = new File(localPath, remoteFile.getName());
			lPath.mkdir();
			// getFile, listDirectory and the recursion below all work on the device's current
			// directory. So the walk enters each subdirectory by name and leaves with "..". Each
			// subdirectory level needs one matching change back up.
			fileSystemManager.changeDirectory(remoteFile.getName());
			List<FileSystemElement> files = fileSystemManager.listDirectory();
			if (files != null) {
				for (FileSystemElement file : files) {
					if (file.getName().equals(".") || file.getName().equals("..")) //$NON-NLS-1$ //$NON-NLS-2$
						continue;
					boolean ret = monitor.isCanceled() ? false : download(file, lPath, monitor);
					if (!ret) {
						fileSystemManager.changeDirectory(".."); //$NON-NLS-1$
						return false;
					}
				}
				fileSystemManager.changeDirectory(".."); //$NON-NLS-1$
				return true;
			} else {
				fileSystemManager.changeDirectory(".."); //$NON-NLS-1$
				return true;
			}
		} else {
			File localFile = null;
			File[] files = localPath.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && file.getName().equals(remoteFile.getName())) {
						localFile = file;
						break;
					}
				}
			}
			if (localFile != null && !rememberConflictChoice) {
				boolean[] response = XctungPlugin.openDontShowAgainQuestion("File already exists", 
						String.format("The file you are %s already exists. Do you want to overwrite it?\n\nSource file: %s (%s)\nTarget file: %s (%s)", 
								"downloading", remoteFile.getPath(), formatSize(remoteFile.getSize()), localFile.getAbsolutePath(), formatSize(localFile.length())), 
						"Apply to next conflicts in current session");
				overwriteOnConflict = response[0];
				rememberConflictChoice = response[1];
			}

			if (localFile != null && !overwriteOnConflict)
				return true;

			// Empty remote files are recreated locally without a transfer. Any existing file is
			// replaced.
			if (remoteFile.getSize() == 0) {
				try {
					localFile = new File(localPath, remoteFile.getName());
					if (localFile.exists())
						localFile.delete();
					localFile.createNewFile();
				} catch (IOException e) {
					XctungPlugin.openError("Error downloading file", String.format("Could not create the file '%s'.", localFile.getAbsolutePath()));
					return false;
				}
				return true;
			} else {
				monitor.subTask(String.format("Downloading file '%s'", remoteFile.getPath()));
				boolean ret = fileSystemManager.getFile(remoteFile.getName(), localPath.getAbsolutePath(), new FileSystemTransferListener(monitor, remoteFile.getSize()));
				if (ret || monitor.isCanceled())
					return ret;
				XctungPlugin.openError("Error downloading file", fileSystemManager.getErrorMessage());
				return ret;
			}
		}
	}

	/**
	 * Deletes the given local file or directory.
	 * 
	 * @param file File or directory to delete.
	 */
	private void deleteLocal(File file) {
		// File.delete fails on a non-empty directory, so children are deleted first.
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				deleteLocal(f);
		}
		if (!file.delete())
			XctungPlugin.openError("Error deleting item", String.format("Could not delete '%s'.", file.getAbsolutePath()));
	}

	/**
	 * Deletes the given remote file or directory.
	 * 
	 * @param file File or directory to delete.
	 */
	private void deleteRemote(FileSystemElement file) {
		if (file.isDirectory()) {
			// Children are removed before the directory itself. Removal is by name relative to the
			// device's current directory, so the walk steps in and comes back out with "..".
			fileSystemManager.changeDirectory(file.getName());
			List<FileSystemElement> childs = fileSystemManager.listDirectory();
			if (childs != null) {
				for (FileSystemElement child : childs) {
					if (!child.getName().equals(".") && !child.getName().equals(".."))
						deleteRemote(child);
				}
			}
			fileSystemManager.changeDirectory(".."); //$NON-NLS-1$
		}
		if (!fileSystemManager.removeElement(file.getName()))
			XctungPlugin.openError("Error deleting item", fileSystemManager.getErrorMessage());
	}

	/**
	 * Computes the size of the given item(s) depending on its type.
	 * 
	 * <p>It can be a local item if it is an instance of {@code String} 
	 * or a remote one if it is instance of {@code FileSystemElement}.</p>
	 * 
	 * <p>In case of directories the size will be the sum of inner files and folders.</p>
	 * 
	 * @param object Object to compute size.
	 * 
	 * @return Computed size.
	 */
	private long computeSize(Object object) {
		long size = 0;
		// A String is a local path and a FileSystemElement is a remote element. Any other type
		// adds 0. Directory sizes are summed recursively, and remote ones also walk the device's
		// current directory.
		if (object instanceof String) {
			// Local path
			File localFile = new File((String)object);
			if (localFile.isDirectory()) {
				for (File file : localFile.listFiles())
					size += computeSize(file.getAbsolutePath());
			} else
				size += localFile.length();
		} else if (object instanceof FileSystemElement) {
			// Remote path
			FileSystemElement remoteFile = (FileSystemElement)object;
			if (remoteFile.isDirectory()) {
				fileSystemManager.changeDirectory(remoteFile.getName());
				List<FileSystemElement> childs = fileSystemManager.listDirectory();
				if (childs != null) {
					for (FileSystemElement child : childs) {
						if (!child.getName().equals(".") && !child.getName().equals("..")) //$NON-NLS-1$ //$NON-NLS-2$
							size += computeSize(child);
					}
				}
				fileSystemManager.changeDirectory(".."); //$NON-NLS-1$
			} else
				size += remoteFile.getSize();
		}
		return size;
	}

	/**
	 * Populates the local table using the given files.
	 * 
	 * @param files Array of files to put in the local table.
	 */
	private void populateLocalTable(File[] files) {
		localTable.removeAll();
		localTable.setData(files);

		int sortDirection = localTable.getSortDirection();
		// The sort column is found by its header text. Renaming the "Name" header would switch
		// every listing to size order.
		boolean sortByName = localTable.getSortColumn().getText().equals("Name"); //$NON-NLS-1$

		// Entry to go up to the parent directory
		if (localDirectory != null) {
			TableItem parentDirItem = new TableItem (localTable, SWT.NONE);
			parentDirItem.setText("..");
			// The parent is null when the current directory is a drive root.
			parentDirItem.setData("file", localDirectory.getParentFile());
			parentDirItem.setImage(ImagesPalette.OBJ_16_FOLDER.getImage());
		}

		if (files == null)
			return;
		ArrayList<File> list = new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list, new LocalFileComparator(this, sortDirection, sortByName));

		for (File file : list) {
			TableItem item = new TableItem (localTable, SWT.NONE);
			// Roots have an empty name, so their full path is shown instead, for example "C:\".
			item.setText(file.getName().isEmpty() ? file.toString() : file.getName());
			if (file.isFile()) {
				item.setImage(ImagesPalette.OBJ_16_FILE_PLAIN.getImage());
				item.setText(1, formatSize(file.length()));
			} else
				item.setImage(ImagesPalette.OBJ_16_FOLDER.getImage());
			item.setData("file", file);
		}
	}

	/**
	 * Indicates whether the XBee device is open or not.
	 *
	 * @return {@code true} if the XBee device is open, {@code false} otherwise.
	 */
	public boolean isOpen() {
		if (fileSystemManager == null || !fileSystemManager.isPortOpen())
			return false;
		return true;
	}

	/**
	 * Establishes a connection with the XBee device.
	 */
	public void connect() {
		// A failed open leaves fileSystemManager set but closed, so isOpen stays false and a later
		// call retries.
		if (isOpen())
			return;
		fileSystemManager = new FileSystemManager(serialPort.getPort(), serialPort.getPortParameters());
		
		if (!fileSystemManager.open()) {
			XctungPlugin.openError("Error connecting device", "Error connecting with the device > " + fileSystemManager.getErrorMessage());
			
			return;
		}
        
		// Both items stay disabled while the opened runnable runs. Afterwards Connect works again
		// as the toggle, and Configure is enabled only if the port ended up closed.
		connectItem.setEnabled(false);
		configureItem.setEnabled(false);
		XctungPlugin.getStandardDisplay().syncExec(new ConnectionOpenedRunnable(this));
		
		connectItem.setEnabled(true);
		configureItem.setEnabled(!fileSystemManager.isPortOpen());
		
		GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(getShell(), "Opening connection...", 3);
		OpenConnectionTask progressRunnable = new OpenConnectionTask(this);
		XctungPlugin.getStandardDisplay().syncExec(new OpenConnectionRunnable(this, progressDialog, progressRunnable));
	}

	/**
	 * Disconnects from the XBee device.
	 */
	public void disconnect() {
		if (!isOpen())
			return;
	
		if (fileSystemManager != null)
			fileSystemManager.close();
		
		configureItem.setEnabled(true);
		remotePathText.setEnabled(false);
		remotePathText.setText("");
		// With remotePath null, the upload menu entries stay disabled until the next listing.
		remotePath = null;
		remoteTable.removeAll();
		formatItem.setEnabled(false);
		fsImageItem.setEnabled(false);
		messageLabel.setText("");
	
		XctungPlugin.getStandardDisplay().syncExec(new ConnectionClosedRunnable(this));
	}

	/**
	 * Opens the selection port dialog.
	 */
	final void selectPort() {
		portDialog = new PortConfigurationDialog(XctungPlugin.getStandardDisplay()
				.getActiveShell());
		// Cancelling the port dialog leaves serialPort unchanged.
		if (portDialog.open() == Window.OK) {
			serialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(portDialog.getSerialPort(), portDialog.getSerialPortParameters());
			updatePortLabel();
		}
	}
	
	/**
	 * Format the XBee file system.
	 * 
	 * @param force {@code true} to avoid user confirmation.
	 */
	private void format(boolean force) {
		// Only one long operation runs at a time. A request made while busy is dropped silently.
		if (busy)
			return;
		if (!force && !XctungPlugin.openQuestion("Format XBee file system", "This action will erase all the files on your XBee module and re-format the file system. It can not be undone.\n\nAre you sure you want to format the XBee file system?", false))
			return;
		showBusy("Formatting XBee file system...");
		busy = true;
		try {
			GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(getShell(), "Formatting XBee file system...", 3);
			FormatTask progressRunnable = new FormatTask(this);
			XctungPlugin.getStandardDisplay().syncExec(new FormatRunnable(this, progressDialog, progressRunnable));
		} finally {
			hideBusy();
			busy = false;				
		}
	}

	/**
	 * Updates the serial port label displayer.
	 */
	final void updatePortLabel() {
		portLabel.setText(serialPort.toString());
	}

	/**
	 * Formats the given size to a human readable format.
	 * 
	 * @param size Size to convert.
	 * 
	 * @return The given size as readable format.
	 */
	private static String formatSize(long size) {
		if (size < 1024)
			return size + " B"; //$NON-NLS-1$
		// z is the power of 1024: 1536 gives z = 1, shown as "1.5 KB". 1048576 gives z = 2, shown
		// as "1.0 MB". Sizes under 1024 are shown in bytes, so z is at least 1 below. The largest
		// long reaches z = 6, which is 'E'.
		int z = (int)(Math.log(size)/Math.log(1024));
		String powerKey = String.valueOf("KMGTPE".charAt(z - 1));
		return String.format("%.1f %sB", (double)size/Math.pow(1024, z), powerKey); //$NON-NLS-1$
	}

	/**
	 * Returns the SHA-256 hash for the given file.
	 * 
	 * @param file File to get its SHA-256 hash.
	 * 
	 * @return The SHA-256 hash on success, or {@code null} if there is an error.
	 */
	private static String computeHash(File file) {
		MessageDigest md = null;
		BufferedInputStream is = null;
		byte[] buffer = new byte[8192];
		int nb;
		try {
			md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			is = new BufferedInputStream(new FileInputStream(file));
			while ((nb = is.read(buffer)) > 0)
				md.update(buffer, 0, nb);
			// Returns 64 lowercase hex characters. Any error, including a missing file, returns
			// null.
			return HexUtils.byteArrayToHexString(md.digest()).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);		
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new CloseSelectionListener(this));
		
		// JFace creates the buttons after the dialog area, so every widget exists before this
		// thread starts.
		InitializationThread t = new InitializationThread(this);
		t.start();
	}

	@Override
	protected int getDialogMode() {
		return 2;
	}

	@Override
	protected int getDialogWidth() {
		return 760;
	}

	@Override
	protected int getDialogHeight() {
		return 750;
	}
	
	@Override
	public boolean close() {
		if (fileSystemManager != null && fileSystemManager.isPortOpen())
			fileSystemManager.close();

		// The roots view is stored as "". The next dialog maps that back to the roots view.
		preferencesManager.setGeneralFilesystemPath(localDirectory == null ? "" : localDirectory.getAbsolutePath());
		
		boolean closed = super.close();
		if (closed && secureForeground != null)
			secureForeground.dispose();
		return closed;
	}

	/**
	 * Opens an inline editor to rename the given item.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param item The item to rename.
	 * @param isLocal {@code true} for the local table, {@code false} for the remote.
	 */
	static void startRename(FileSystemManagerDialog dialog, TableItem item, boolean isLocal) {
		// Secure files cannot be renamed
		if (item.getData("secure") != null)
			return;
		// Only one inline editor exists at a time. Any previous one is disposed before a new one
		// is made.
		if (dialog.cellEditor != null && dialog.cellEditor.getEditor() != null)
			dialog.cellEditor.getEditor().dispose();
		dialog.cellEditor = new TableEditor(isLocal ? dialog.localTable : dialog.remoteTable);
		dialog.cellEditor.horizontalAlignment = SWT.LEFT;
		dialog.cellEditor.grabHorizontal = true;
		Text text = new Text(isLocal ? dialog.localTable : dialog.remoteTable, SWT.BORDER);
		text.setText(item.getText(0));
		text.addKeyListener(new RenameKeyListener(dialog, text, isLocal, item));
		text.selectAll();
		text.setFocus();
		dialog.cellEditor.setEditor(text, item, 0);
	}

	/**
	 * Shows the context menu of the given table.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param event The mouse event that opened the menu.
	 * @param isLocal {@code true} for the local table, {@code false} for the remote.
	 */
	static void showContextMenu(FileSystemManagerDialog dialog, MouseEvent event, boolean isLocal) {
		// The item list is captured when the menu opens. The menu listeners act on this snapshot,
		// not on a later selection.
		ArrayList<TableItem> items = new ArrayList<>(Arrays.asList(isLocal ? dialog.localTable.getSelection() : dialog.remoteTable.getSelection()));
		Menu menu = new Menu(isLocal ? dialog.localTable.getShell() : dialog.remoteTable.getShell(), SWT.POP_UP);
		if (dialog.contextMenu != null && !dialog.contextMenu.isDisposed())
			dialog.contextMenu.dispose();
		dialog.contextMenu = menu;
		if (isLocal) {
			MenuItem uploadItem = new MenuItem(menu, SWT.PUSH);
			uploadItem.setText("Upload");
			uploadItem.setEnabled(dialog.isOpen() && dialog.localDirectory != null && dialog.remotePath != null && !dialog.busy
					&& !items.isEmpty() && !containsParentEntry(dialog.localTable));
			uploadItem.addListener(SWT.Selection, new UploadMenuListener(dialog, items));

			MenuItem secureUploadItem = new MenuItem(menu, SWT.PUSH);
			secureUploadItem.setText("Upload (securely)");
			// Secure upload has no explicit ".." check. areAllFiles already rejects ".." because
			// its file is a directory or null. Only plain files qualify, so directories are never
			// sent securely.
			secureUploadItem.setEnabled(dialog.isOpen() && dialog.localDirectory != null && dialog.remotePath != null && !dialog.busy
					&& !items.isEmpty() && areAllFiles(items) && dialog.fileSystemManager != null
					&& dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.XPUT));
			secureUploadItem.addListener(SWT.Selection, new SecureUploadMenuListener(dialog, items));
		} else {
			MenuItem downloadItem = new MenuItem(menu, SWT.PUSH);
			downloadItem.setText("Download");
			// Secure remote files cannot be downloaded or renamed.
			downloadItem.setEnabled(dialog.localDirectory != null && !dialog.busy && !items.isEmpty() && !containsParentEntry(dialog.remoteTable)
					&& areNoneSecure(items) && dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.GET));
			downloadItem.addListener(SWT.Selection, new DownloadMenuListener(dialog, items));

			new MenuItem(menu, SWT.SEPARATOR);

			MenuItem hashItem = new MenuItem(menu, SWT.PUSH);
			hashItem.setText("Get hash");
			// Hashing works on exactly one non-".." item. Compare follows the same rule.
			hashItem.setEnabled(!dialog.busy && items.size() == 1 && !containsParentEntry(dialog.remoteTable)
					&& dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.HASH));
			hashItem.addListener(SWT.Selection, new GetHashMenuListener(dialog, items));

			MenuItem compareHashItem = new MenuItem(menu, SWT.PUSH);
			compareHashItem.setText("Compare hash with...");
			compareHashItem.setEnabled(hashItem.isEnabled());
			compareHashItem.addListener(SWT.Selection, new CompareHashMenuListener(dialog, items));
		}

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem refreshItem = new MenuItem(menu, SWT.PUSH);
		refreshItem.setText("Refresh");
		refreshItem.setEnabled(!dialog.busy);
		refreshItem.addListener(SWT.Selection, new RefreshMenuListener(dialog, isLocal));

		MenuItem createDirItem = new MenuItem(menu, SWT.PUSH);
		createDirItem.setText("Create directory");
		// && binds tighter than ||. So this disables the item in three cases: local roots view,
		// busy, or remote without MD support.
		if (isLocal && dialog.localDirectory == null || dialog.busy
				|| !isLocal && !dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.MD))
			createDirItem.setEnabled(false);
		createDirItem.addListener(SWT.Selection, new CreateDirectoryMenuListener(dialog, isLocal));

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
		deleteItem.setText("Delete");
		// Delete needs a real local directory, or MD-independent RM support on the remote side. It
		// also needs a non-empty selection without "..", and not busy.
		deleteItem.setEnabled(!(isLocal && dialog.localDirectory == null || dialog.busy)
				&& !items.isEmpty() && !containsParentEntry(isLocal ? dialog.localTable : dialog.remoteTable)
				&& (isLocal || dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.RM)));
		deleteItem.addListener(SWT.Selection, new DeleteMenuListener(dialog, items, isLocal));

		MenuItem renameItem = new MenuItem(menu, SWT.PUSH);
		renameItem.setText("Rename");
		renameItem.setEnabled(!(isLocal && dialog.localDirectory == null || dialog.busy)
				&& items.size() == 1 && !containsParentEntry(isLocal ? dialog.localTable : dialog.remoteTable) && areNoneSecure(items)
				&& (isLocal || dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.MV)));
		renameItem.addListener(SWT.Selection, new RenameMenuListener(dialog, isLocal));

		Point point = new Point(event.x, event.y);
		// Mouse coordinates are relative to the table. The menu needs display coordinates.
		Point displayPoint = isLocal ? dialog.localTable.toDisplay(point) : dialog.remoteTable.toDisplay(point);
		menu.setLocation(displayPoint.x, displayPoint.y);
		menu.setVisible(true);
	}

	static void refreshTable(FileSystemManagerDialog dialog, boolean isLocal) {
		dialog.refresh(isLocal);
	}

	static boolean selectionContainsParent(FileSystemManagerDialog dialog, Table table) {
		return containsParentEntry(table);
	}

	/**
	 * Asks for confirmation and deletes the given items.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param items The table items to delete.
	 * @param isLocal {@code true} for local items, {@code false} for remote ones.
	 */
	static void deleteItems(FileSystemManagerDialog dialog, ArrayList<TableItem> items, boolean isLocal) {
		String title;
		String message;
		// An empty list returns without asking. For a single item, the wording depends on whether
		// it is a folder. Local items keep a File under "file", and remote ones keep a
		// FileSystemElement under "element".
		if (items.size() == 1) {
			boolean isDirectory = isLocal ? ((File)items.get(0).getData("file")).isDirectory()
					: ((FileSystemElement)items.get(0).getData("element")).isDirectory();
			if (isDirectory) {
				title = "Delete folder";
				message = "Are you sure you want to delete this folder?";
			} else {
				title = "Delete file";
				message = "Are you sure you want to delete this file?";
			}
		} else if (items.size() > 1) {
			title = "Delete multiple items";
			message = String.format("Are you sure you want to delete these %d items?", items.size());
		} else
			return;

		if (!XctungPlugin.openQuestion(title, message))
			return;

		ArrayList<File> localFiles = new ArrayList<>();
		ArrayList<FileSystemElement> remoteFiles = new ArrayList<>();
		for (TableItem item : items) {
			if (isLocal)
				localFiles.add((File)item.getData("file"));
			else
				remoteFiles.add((FileSystemElement)item.getData("element"));
		}
		// The list holds Files for local deletes and FileSystemElements for remote ones.
		ArrayList toDelete = isLocal ? localFiles : remoteFiles;
		// busy is always cleared in finally, even if the task throws. Otherwise every guarded menu
		// item would stay disabled.
		dialog.showBusy("Deleting...");
		dialog.busy = true;
		try {
			DeleteTask deleteTask = new DeleteTask(dialog, toDelete);
			XctungPlugin.getStandardDisplay().syncExec(new DeleteRunnable(dialog, deleteTask));
		} finally {
			dialog.hideBusy();
			dialog.busy = false;
		}
	}

	static String getParentPath(FileSystemManagerDialog dialog, String path) {
		return parentPath(path);
	}

	static void fillLocalTable(FileSystemManagerDialog dialog, File[] files) {
		dialog.populateLocalTable(files);
	}

	/**
	 * Populates the remote table using the given elements.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param elements List of remote elements to put in the remote table.
	 */
	static void populateRemoteTable(FileSystemManagerDialog dialog, List<FileSystemElement> elements) {
		dialog.remoteTable.removeAll();
		dialog.remoteTable.setData(elements);

		int sortDirection = dialog.remoteTable.getSortDirection();
		boolean sortByName = dialog.remoteTable.getSortColumn().getText().equals("Name"); //$NON-NLS-1$

		// Entry to go up to the parent directory
		if (!dialog.remotePath.equals("/")) { //$NON-NLS-1$
			TableItem parentDirItem = new TableItem(dialog.remoteTable, SWT.NONE);
			parentDirItem.setText("..");
			parentDirItem.setImage(ImagesPalette.OBJ_16_FOLDER.getImage());
			// Sorts the caller's list in place, so that list ends up in display order. Device
			// entries "." and ".." are skipped below, and a synthetic ".." is added instead. It is
			// added only when remotePath is not "/", so remotePath must be non-null here.
			parentDirItem.setData("element", new FileSystemElement(true, "..", parentPath(dialog.remotePath), 0L));
		}

		Collections.sort(elements, new RemoteElementComparator(dialog, sortDirection, sortByName));

		for (FileSystemElement element : elements) {
			if (element.getName().equals(".") || element.getName().equals("..")) //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			TableItem item = new TableItem(dialog.remoteTable, SWT.NONE);
			if (element.isDirectory())
				item.setImage(ImagesPalette.OBJ_16_FOLDER.getImage());
			else {
				item.setText(1, formatSize(element.getSize()));
				if (element.isSecure()) {
					item.setData("secure", Boolean.TRUE);
					item.setImage(ImagesPalette.OBJ_16_LOCK.getImage());
					// Secure files are greyed out and marked with "secure". startRename and the
					// download and rename menu entries check that mark.
					if (dialog.secureForeground == null)
						dialog.secureForeground = new Color(dialog.getShell().getDisplay(), grayColor);
					item.setForeground(dialog.secureForeground);
				} else
					item.setImage(ImagesPalette.OBJ_16_FILE_PLAIN.getImage());
			}
			item.setText(0, element.getName());
			item.setData("element", element);
		}
	}

	/**
	 * Opens the connection if it is closed, or closes it otherwise.
	 * 
	 * @param dialog The file system manager dialog.
	 */
	static void toggleConnection(FileSystemManagerDialog dialog) {
		if (dialog.isOpen()) {
			dialog.disconnect();
			return;
		}
		if (dialog.serialPort == null) {
			// Use the selected local device if any, otherwise ask for the port
			XBeeDevice selectedDevice = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
			// The selected device's interface is used only for a local device. Otherwise the user
			// picks a port. If the port dialog is cancelled, no connection is attempted.
			if (selectedDevice != null && !selectedDevice.isRemote()) {
				dialog.serialPort = (AbstractXBeeSerialPort) selectedDevice.getXBeeInterface();
				dialog.updatePortLabel();
			} else
				dialog.selectPort();
		}
		if (dialog.serialPort != null)
			dialog.connect();
	}

	static void requestFormat(FileSystemManagerDialog dialog) {
		dialog.format(false);
	}

	/**
	 * Downloads the file system image into the given file.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param file The destination file.
	 * @param key The private key.
	 */
	static void downloadFileSystemImage(FileSystemManagerDialog dialog, File file, PrivateKey key) {
		dialog.showBusy("Downloading...");
		dialog.busy = true;
		try {
			GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(dialog.getShell(), "Downloading...", 3);
			FsImageDownloadTask downloadTask = new FsImageDownloadTask(dialog, key, file);
			XctungPlugin.getStandardDisplay().syncExec(new FsImageDownloadRunnable(dialog, progressDialog, downloadTask));
		} finally {
			dialog.hideBusy();
			dialog.busy = false;
		}
	}

	static boolean hasNoSecureItems(FileSystemManagerDialog dialog, ArrayList<TableItem> items) {
		return areNoneSecure(items);
	}

	/**
	 * Indicates whether an item with the same name and size as the given one is selected in the table.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param item The item to look for.
	 * @param table The table to check.
	 * @return {@code true} if the item is selected, {@code false} otherwise.
	 */
	static boolean isItemSelected(FileSystemManagerDialog dialog, TableItem item, Table table) {
		if (item == null)
			return false;
		for (TableItem selected : table.getSelection()) {
			// Items match by the text of their name and size columns, not by identity. Any
			// selected row with the same name and size counts.
			if (item.getText(0).equals(selected.getText(0)) && item.getText(1).equals(selected.getText(1)))
				return true;
		}
		return false;
	}

	/**
	 * Uploads the given items to the given remote path.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param items The items to upload.
	 * @param path The remote path.
	 * @param secure Whether to transfer the files as secure or not.
	 */
	static void uploadItems(FileSystemManagerDialog dialog, ArrayList items, String path, boolean secure) {
		dialog.showBusy("Uploading...");
		dialog.busy = true;
		try {
			GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(dialog.getShell(), "Uploading...", 3);
			UploadTask uploadTask = new UploadTask(dialog, items, path, secure);
			XctungPlugin.getStandardDisplay().syncExec(new UploadRunnable(dialog, progressDialog, uploadTask));
		} finally {
			dialog.hideBusy();
			dialog.busy = false;
		}
	}

	/**
	 * Downloads the given items to the given local directory.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param items The items to download.
	 * @param directory The local directory.
	 */
	static void downloadItems(FileSystemManagerDialog dialog, ArrayList items, File directory) {
		dialog.showBusy("Downloading...");
		dialog.busy = true;
		try {
			GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(dialog.getShell(), "Downloading...", 3);
			DownloadTask downloadTask = new DownloadTask(dialog, items, directory);
			XctungPlugin.getStandardDisplay().syncExec(new DownloadRunnable(dialog, progressDialog, downloadTask));
		} finally {
			dialog.hideBusy();
			dialog.busy = false;
		}
	}

	static void showBusyMessage(FileSystemManagerDialog dialog, String text) {
		dialog.showBusy(text);
	}

	/**
	 * Gets the hash of the given remote element.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param element The remote element.
	 */
	static void requestHash(FileSystemManagerDialog dialog, FileSystemElement element) {
		dialog.showBusy("Getting hash...");
		dialog.busy = true;
		try {
			GetHashTask hashTask = new GetHashTask(dialog, element);
			XctungPlugin.getStandardDisplay().syncExec(new GetHashRunnable(dialog, hashTask));
		} finally {
			dialog.hideBusy();
			dialog.busy = false;
		}
	}

	/**
	 * Compares the hash of the given remote element with the one of a local file chosen by the user.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param element The remote element.
	 */
	static void compareHash(FileSystemManagerDialog dialog, FileSystemElement element) {
		FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.OPEN);
		fileDialog.setText("Select the file you want to compare the hash to");
		// In the roots view the file dialog starts without a filter path.
		fileDialog.setFilterPath(dialog.localDirectory != null ? dialog.localDirectory.getAbsolutePath() : null);
		String path = fileDialog.open();
		if (path == null)
			return;
		File file = new File(path);
		dialog.showBusy("Comparing hashes...");
		dialog.busy = true;
		try {
			CompareHashTask compareTask = new CompareHashTask(dialog, file, element);
			XctungPlugin.getStandardDisplay().syncExec(new CompareHashRunnable(dialog, compareTask));
		} finally {
			dialog.hideBusy();
			dialog.busy = false;
		}
	}

	/**
	 * Asks for a name and creates a new directory.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param isLocal {@code true} to create it locally, {@code false} in the XBee.
	 */
	static void createDirectory(FileSystemManagerDialog dialog, boolean isLocal) {
		String name = XctungPlugin.openInput("New directory", "Enter the name of the directory to create:", "new_directory");
		if (name == null)
			return;
		// Remote names are 1 to 64 characters from letters, digits, '.', '-' and '_'. Local names
		// are passed to mkdir unchecked.
		if (!isLocal && !Pattern.matches("[a-zA-Z\\d\\.\\-\\_]{1,64}", name)) {
			XctungPlugin.openError("Invalid name", 
					"File and directory names are limited to 64 characters, and can only contain letters, numbers, periods, dashes and underscores.");
			return;
		}
		// Reset first because both branches report through success.
		dialog.success = false;
		dialog.busy = true;
		dialog.showBusy("Creating directory...");
		try {
			if (isLocal)
				dialog.success = new File(dialog.localDirectory, name).mkdir();
			else {
				CreateDirectoryTask createTask = new CreateDirectoryTask(dialog, name);
				XctungPlugin.getStandardDisplay().syncExec(new CreateDirectoryRunnable(dialog, createTask));
			}
		} finally {
			dialog.hideBusy();
			dialog.busy = false;
		}
		if (dialog.success) {
			dialog.refresh(isLocal);
			return;
		}
		XctungPlugin.openError("Error creating directory", 
				isLocal ? String.format("Could not create the directory '%s'.", name) : dialog.fileSystemManager.getErrorMessage());
	}

	/**
	 * Computes the total size of the given items.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param items Local paths or remote elements.
	 * @return The total size.
	 */
	static long computeTotalSize(FileSystemManagerDialog dialog, ArrayList items) {
		long size = 0;
		for (int i = 0; i < items.size(); i++)
			size += dialog.computeSize(items.get(i));
		return size;
	}

	/**
	 * Reads the free, total, bad and used sizes of the XBee file system.
	 * 
	 * @param dialog The file system manager dialog.
	 */
	static void readFileSystemInfo(FileSystemManagerDialog dialog) {
		String info = dialog.fileSystemManager.getInfo();
		if (info != null) {
			// Each line of the info text is expected to hold the number before its keyword. For
			// example, "  1048576 free" stores free = 1048576. Keywords are tested in the order
			// free, total, bad, used, so a line containing two of them counts for the first.
			// Entries are only added or replaced here, never removed.
			for (String line : info.split("\r")) {
				try {
					if (line.contains("free"))
						dialog.fileSystemInfo.put("free", Long.parseLong(line.split("free")[0].trim()));
					else if (line.contains("total"))
						dialog.fileSystemInfo.put("total", Long.parseLong(line.split("total")[0].trim()));
					else if (line.contains("bad"))
						dialog.fileSystemInfo.put("bad", Long.parseLong(line.split("bad")[0].trim()));
					else if (line.contains("used"))
						dialog.fileSystemInfo.put("used", Long.parseLong(line.split("used")[0].trim()));
				} catch (Exception e) {
					// Lines that cannot be parsed are ignored
				}
			}
		}
		if (dialog.fileSystemInfo != null && !dialog.fileSystemInfo.isEmpty())
			XctungPlugin.getStandardDisplay().syncExec(new FileSystemInfoRunnable(dialog));
	}

	/**
	 * Downloads the file system image of the XBee into the given file.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param file The destination file.
	 * @param monitor The progress monitor that allows to cancel the transfer.
	 * @return {@code true} if the image was downloaded successfully, {@code false} otherwise.
	 */
	static boolean downloadImageFile(FileSystemManagerDialog dialog, File file, IProgressMonitor monitor) {
		monitor.subTask("Downloading file system image...");
		// The progress total comes from the "used" entry of fileSystemInfo. If readFileSystemInfo
		// never stored one, the cast yields null.
		boolean ret = dialog.fileSystemManager.getFile("/sys/xbfs.bin", file.getAbsolutePath(), 
				new FileSystemTransferListener(monitor, (Long) dialog.fileSystemInfo.get("used")));
		if (!ret && !monitor.isCanceled())
			XctungPlugin.openError("Error downloading file", dialog.fileSystemManager.getErrorMessage());
		return ret;
	}

	static void deleteLocalItem(FileSystemManagerDialog dialog, File file) {
		dialog.deleteLocal(file);
	}

	static void deleteRemoteItem(FileSystemManagerDialog dialog, FileSystemElement element) {
		dialog.deleteRemote(element);
	}

	static String computeFileHash(FileSystemManagerDialog dialog, File file) {
		return computeHash(file);
	}

	/**
	 * Reads the firmware and hardware versions of the XBee.
	 * 
	 * @param dialog The file system manager dialog.
	 */
	static void readVersions(FileSystemManagerDialog dialog) {
		dialog.firmwareVersion = dialog.fileSystemManager.getFirmwareVersion();
		if (dialog.firmwareVersion == null)
			return;
		try {
			// The firmware string is read as hex, so "1009" gives 4105 (0x1009). Any parse failure
			// stores 0, and isSupportedFirmware treats 0 as unknown.
			dialog.firmwareVersionNumber = Integer.parseInt(dialog.firmwareVersion, 16);
		} catch (Exception e) {
			e.printStackTrace();
			dialog.firmwareVersionNumber = 0;
		}
		dialog.hardwareVersion = dialog.fileSystemManager.getHardwareVersion();
		if (dialog.hardwareVersion == null)
			return;
		// Strips an optional "0x" prefix, then keeps two hex digits. For example, "0x1234" becomes
		// "12", which parses to 18. An early return leaves the number fields at their previous
		// values, which start at 0.
		if (dialog.hardwareVersion.toLowerCase().startsWith("0x"))
			dialog.hardwareVersion = dialog.hardwareVersion.substring(2);
		// Only the first byte identifies the hardware
		if (dialog.hardwareVersion.length() > 2)
			dialog.hardwareVersion = dialog.hardwareVersion.substring(0, 2);
		try {
			dialog.hardwareVersionNumber = Integer.parseInt(dialog.hardwareVersion, 16);
		} catch (Exception e) {
			e.printStackTrace();
			dialog.hardwareVersionNumber = 0;
		}
	}

	/**
	 * Indicates whether the hardware and firmware of the XBee are supported.
	 * Unknown versions are considered supported.
	 * 
	 * @param dialog The file system manager dialog.
	 * @return {@code true} if supported, {@code false} otherwise.
	 */
	static boolean isSupportedFirmware(FileSystemManagerDialog dialog) {
		// Zero means the version could not be read or parsed, and such devices are let through.
		// Only the three listed hardware values pass. After that, each protocol has a minimum
		// firmware, compared as a hex number. For example, firmware "1005" on Zigbee gives 0x1005
		// < 0x1006, so the device is rejected. Protocols not listed accept any firmware.
		if (dialog.firmwareVersionNumber == 0 || dialog.hardwareVersionNumber == 0)
			return true;
		HardwareVersion version = HardwareVersion.get(dialog.hardwareVersionNumber);
		XBeeProtocol protocol = XBeeProtocol.determineProtocol(version, dialog.firmwareVersion);
		HardwareVersionEnum hardware = HardwareVersionEnum.get(version.getValue());
		if (hardware != HardwareVersionEnum.XBEE3_TH && hardware != HardwareVersionEnum.XBEE3_MICRO_SMT 
				&& hardware != HardwareVersionEnum.XBEE3_RESERVED)
			return false;
		// Minimum firmware versions per protocol
		switch (protocol) {
		case ZIGBEE:
			if (dialog.firmwareVersionNumber < 0x1006)
				return false;
			break;
		case RAW_802_15_4:
			if (dialog.firmwareVersionNumber < 0x2003)
				return false;
			break;
		case DIGI_MESH:
			if (dialog.firmwareVersionNumber < 0x3002)
				return false;
			break;
		default:
			break;
		}
		return true;
	}

	static String formatSizeString(FileSystemManagerDialog dialog, long size) {
		return formatSize(size);
	}
}
