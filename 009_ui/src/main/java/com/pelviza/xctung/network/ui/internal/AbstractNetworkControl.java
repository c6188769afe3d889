package com.pelviza.xctung.network.ui.internal;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.core.INetworkListener;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.utils.ImageFormatConverter;
import com.pelviza.xctung.network.ui.views.NetworkView;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.widgets.searchnodes.SearchFilter;
import com.pelviza.xctung.uicomponents.widgets.searchnodes.SearchNodesInterface;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Subclasses supply the toolbar, viewer, utility tools and input. The constructor calls these
 * abstract methods, so subclass overrides run before the subclass's own field initializers.
 */
public abstract class AbstractNetworkControl extends Composite implements INetworkListener, SearchNodesInterface {

	private static final String REMAINING_PREFIX = "Remaining: ";
	private static final String TOTAL_PREFIX = "Total: ";
	private static final String NETWORK_INFORMATION = "{0} node{1} [PAN ID: {2}] [CH: {3}] <{4}>";
	private static final String SCAN_INFORMATION = "Scan {0} (" + REMAINING_PREFIX + "{1} | " + TOTAL_PREFIX + "{2})";
	private static final String INIT_TIME = "00:00:00";

	// Extra information table columns.
	private static final String[] COLUMN_NAMES = {"Role", "Total", "Discovered", "Unreachable"};
	/**
	 * Parallel to COLUMN_NAMES and read at the same index, so all four column arrays must keep the
	 * same length and order. The label provider's column cases 0 to 3 also follow this order.
	 */
	private static final int[] COLUMN_WIDTHS = {30, 20, 20, 20};
	private static final int[] COLUMN_WEIGHTS = {15, 10, 10, 10};
	private static final int[] COLUMN_ALIGNMENTS = {SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT};
	private static final boolean[] COLUMN_RESIZABLE = {true, true, true, true};

	private final static int REFRESH_LAYOUT_DELAY = 100;

	// Variables.
	private XBeeDevice xbeeDevice;
	private Network network;
	private StructuredViewer viewer;
	private ExpandableComposite extraInfoComposite;
	private Label scanInfoLabel;
	private NetworkView networkView;

	private TableViewer nodeInfoTable;
	private Hashtable<XBeeDeviceType, NodeTypeInfo> nodeInfoMap;

	/**
	 * A java.util.Timer runs its tasks on its own background thread, not on the display thread.
	 */
	private Timer refreshLayoutTimer = new Timer();
	private TimerTask refreshLayoutTask;

