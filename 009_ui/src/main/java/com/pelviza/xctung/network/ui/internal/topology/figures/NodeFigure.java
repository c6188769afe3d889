package com.pelviza.xctung.network.ui.internal.topology.figures;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Figure which represents an XBee device node in the graph.
 * 
 */
public class NodeFigure extends Shape {
	/** The style default. */
	public static final int DEFAULT_STYLE = 1;
	/** The style local. */
	public static final int LOCAL_STYLE = 2;
	/** The style selected. */
	public static final int SELECTED_STYLE = 4;
	/** The style found. */
	public static final int FOUND_STYLE = 8;
	/** The style not reachable. */
	public static final int NOT_REACHABLE_STYLE = 16;

	// Error handling
	private static final String ERROR_TITLE_INITIALIZE = "Error initializing device";
	private static final String ERROR_TITLE_UNREACHABLE = "Unreachable device";
	private static final String ERROR_INITIALIZE_MSG = "Could not initialize selected node {0}. Either device is sleeping or it is no longer in the network.";

	private static final String ERROR_ADDING_DEVICE = "Selected device {0} cannot be added to the list.";

	// Constants.
	// Figure shape sizes.
	private static final int XBEE_WIDTH = 80;
	private static final int XBEE_HEIGTH = 80;

	/**
	 * Size of the corner cut. With an 80x80 body the outline runs (25,0), (55,0), (80,25),
	 * (80,80), (0,80), (0,25), which bevels both top corners.
	 */
	private static final int XBEE_SHAPE_WIDTH = 25;
	private static final int XBEE_SHAPE_HEIGTH = 25;

	// Labels white rectangle dimensions.
	private static final int MAC_LABEL_H_MARGIN = 2;
	private static final int MAC_LABEL_V_MARGIN = 0;

	// Margins
	private static final int SMALL_MARGIN = 3;
	private static final int BIG_MARGIN = 30;

	/**
	 * A node identifier longer than this is cut to 7 characters plus "...", so it stays at 10. For
	 * example, "SENSOR_NODE_01" becomes "SENSOR_...".
	 */
	private static final int MAXIMUM_LENGTH = 10;

	// Variables.
	/** The node. */
	protected Node node;

	protected NodeTheme theme;

	/**
	 * Bit mask built from the *_STYLE flags. updateStyle() rebuilds it on every update, and
	 * LOCAL_STYLE replaces DEFAULT_STYLE instead of being OR-ed in, so those two bits are never
	 * set together.
	 */
	private int style;

	private ImageFigure roleImage;

	private Label macHighLabel;
	private Label macLowLabel;
	private Label nodeIdLabel;
	private Label address16bitLabel;

	private XBeeDevice localDevice;
	private XBeeDevice nodeDevice;

	/**
	 * Instantiates a new node figure.
	 * 
	 * @param node
	 *            the node
	 */
	public NodeFigure(Node node) {
		// The order matters: createContents() reads the node's protocol, and doUpdateFigure()
		// fills labels that only exist once createContents() has run.
		this.node = node;
		createContents();
		doUpdateFigure();
	}

	@Override
	public void handleMouseReleased(MouseEvent e) {
		// The right button opens the node menu (configuration, range test).
		if (e.button == 3)
			new NodeFigureMenu(NetworkPluginUI.getStandardDisplay().getActiveShell(), SWT.POP_UP, this).setVisible(true);
	}

	@Override
	public void handleMouseDoubleClicked(MouseEvent e) {
		openDeviceConfiguration();
	}