	/**
	 * Constructor.
	 * 
	 * @param parent Parent Composite.
	 * @param bar ToolBar where this control is added.
	 * @param xbeeDevice XBeeDevice that belongs to the network.
	 * @param networkView Network View instance that contains this component.
	 */
	public AbstractNetworkControl(Composite parent, ToolBar bar, XBeeDevice xbeeDevice, NetworkView networkView) {
		// The number 2064 is passed to the parent constructor as this composite's style bits.
		super(parent, 2064);

		this.xbeeDevice = xbeeDevice;
		this.networkView = networkView;

		setBackground(ColorsPalette.COLOR_WHITE.getColor());
		GridLayout gLayout = new GridLayout(1, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		setLayout(gLayout);

		createToolBar(this);
		viewer = createViewer(this);

		// Create expandable composite.
		extraInfoComposite = new ExpandableComposite(this, SWT.NONE,
				ExpandableComposite.TWISTIE | ExpandableComposite.NO_TITLE_FOCUS_BOX);
		extraInfoComposite.setFont(FontsPalette.FONT_STANDARD.getFont());
		extraInfoComposite.setExpanded(false);
		extraInfoComposite.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
		extraInfoComposite.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				layout();
				// Only expanding schedules work. The immediate layout() above runs before the
				// expansion has settled, so a second layout follows REFRESH_LAYOUT_DELAY ms later.
				if (e.getState()) {
					if (refreshLayoutTask != null)
						refreshLayoutTask.cancel();
					if (refreshLayoutTimer != null)
						refreshLayoutTimer.purge();

					// Create a timer to refresh the layout if the control is expanded (expansion
					// has not done yet).
					if (refreshLayoutTimer == null)
						refreshLayoutTimer = new Timer();
					// A cancelled TimerTask cannot be scheduled again (Timer.schedule throws
					// IllegalStateException), so each expansion gets a fresh task.
					refreshLayoutTask = declareRefreshLayoutTask();
					refreshLayoutTimer.schedule(refreshLayoutTask, REFRESH_LAYOUT_DELAY);
				}
			}
		});

		// Create text client for the expandable composite used to show scan information.
		Composite textClient = new Composite(extraInfoComposite, SWT.NONE);
		textClient.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gLayoutTextClient = new GridLayout(2, false);
		gLayoutTextClient.marginHeight = 0;
		textClient.setLayout(gLayoutTextClient);

		// Create scan time Label.
		scanInfoLabel = new Label(textClient, SWT.NONE);
		scanInfoLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		scanInfoLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Assign the text client to the expandable composite.
		extraInfoComposite.setTextClient(textClient);

		// Create the composite that will be used as the client.
		extraInfoComposite.setClient(createExtraInfoPane(extraInfoComposite));

		// Add utility tools and dynamically resize the created toolbar.
		addUtilityTools(bar);
		// Once the utility tools are added, the toolbar's parent is resized to its preferred
		// height at its current width. The grandparent is then laid out again to pick up the new
		// size.
		bar.getParent().setSize(bar.getParent().getSize().x, 
				bar.getParent().computeSize(bar.getParent().getSize().x, -1).y);
		bar.getParent().getParent().layout();

		// This must stay last because it uses nodeInfoTable and the subclass viewer created above.
		initialize();
	}

	/**
	 * Creates the expand/collapse pane.
	 * 
	 * @param parent The parent composite.
	 * @return Created pane.
	 */
	private Composite createExtraInfoPane(Composite parent) {
		// Create pane.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gLayout = new GridLayout(1, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		composite.setLayout(gLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Create the table to show nodes information.
		nodeInfoTable = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		nodeInfoTable.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		nodeInfoTable.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		nodeInfoTable.getTable().setHeaderVisible(true);
		nodeInfoTable.getTable().setLinesVisible(false);

		// Set the table layout.
		TableLayout layout = new TableLayout();
		nodeInfoTable.getTable().setLayout(layout);
		nodeInfoTable.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Columns.
		TableViewerColumn[] columns = new TableViewerColumn[COLUMN_NAMES.length];
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			columns[i] = new TableViewerColumn(nodeInfoTable, SWT.NONE);
			columns[i].getColumn().setText(COLUMN_NAMES[i]);
			columns[i].getColumn().setMoveable(true);
			columns[i].getColumn().setAlignment(COLUMN_ALIGNMENTS[i]);
			layout.addColumnData(new ColumnWeightData(COLUMN_WEIGHTS[i], COLUMN_WIDTHS[i], COLUMN_RESIZABLE[i]));
		}

		// Content and label providers.
		nodeInfoTable.setContentProvider(ArrayContentProvider.getInstance());
		// Null elements sort first. Otherwise rows are ordered alphabetically by device type name.
		nodeInfoTable.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 == null && e2 == null)
					return 0;
				if (e1 == null && e2 != null)
					return -1;
				if (e1 != null && e2 == null)
					return 1;

				NodeTypeInfo nodeTypeInfo1 = (NodeTypeInfo) e1;
				NodeTypeInfo nodeTypeInfo2 = (NodeTypeInfo) e2;
				return nodeTypeInfo1.getType().getName().compareTo(nodeTypeInfo2.getType().getName());
			}
		});
		nodeInfoTable.setLabelProvider(new ITableLabelProvider() {
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (!(element instanceof NodeTypeInfo)) return null;
				NodeTypeInfo info = ((NodeTypeInfo) element);
				switch (columnIndex) {
				default:
					return null;
				case 0:
					return info.getType().getName();
				case 1:
					return info.getTotal() + "";
				case 2:
					return info.getDiscovered() + "";
				case 3:
					return info.getUnreachable() + "";
				}
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				if (!(element instanceof NodeTypeInfo)) return null;
				NodeTypeInfo info = ((NodeTypeInfo) element);
				switch (columnIndex) {
				default:
					return null;
				case 0:
					// Only the Role column shows an icon.
					return XBeePluginUI.getDefault().getXBeeNetworkDeviceTypeImage24(info.getType(), true);
				}
			}
		});

		return composite;
	}

	/**
	 * Modifies the text showed in the extra information composite.
	 * 
	 * @param info Text to be set. 
	 */
	protected void setNetworkInfo(String info) {
		if (extraInfoComposite == null || extraInfoComposite.isDisposed())
			return;
		extraInfoComposite.setText(info);
		extraInfoComposite.layout();
		layout();
	}

	/**
	 * Modifies the text showed in the scan information label.
	 * 
	 * @param info Text to be set. 
	 */
	protected void setScanInfo(String info) {
		if (scanInfoLabel == null || scanInfoLabel.isDisposed())
			return;
		scanInfoLabel.setText(info);
		// The label is packed to its new text and the composite is laid out again, so a longer
		// time string is not clipped.
		scanInfoLabel.pack(true);
		extraInfoComposite.layout();
	}

	/**
	 * Returns the status for this network control.
	 * 
	 * @param status Status to be modified, if any.
	 * 
	 * @return The network control status.
	 */
	public NetworkControlStatus getStatus(NetworkControlStatus status) {
		if (status == null)
			status = new NetworkControlStatus();
		status.setSelectedNodes(getNetwork().getSelectedNodes());
		status.setExtraInfoPaneExpanded(extraInfoComposite.isExpanded());
		status.setNodeTypeInfos(nodeInfoMap);
		return status;
	}

	/**
	 * Applies the given status to this network control.
	 * 
	 * @param status Status to be applied.
	 */
	public void applyStatus(NetworkControlStatus status) {
		if (status == null)
			return;
		getViewer().setSelection(new StructuredSelection(status.getSelectedNodes()));
		// The table input is reset to the new map's values. updateExtraNetworkInformation later
		// looks up every XBeeDeviceType in this map, so the restored map needs an entry for each
		// type.
		nodeInfoMap = status.getNodeTypeInfos();
		nodeInfoTable.setInput(nodeInfoMap.values());
		extraInfoComposite.setExpanded(status.isExtraInfoPaneExpanded());
	}

	/**
	 * Creates the tool bar for the Composite.
	 * 
	 * @param parent Parent Composite.
	 */
	protected abstract void createToolBar(Composite parent);

	/**
	 * Returns the viewer of this component.
	 * 
	 * @return The Control's viewer.
	 */
	public StructuredViewer getViewer() {
		return viewer;
	}

	/**
	 * Creates the Composite's viewer.
	 * 
	 * @param parent Parent Composite.
	 */
	protected abstract StructuredViewer createViewer(Composite parent);

	/**
	 * Adds the utility tools at the end of the toolbar.
	 * 
	 * @param bar The ToolBar where the utility tools are added.
	 */
	protected abstract void addUtilityTools(ToolBar bar);

	/**
	 * Initializes the content of the control with the given network instance.
	 * 
	 * @param input New input - network.
	 */
	public abstract void setInput(Object input);

	/**
	 * Creates an image of the Composite's viewer at the moment this method is invocated.
	 * 
	 * @param filename Path to store the generated image file.
	 * 
	 * @return {@code true} if image was sucessfully generated, {@code false} otherwise.
	 */
	public abstract boolean captureScreenshot(String filename);

	/**
	 * Refresh the Composite's viewer.
	 */
	public abstract void refresh();

	/**
	 * Exports the current network as a Comma-Separated Values file.
	 * 
	 * @param file Path where the generated CSV file will be stored.
	 */
	public void exportTable(final String file) {
		// Get the network.
		Network network = getNetwork();
		// With no network, no file is created.
		if (network == null)
			return;

		BufferedWriter bw = null;
		try {
			// Create file.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

			// Columns.
			bw.write("MAC,Role,Network Address,Parent,Last scan,Connections\r\n");

			// Nodes info.
			Node currentNode = null;
			for (Object obj : network.getNodeList()) {
				currentNode = (Node) obj;
				bw.write(currentNode.getAddress());
				bw.write(",");
				// Spaces in the role name become underscores, for example "End Device" becomes
				// "End_Device".
				bw.write(currentNode.getDeviceRole().getName().replace(" ", "_"));
				bw.write(",");
				bw.write(currentNode.get16bitAddress());
				bw.write(",");
				// Nodes without a parent leave the Parent field empty but still write the
				// separator, so every row keeps six columns.
				if (currentNode.getParent() != null)
					bw.write(currentNode.getParent().getAddress());
				bw.write(",");
				bw.write(String.valueOf(currentNode.getScanCounter()));
				bw.write(",");
				bw.write(currentNode.getConnectionsString());
				bw.write("\r\n");
			}
		} catch (IOException e) { 
			// An I/O error is only printed. The stream is still closed, and whatever was written
			// before the error stays in the file.
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) { /* Ignore. */ }
			}
		}
	}

	/**
	 * Highlights all graph nodes whose name/address matches the given pattern.
	 * 
	 * @param pattern Pattern to search.
	 * @param filter Search filter being applied.
	 * 
	 * @return {@code true} if at least one node is found, {@code false} otherwise.
	 */
	public boolean highlightNodes(Pattern pattern, SearchFilter filter) {
		// Clear highlighted nodes.
		unHighlightNodes();
		// Previous highlights are cleared first, so a null pattern or no match leaves no node
		// highlighted.
		if (pattern == null)
			return false;

		List<Node> foundNodes = getNodesByPattern(getNetwork(), pattern, filter);
		if (foundNodes == null || foundNodes.size() == 0)
			return false;

		return highlightNodes(foundNodes);
	}

	/**
	 * Returns the list of nodes that matches the given pattern.
	 * 
	 * @param network Objective network.
	 * @param pattern Pattern to search.
	 * @param filter Search filter being applied.
	 * 
	 * @return List of nodes matching the given pattern.
	 */
	private List<Node> getNodesByPattern(Network network, Pattern pattern, SearchFilter filter) {
		List<Node> nodes = new ArrayList<Node>(0);
		for (Object obj : network.getNodeList()) {
			Node n = (Node) obj;
			String attribute = "";
			switch (filter) {
			case MAC:
				attribute = n.getAddress(); 
				break;
			case SH:
				// The MAC string is split in half: SH takes the first half and SL the second. For
				// a 16-character address each half is 8 characters. With 15 characters, SH gets 7
				// and SL gets 8.
				attribute = n.getAddress().substring(0, n.getAddress().length()/2);
				break;
			case SL:
				attribute = n.getAddress().substring(n.getAddress().length()/2);
				break;
			case NI:
				attribute = n.getNodeId();
				break;
			// MY and NA both search the 16-bit network address.
			case MY:
			case NA:
				attribute = n.get16bitAddress();
				break;
			default:
				break;
			}
			// With any other filter the attribute stays "" and is still passed to the filter's
			// matcher.
			if (filter.stringMatches(attribute, pattern))
				nodes.add(n);
		}
		return nodes;
	}

	/**
	 * Un-highlight all highlighted nodes.
	 */
	public abstract void unHighlightNodes();

	/**
	 * Highlights the given {@code Node} list.
	 * 
	 * @param nodes List of nodes to highlight.
	 * 
	 * @return {@code true} if all nodes are highlighted properly, {@code false} otherwise.
	 */
	protected abstract boolean highlightNodes(List<Node> nodes);

	/**
	 * Discover this XBee network.
	 * 
	 * @param updateUI Whether the UI should be updated after the discovering process finishes.
	 */
	public void discoverNetwork(boolean updateUI) {
		getNetwork().discover(updateUI, true);
	}

	/**
	 * Saves the given image to a file, disposing the GC and the image afterwards.
	 *
	 * @param file Path where the generated image will be stored.
	 * @param gc GC where the image is drawn.
	 * @param image The image to draw.
	 * 
	 * @return {@code true} if the screenshot is successfully captured, {@code false} otherwise.
	 */
	protected boolean captureScreenshot(String file, GC gc, Image image) {
		File f = new File(file);
		File parent = f.getParentFile();
		// Missing directories are created so the save does not fail on a new path.
		if (parent != null)
			parent.mkdirs();
		try {
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			// The image format comes from the text after the last '.', for example "net.png" gives
			// "png". Without a '.', lastIndexOf returns -1 and the whole path is passed as the
			// type.
			int index = file.lastIndexOf('.');
			String type = file.substring(index + 1);
			loader.save(file, ImageFormatConverter.imageTypeOf(type));
			return true;
		} catch (Exception e) {
			File app = f.getAbsoluteFile();
			if (app.exists())
				try {
					// On failure the file is only marked for deletion when the JVM exits, not
					// removed now.
					app.deleteOnExit();
				} catch (Exception e2) { /* Ignore */ }
			return false;
		} finally {
			// gc and image are always disposed here, so callers must not use them after this call.
			// gc must be non-null.
			gc.dispose();
			if (image != null) image.dispose();
		}
	}

	// ==============================================================================================

	/**
	 * Returns the {@code XBeeDevice} of this network. 
	 * 
	 * @return The network's {@code XBeeDevice}.
	 */
	protected XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}

	/**
	 * Returns the network associated with this controller's visualizer.
	 * 
	 * @return The associated network.
	 */
	protected Network getNetwork() {
		// The network is looked up once and cached. A null result is looked up again on the next
		// call.
		if (network == null)
			network = NetworkPluginUI.getDefault().getNetworksPerspectiveManager().getNetwork(xbeeDevice);
		return network;
	}

	/**
	 * Initializes the network control.
	 */
	protected void initialize() {
		// Initialize map.
		nodeInfoMap = new Hashtable<XBeeDeviceType, NodeTypeInfo>(0);
		// There is one entry per XBeeDeviceType, so nodeInfoMap.get(type) in
		// updateExtraNetworkInformation always finds an entry. The table input is the map's live
		// values view, so refresh() shows updated counts.
		for (XBeeDeviceType type : XBeeDeviceType.values())
			nodeInfoMap.put(type, new NodeTypeInfo(type));
		nodeInfoTable.setInput(nodeInfoMap.values());

		// Initialize viewer.
		setInput(getNetwork());
		getNetwork().addNetworkListener(this);

		// Update information.
		updateNetworkDiscoveryStatus(null);
		updateScanInfoLabel(null);
	}

	/**
	 * Updates the extra information label with the generic information of the network.
	 * 
	 * @param status Current status to be displayed in the label.
	 */
	protected void updateNetworkInfoLabel(String status) {
		// A null status means the network's current scan status is shown.
		if (status == null)
			status = network.getCurrentScanStatus();
		int nodesNumber = getNetwork().getNumberOfNodes();
		// The plural suffix is empty only for exactly one node: "0 nodes", "1 node", "2 nodes".
		setNetworkInfo(NLS.bind(NETWORK_INFORMATION, new String[] {nodesNumber + "", nodesNumber != 1?"s":"", getNetwork().getPanId(), getNetwork().getChannel(), status}));
	}
	
	/**
	 * Updates the extra information label with the scan information of the network.
	 * 
	 * @param remainingScanTime Remaining scan time to be shown.
	 */
	protected void updateScanInfoLabel(Long remainingScanTime) {
		String scanRemainingTime = INIT_TIME;
		String scanTotalTime = INIT_TIME;

		// A null argument means the remaining time is read from the network. A given value is
		// shown only once a scan has started; otherwise the label keeps 00:00:00.
		if (remainingScanTime == null)
			scanRemainingTime = getTimeString(new Long(network.getScanRemainingTime()));
		else if (getNetwork().getScanStarDate() > 0)
			scanRemainingTime = getTimeString(remainingScanTime);

		if (getNetwork().getScanStarDate() > 0) {
			// If the discover process is not finished the current time is used instead of stop date.
			long startDate = networkView.getStartDate();
			long stopDate = networkView.getStopDate();
			// A stop date of -1 means the scan is still running, so the elapsed time is measured
			// up to now. A start date of -1 makes the total 00:00:00. For example, start 1000 at
			// now 61000 gives 60000 ms, shown as "00:01:00".
			if (stopDate == -1)
				stopDate = System.currentTimeMillis();
			if (startDate == -1)
				startDate = stopDate;
			scanTotalTime = getTimeString(stopDate - startDate);
		}
		setScanInfo(NLS.bind(SCAN_INFORMATION, new String[] {getNetwork().getScanCounter() + "", scanRemainingTime, scanTotalTime}));
	}

	/**
	 * Updates the extra network information.
	 */
	protected void updateExtraNetworkInformation() {
		// Calculate nodes' information.
		for (XBeeDeviceType type : XBeeDeviceType.values()) {
			Vector<Node> nodes = getNetwork().getNodes(type);
			NodeTypeInfo info = nodeInfoMap.get(type);
			info.setTotal(nodes.size());
			int counter = 0;
			// "Discovered" counts nodes whose scan counter equals the network's current counter,
			// meaning they were seen in the latest scan. With current counter 3 and nodes at 3, 3
			// and 2, the count is 2.
			for (Node node : nodes)
				if (node.getScanCounter() == getNetwork().getScanCounter())
					counter++;
			info.setDiscovered(counter);
			counter = 0;
			for (Node node : nodes)
				if (!node.isReachable())
					counter++;
			info.setUnreachable(counter);
		}

		// Refresh the table.
		if (nodeInfoTable != null && !nodeInfoTable.getTable().isDisposed())
			nodeInfoTable.refresh(true);
	}

	/**
	 * Returns the time string representation.
	 * 
	 * @param time Time to be converted.
	 * 
	 * @return Time string representation.
	 */
	private String getTimeString(long time) {
		// Milliseconds become H:MM:SS with each part padded to two digits. For example, 3725000 ms
		// gives "01:02:05". Hours are not wrapped at 24, so 90000000 ms gives "25:00:00".
		long t = time/(long)1000;
		long s = t%(long)60;
		long m = (t/(long)60)%(long)60;
		long h = (t/(long)60)/(long)60;

		String hours = h + "";
		String minutes = m + "";
		String seconds = s + "";

		if (hours.length() == 1)
			hours = "0" + hours; 
		if (minutes.length() == 1)
			minutes = "0" + minutes; 
		if (seconds.length() == 1)
			seconds = "0" + seconds; 

		return hours + ":" + minutes + ":" + seconds; 
	}

	/**
	 * Returns the task to refresh the layout.
	 * 
	 * @return The task to refresh the layout.
	 * 
	 * @see #refreshLayoutTimer
	 */
	private TimerTask declareRefreshLayoutTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// The timer thread must not touch SWT widgets, so layout() is run on the display
				// thread. syncExec blocks the timer thread until the layout is done.
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						layout();
					}
				});
			}
		};
	}

	// ==============================================================================================
	// OVERRIDING METHODS.
	// ==============================================================================================

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	@Override
	public void dispose() {
		// The listener is removed so the network stops calling back into a disposed control.
		if (getNetwork() != null)
			getNetwork().removeNetworkListener(this);
		if (refreshLayoutTimer != null) {
			refreshLayoutTimer.cancel();
			refreshLayoutTimer = null;
		}
		super.dispose();
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.INetworkListener#updateNetworkInfo() 
	 */
	public void updateNetworkInfo() {
		// Network callbacks are run on the display thread, and the calling thread waits until the
		// labels and table are updated.
		NetworkPluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				updateNetworkInfoLabel(null);
				updateExtraNetworkInformation();
			}
		});
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.INetworkListener#updateScanInfo(java.lang.Long)
	 */
	@Override
	public void updateScanInfo(final Long remainingScanTime) {
		NetworkPluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				updateScanInfoLabel(remainingScanTime);
			}
		});
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.INetworkListener#updateNetworkDiscoveryStatus(java.lang.String)
	 */
	public void updateNetworkDiscoveryStatus(final String status) {
		NetworkPluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				updateNetworkInfoLabel(status);
			}
		});
	}

	/**
	 * This class contains information about the node types present in the network graph.
	 * 
	 */
	class NodeTypeInfo {
		// Variables.
		private XBeeDeviceType type;
		
		private int total;
		private int discovered;
		private int unreachable;

		/**
		 * Constructor.
		 * 
		 * @param type Node type.
		 */
		public NodeTypeInfo(XBeeDeviceType type) {
			this.type = type;
			total = 0;
			discovered = 0;
			unreachable = 0;
		}

		/**
		 * Gets the node type.
		 * 
		 * @return Node type.
		 */
		public XBeeDeviceType getType() {
			return type;
		}
		
		/**
		 * Gets the total number of nodes of this type in the network.
		 * 
		 * @return Total number of nodes.
		 */
		public int getTotal() {
			return total;
		}
		
		/**
		 * Gets the number of discovered nodes of this type in the last network scan.
		 * 
		 * @return Number of discovered nodes.
		 */
		public int getDiscovered() {
			return discovered;
		}
		
		/**
		 * Gets the number of unreachable nodes of this type in the network.
		 * 
		 * @return Number of unreachable nodes.
		 */
		public int getUnreachable() {
			return unreachable;
		}
		
		/**
		 * Sets the total number of nodes of this type in the network.
		 * 
		 * @param total Total number of nodes.
		 */
		public void setTotal(int total) {
			this.total = total;
		}
		
		/**
		 * Sets the number of discovered nodes of this type in the last network scan.
		 * 
		 * @param discovered Number of discovered nodes.
		 */
		public void setDiscovered(int discovered) {
			this.discovered = discovered;
		}
		
		/**
		 * Sets the number of unreachable nodes of this type in the network.
		 * 
		 * @param unreachable Number of unreachable nodes.
		 */
		public void setUnreachable(int unreachable) {
			this.unreachable = unreachable;
		}
	}
}