	/**
	 * Creates the contents.
	 */
	protected void createContents() {
		// We have to know the protocol to choose which figure to configure.
		if (node.getProtocol() == null) {
			createSimpleFigure(false, false);
		} else {
			// The listed protocols get the role image and the node identifier. ZIGBEE gets the
			// image and the 16-bit address instead of the identifier. Anything else, like a null
			// protocol, gets neither.
			switch (node.getProtocol()) {
			case DIGI_POINT:
			case DIGI_MESH:
			case XTEND_DM:
			case RAW_802_15_4:
			case ZNET:
			case XLR:
			case XLR_DM:
			case XLR_MODULE:
			case SX:
				createImageNodeFigure(true, false);
				break;
			case ZIGBEE:
				createImageNodeFigure(false, true);
				break;
			default:
				createSimpleFigure(false, false);
				break;
			}
		}

		// Both layout variants always create the two MAC labels, so they are never null here.
		// getLabelRectangle() relies on this.
		macHighLabel.setFont(FontsPalette.FONT_8_MONO.getFont());
		macLowLabel.setFont(FontsPalette.FONT_8_MONO.getFont());
	}

	/**
	 * Creates the simple figure.
	 */
	private void createSimpleFigure(boolean showNodeId, boolean showAddress16BitId) {
		// The 30-pixel spacer sits at the top where the image variant places its role image.
		GridLayout layout = new GridLayout(1, false);
		setLayoutManager(layout);

		// Spacer.
		Label spacer = new Label();
		GridData spacerData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		spacerData.widthHint = 2;
		spacerData.heightHint = BIG_MARGIN;
		add(spacer, spacerData);

		// Mac high part.
		macHighLabel = new Label();
		macHighLabel.setLabelAlignment(PositionConstants.CENTER);
		add(macHighLabel, new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Mac low part.
		macLowLabel = new Label();
		macLowLabel.setLabelAlignment(PositionConstants.CENTER);
		add(macLowLabel, new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Spacer.
		Label smallSpacer = new Label();
		GridData smallSpacerData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		smallSpacerData.widthHint = 2;
		smallSpacerData.heightHint = SMALL_MARGIN;
		add(smallSpacer, smallSpacerData);

		// Node Identifier. Only show if required.
		if (showNodeId) {
			nodeIdLabel = new Label();
			add(nodeIdLabel, new GridData(SWT.FILL, SWT.CENTER, false, true));
		}

		if (showAddress16BitId) {
			address16bitLabel = new Label();
			address16bitLabel.setLabelAlignment(PositionConstants.CENTER);
			add(address16bitLabel, new GridData(SWT.FILL, SWT.CENTER, false, true));
		}
	}

	/**
	 * Creates a figure which contains the image and the plain text.
	 */
	private void createImageNodeFigure(boolean showNodeId, boolean showAddress16BitId) {
		GridLayout layout = new GridLayout(1, false);
		// Zero spacing keeps the rows packed. getLabelRectangle() sums the two MAC label heights
		// without adding any gap between them.
		layout.verticalSpacing = 0;
		setLayoutManager(layout);

		// Role image.
		roleImage = new ImageFigure();
		roleImage.setAlignment(PositionConstants.CENTER);
		add(roleImage, new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));

		// Spacer.
		Label spacer = new Label();
		GridData spacerData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		spacerData.widthHint = 2;
		spacerData.heightHint = SMALL_MARGIN;
		add(spacer, spacerData);

		// Mac high part.
		macHighLabel = new Label();
		macHighLabel.setLabelAlignment(PositionConstants.CENTER);
		add(macHighLabel, new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Mac low part.
		macLowLabel = new Label();
		macLowLabel.setLabelAlignment(PositionConstants.CENTER);
		add(macLowLabel, new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Spacer.
		Label smallSpacer = new Label();
		GridData smallSpacerData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		smallSpacerData.widthHint = 2;
		smallSpacerData.heightHint = SMALL_MARGIN;
		add(smallSpacer, smallSpacerData);

		// Node Identifier. Only show if required.
		if (showNodeId) {
			nodeIdLabel = new Label();
			nodeIdLabel.setLabelAlignment(PositionConstants.CENTER);
			add(nodeIdLabel, new GridData(SWT.FILL, SWT.CENTER, false, true));
		}

		if (showAddress16BitId) {
			address16bitLabel = new Label();
			address16bitLabel.setLabelAlignment(PositionConstants.CENTER);
			add(address16bitLabel, new GridData(SWT.FILL, SWT.CENTER, false, true));
		}
	}

	/**
	 * Gets the node.
	 * 
	 * @return the node
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * Updates this node figure. Update labels, colors, and more.
	 */
	public void doUpdateFigure() {
		// Update style.
		updateStyle();

		// Figure color coding.
		if ((FOUND_STYLE & style) != 0) {
			// Precedence is FOUND, then SELECTED, then NOT_REACHABLE, then local/default. A node
			// with several flags shows only the first matching theme.
			applyTheme(NodeTheme.FOUND);
		} else if ((SELECTED_STYLE & style) != 0) {
			applyTheme(NodeTheme.SELECTED);
		} else if ((NOT_REACHABLE_STYLE & style) != 0) {
			applyTheme(NodeTheme.NOT_REACHABLE);
		} else {
			applyDefaultTheme();
		}

		// Update model values.
		updateFigureForModel();
	}

	/**
	 * Updates this node figure for the current node model. Handles its labels,
	 * images and more texts.
	 */
	private void updateFigureForModel() {
		// Node Address.
		if (macHighLabel != null) {
			// The 64-bit address is split after 8 characters, so "0123456789ABCDEF" shows as
			// "01234567" over "89ABCDEF". An address shorter than 8 characters makes substring
			// throw.
			macHighLabel.setText(node.getAddress().substring(0, 8));
		}
		if (macLowLabel != null) {
			macLowLabel.setText(node.getAddress().substring(8));
		}

		// Node Id
		if (nodeIdLabel != null) {
			String nodeId = node.getNodeId();
			if (nodeId != null && nodeId.length() > MAXIMUM_LENGTH) {
				nodeId = nodeId.substring(0, MAXIMUM_LENGTH - 3) + "...";
			}
			nodeIdLabel.setText(nodeId != null ? nodeId : "");
		}

		// 16bit Node Address.
		if (address16bitLabel != null) {
			address16bitLabel.setText(node.get16bitAddress());
		}

		// Role image.
		if (roleImage != null) {
			roleImage.setImage(NetworkGraphicsManager.getRoleImage(node));
		}

		// Tooltip.
		setToolTip(new TooltipNode(node));
	}

	/**
	 * Updates the figures style
	 */
	private void updateStyle() {
		style = DEFAULT_STYLE;
		if (node.isLocalNode()) {
			style = LOCAL_STYLE;
		}

		if (node.isSelected()) {
			style |= SELECTED_STYLE;
		}

		if (node.isFound()) {
			style |= FOUND_STYLE;
		}

		if (!node.isReachable()) {
			style |= NOT_REACHABLE_STYLE;
		}
	}

	/**
	 * Applies the theme of the node figure depending on the style
	 */
	private void applyDefaultTheme() {
		if ((LOCAL_STYLE & style) != 0) {
			// Local node
			applyTheme(NodeTheme.LOCAL);
		} else {
			// Remote node
			applyTheme(NodeTheme.DEFAULT);
		}
	}

	/**
	 * Applies the specified theme on this node.
	 * 
	 * @param theme
	 *            the theme to apply.
	 */
	private void applyTheme(NodeTheme theme) {
		// Save the current theme
		this.theme = theme;

		// Set the theme figure properties
		setLineWidth((int) theme.getLineAttributes().width);
		setLineStyle(theme.getLineAttributes().style);

		// A theme with a null color leaves the previous color in place, so it carries over from
		// the last applied theme.
		if (theme.getBackground() != null)
			setBackgroundColor(theme.getBackground());
		if (theme.getForeground() != null)
			setForegroundColor(theme.getForeground());

		setFont(theme.getFont());
		setOutline(theme.getOutline());
	}

	@Override
	protected void outlineShape(Graphics graphics) {
		// The outline covers the label box as well as the polygon, so the white label background
		// always gets a border.
		graphics.drawPolygon(getShapePoints());
		graphics.drawRectangle(getLabelRectangle());
	}

	@Override
	protected void fillShape(Graphics graphics) {
		// Draw background for the figure.
		graphics.fillPolygon(getShapePoints());

		// White background for mac labels so they are seen better.
		Color oldColor = graphics.getBackgroundColor();
		// The Graphics object is shared with later painting, so its background is restored after
		// the white label box is drawn.
		graphics.setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
		graphics.fillRectangle(getLabelRectangle());
		graphics.setBackgroundColor(oldColor);

		// White the color if node not found in current scan.
		if (node.getNetwork().getScanCounter() != node.getScanCounter()) {
			// Differing counters mean the node was not seen in the latest scan. A white overlay at
			// alpha 180 of 255 fades it without hiding it.
			oldColor = graphics.getBackgroundColor();
			int oldAlpha = graphics.getAlpha();

			graphics.setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
			graphics.setAlpha(180);
			graphics.fillPolygon(getShapePoints());

			// Restore original color.
			graphics.setBackgroundColor(oldColor);
			graphics.setAlpha(oldAlpha);
		}
	}

	/**
	 * Returns the bounds points the the figures shape (oblique rectangle).
	 * 
	 * @return an array containing the points bounding the figure.
	 */
	private int[] getShapePoints() {
		Rectangle rectangle = getBounds();

		// This centers the fixed 80-pixel shape in the figure bounds. A width of 120 gives 20, so
		// the shape spans x+20 to x+100. Bounds narrower than 80 make it negative.
		int xCorrection = (rectangle.width / 2) - (XBEE_WIDTH / 2);

		int[] points = new int[12];
		points[0] = xCorrection + rectangle.x + XBEE_SHAPE_WIDTH;
		points[1] = rectangle.y;
		points[2] = xCorrection + rectangle.x + XBEE_WIDTH - XBEE_SHAPE_WIDTH;
		points[3] = rectangle.y;
		points[4] = xCorrection + rectangle.x + XBEE_WIDTH;
		points[5] = rectangle.y + XBEE_SHAPE_HEIGTH;
		points[6] = xCorrection + rectangle.x + XBEE_WIDTH;
		points[7] = rectangle.y + XBEE_HEIGTH;
		points[8] = xCorrection + rectangle.x;
		points[9] = rectangle.y + XBEE_HEIGTH;
		points[10] = xCorrection + rectangle.x;
		points[11] = rectangle.y + XBEE_SHAPE_HEIGTH;

		return points;
	}

	/**
	 * Returns the {@code Rectangle} followed by the labels.
	 * 
	 * @return The labels rectangle.
	 */
	private Rectangle getLabelRectangle() {
		// The box joins both MAC labels with 2 pixels of margin on each side. High (10,40,50x12)
		// and low (12,52,46x12) give (8,40,54x24).
		Rectangle rectangle = new Rectangle();
		Rectangle macHighLabelBounds = macHighLabel.getBounds();
		Rectangle macLowLabelBounds = macLowLabel.getBounds();

		rectangle.x = Math.min(macHighLabelBounds.x, macLowLabelBounds.x) - MAC_LABEL_H_MARGIN;
		rectangle.y = macHighLabelBounds.y - MAC_LABEL_V_MARGIN;
		rectangle.width = Math.max(macHighLabelBounds.width, macLowLabelBounds.width) + (2 * MAC_LABEL_H_MARGIN);
		rectangle.height = macHighLabelBounds.height + macLowLabelBounds.height + (2 * MAC_LABEL_V_MARGIN);

		return rectangle;
	}

	/**
	 * Gets the local node device.
	 * 
	 * @return the local node device or {@code null} if the device is not added
	 *         to the XBee devices manager yet.
	 * 
	 * @see XBeeDevice
	 * @see #getNodeDevice()
	 * @see #getNode()
	 */
	public XBeeDevice getLocalNodeDevice() {
		// A device found once is cached for the life of the figure. A null result is not cached,
		// so the lookup repeats on the next call.
		if (localDevice != null)
			return localDevice;

		// Try to get the local node device.
		XBeeDevicesManager xBeeDevicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();

		String address = null;
		Node localNode = getNode().getNetwork().getLocalNode();
		if (localNode != null)
			address = localNode.getAddress();

		if (address != null) {
			localDevice = xBeeDevicesManager.getLocalXbeeDevice(address);
		}

		return localDevice;
	}

	/**
	 * Returns the associated node device.
	 * 
	 * @return the associated device or null if the device is not added to the
	 *         XBeeDevices manager yet.
	 */
	public XBeeDevice getNodeDevice() {
		// Lookup order for a remote node is the remote list under the local device, then the local
		// list, then a newly created remote device. Creation happens only when the local device is
		// known. Any non-null result is cached.
		if (nodeDevice != null)
			return nodeDevice;

		XBeeDevicesManager xBeeDevicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();

		if (getNode().isLocalNode()) {
			nodeDevice = xBeeDevicesManager.getLocalXbeeDevice(getNode().getAddress());
		} else {
			XBeeDevice localDevice = getLocalNodeDevice();
			if (localDevice != null)
				nodeDevice = xBeeDevicesManager.getRemoteXbeeDevice(localDevice, getNode().getAddress());
			// If there was no remote device for specified address, try local
			// devices.
			if (nodeDevice == null)
				nodeDevice = xBeeDevicesManager.getLocalXbeeDevice(getNode().getAddress());

			// If still there is no device, then create a new remote device.
			if (nodeDevice == null && localDevice != null)
				nodeDevice = createNewXBeeDevice(localDevice);
		}

		return nodeDevice;
	}

	/**
	 * Creates a new XBee device with the known data of the node.
	 * 
	 * @param localDevice
	 *            The local device reference.
	 * 
	 * @return The new remote XBee device.
	 */
	private XBeeDevice createNewXBeeDevice(XBeeDevice localDevice) {
		// Without a node identifier, the 64-bit address string serves as the name.
		String nodeId = getNode().getNodeId() == null ? getNode().getAddress() : getNode().getNodeId();
		return XBeeDevice.createRemoteXBeeDevice(localDevice, nodeId, new XBee16BitAddress(getNode().get16bitAddress()),
				new XBee64BitAddress(getNode().getAddress()), getNode().getDeviceRole(), null, false);
	}

	/**
	 * Initializes the provided XBee device and its parameters.
	 * 
	 * @param device
	 *            The XBee device to initialize.
	 */
	private void initializeXBeeDevice(final XBeeDevice device) {
		// Perform device test.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				GenericXBeeProgressDialog pd = new GenericXBeeProgressDialog(
						NetworkPluginUI.getStandardDisplay().getActiveShell(), "Initializing device data", 3, false);
				try {
					pd.run(true, false, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							// -1 is IProgressMonitor.UNKNOWN, so the progress is shown as
							// indeterminate.
							monitor.beginTask(NLS.bind("Initializing {0} device data", device.getNodeIdentifier()), -1);

							// Any XBeeException is absorbed here, and the monitor is still marked
							// done. The local device is opened for the read only, as the other
							// remote operations do (a finished scan has closed it).
							String connectionID = String.format("Initialize %s", device.get64bitAddress());
							try {
								XBeeAddon.getXBeeConnectionsManager().connectDevice(device, connectionID);
								// Reset the 16-bit address to 0xFFFE.
								device.set16bitAddress(new XBee16BitAddress("0xFFFE"));
								// Now, initialize the device parameters.
								device.initializeParameters();
							} catch (XBeeException xe) {
								// The placeholder identifier is set only when the node has none,
								// so a known identifier is kept.
								if (getNode().getNodeId() == null) {
									device.setNodeIdentifier("Could not initialize device");
								}
							} finally {
								XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, connectionID, false);
							}

							monitor.done();
						}
					});
				} catch (InvocationTargetException e) {
					// Failures of the dialog run are printed only in debug mode; otherwise nothing
					// is reported.
					if (NetworkPluginUI.getDefault().isDebugging())
						e.printStackTrace();
				} catch (InterruptedException e) {
					if (NetworkPluginUI.getDefault().isDebugging())
						e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Open the XBee devices configuration perspective, adds the node as a
	 * device and selects it.
	 */
	public void openDeviceConfiguration() {
		XBeeDevicesManager xBeeDevicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		String nodeId = getNode().getNodeId() == null ? getNode().getAddress() : getNode().getNodeId();

		// Both lookups run before the reachability check, so getNodeDevice() may create and cache
		// a remote device even when this method then returns early.
		XBeeDevice xbeeDevice = getLocalNodeDevice();
		XBeeDevice nodeDevice = getNodeDevice();

		// If the node is not the local node and it is not reachable, do not
		// continue and show the user the proper error message.
		if (!getNode().isLocalNode() && !getNode().isReachable()) {
			// An unreachable remote node gets the initialize message under the "Unreachable
			// device" title.
			XctungPlugin.openError(ERROR_TITLE_UNREACHABLE, NLS.bind(ERROR_INITIALIZE_MSG, nodeId));
			return;
		}

		if (nodeDevice == null && xbeeDevice == null) {
			XctungPlugin.openError(ERROR_TITLE_UNREACHABLE, NLS.bind(ERROR_ADDING_DEVICE, nodeId));
			return;
		}

		if (nodeDevice == null) {
			XctungPlugin.openError(ERROR_TITLE_INITIALIZE, NLS.bind(ERROR_INITIALIZE_MSG, nodeId));
			return;
		}

		// Check node parameters already read.
		if (!nodeDevice.isInitialized())
			initializeXBeeDevice(nodeDevice);

		// If it is a cellular device, check by IMEI address instead of 64-bit
		// address.
		XBeeDevice retrievedDevice = null;
		// Cellular devices are keyed by IMEI instead of by 64-bit address.
		if (xbeeDevice != null && xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR)
			retrievedDevice = xBeeDevicesManager.getRemoteXbeeDevice(xbeeDevice, nodeDevice.getIMEIAddress());
		else if (xbeeDevice != null)
			retrievedDevice = xBeeDevicesManager.getRemoteXbeeDevice(xbeeDevice, nodeDevice.get64bitAddress());

		// If the node device is remote and not known yet, add it to known
		// devices.
		if (nodeDevice != null && nodeDevice.isRemote() && retrievedDevice == null) {
			// Only remote devices not already registered under the local device are added, so no
			// duplicates are created.
			xBeeDevicesManager.addRemoteXBeeDevice(xbeeDevice, nodeDevice);
		}

		// The local selection is cleared before the perspective switch, and the selection is set
		// again only after it.
		xBeeDevicesManager.selectLocalXBeeDevice(null);

		// Switch to configuration perspectives with the corresponding local.
		XctungPlugin.executeCommand("com.pelviza.xctung.commands.switchPerspectiveCommand",
				"com.pelviza.xctung.commandParameters.perspectiveIDParameter",
				"com.pelviza.xctung.perspectives.configurationPerspective");

		// If its a remote device, select it.
		if (nodeDevice.isRemote())
			xBeeDevicesManager.selectRemoteXBeeDevice(xbeeDevice, nodeDevice);
		else
			// Selects itself as local.
			xBeeDevicesManager.selectLocalXBeeDevice(nodeDevice);

	}

	/**
	 * Updates this nodes figure with the provided model.
	 * 
	 * @param node
	 *            the node to apply.
	 */
	public void updateNode(Node node) {
		// Only the model is replaced. The layout chosen from the previous protocol and the cached
		// devices stay as they were, and nothing is repainted until doUpdateFigure() is called.
		this.node = node;
	}
}
