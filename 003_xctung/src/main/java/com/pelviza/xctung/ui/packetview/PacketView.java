package com.pelviza.xctung.ui.packetview;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.InvalidPacket;
import com.pelviza.xbee.packet.dual.MetaFrameRxPacket;
import com.pelviza.xbee.packet.dual.MetaFrameTxPacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * This class represents a packet viewer that allows to display the information of an XBee packet in a pretty-like 
 * form.
 *
 */
public final class PacketView extends Composite {
	
	// Constants.
	private static final int UI_UPDATE_DELAY = 200; // Miliseconds
	
	/**
	 * Pending refresh task; `scheduleRefresh` cancels it and replaces it on every call.
	 */
	private TimerTask refreshTask;
	
	/**
	 * True only after `show` has built the widgets for a non-null packet, until the next `clear`.
	 * `ResizeListener` checks it so refreshes never run against an empty view.
	 */
	boolean built = false;
	
	/**
	 * Created on the first `scheduleRefresh` and then reused. A `java.util.Timer` runs its tasks
	 * on its own background thread, not on the SWT UI thread.
	 */
	private Timer timer = null;
	
	ScrolledComposite scroll;					// Widget that contains the whole XBee packet information.
	Composite contentComposite;					// Widget that contains the XBee packet information.
	Composite parametersComposite;				// Widget that contains the XBee packet parameters.
	CLabel headerLabel;							// Widget that contains the XBee packet type.
	Label separator;							// Widget that contains the separator line.
	Label spacerLabel;							// Widget that contains a blank line.
	Text prettyText;							// Widget that contains the pretty-formatted packet.
	Text hexText;								// Widget that contains the HEX received data.
	Text asciiText;								// Widget that contains the ASCII received data.
	Button copyButton;							// Widget that allows to copy the packet information.
	
	/**
	 * Plain-text copy of what is shown, built alongside the widgets. It is null while nothing is
	 * shown.
	 */
	String packetInfo;							// String that contains the packet information.
	
	/**
	 * One shared instance, added to most widgets, so a click anywhere moves focus to the scrolled
	 * composite.
	 */
	private MouseListener focusListener = new ScrollFocusListener(this);
					
	/**
	 * Class constructor. Instantiates a new {@code PacketView} with the given parent.
	 * 
	 * @param parent The parent for this {@code PacketView}.
	 */
	public PacketView(Composite parent) {
		super(parent, SWT.NONE);
		
		// Create the layout for this composite.
		GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		
		// Configure the layout of this composite.
		this.setLayout(mainLayout);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.setBackground(this.getParent().getBackground());
		// Forces children to paint with this composite's background instead of their own.
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Create the scrolled composite.
		scroll = new ScrolledComposite(this, SWT.V_SCROLL | SWT.BORDER);
		
		// Create the layout for the scrolled composite.
		GridLayout detailsLayout = new GridLayout(1, false);
		detailsLayout.verticalSpacing = 0;
		detailsLayout.horizontalSpacing = 0;
		detailsLayout.marginWidth = 0;
		detailsLayout.marginHeight = 0;
		
		// Configure the layout of the scrolled composite.
		scroll.setLayout(detailsLayout);
		scroll.setLayoutData(new GridData(GridData.FILL_BOTH));
		scroll.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		scroll.setBackgroundMode(SWT.INHERIT_FORCE);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		// Scrolls automatically so that a control gaining focus becomes visible.
		scroll.setShowFocusedControl(true);
		// Every resize after a packet is built reschedules the minimum-height calculation.
		scroll.addControlListener(new ResizeListener(this));
		
		// Create the composite to contain the content.
		contentComposite = new Composite(scroll, SWT.NONE);
		
		// Create the layout for this composite.
		GridLayout contentLayout = new GridLayout(2, false);
		contentLayout.marginHeight = 5;
		contentLayout.marginWidth = 5;
		contentLayout.horizontalSpacing = 0;
		
		// Configure the layout of the content composite
		contentComposite.setLayout(contentLayout);
		// Spans both columns of the two-column layout.
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		contentComposite.setBackground(contentComposite.getParent().getBackground());
		contentComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		contentComposite.addMouseListener(focusListener);
		scroll.setContent(contentComposite);
		
		// One arrow step on the vertical bar scrolls 10 pixels.
		scroll.getVerticalBar().setIncrement(10);
	}
	
	/**
	 * Show an XBeePacket in the packets viewer.
	 * <p>The previous view will be disposed.</p>
	 * <p>If it is {@code null}, it will only dispose the previous view.</p>
	 *  
	 * @param packet the packet to be shown in the viewer.
	 * @param mode the XBee operating mode.
	 */
	public final void show(final XBeePacket packet, final XBeeMode mode) {
		// Dispose the previous view.
		this.clear();
		
		// Collects the text later stored in `packetInfo`. A null packet returns after `clear`,
		// leaving `built` false and `packetInfo` null.
		StringBuilder text = new StringBuilder();
		if (packet == null)
			return;
		
		// Create the header label with the packet type.
		headerLabel = new CLabel(contentComposite, SWT.LEFT);
		GridData pTypeData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		headerLabel.setLayoutData(pTypeData);
		headerLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		headerLabel.setForeground(ColorsPalette.COLOR_WHITE.getColor());
		headerLabel.setBackground(ColorsPalette.COLOR_GRAY_CORPORATIVE.getColor());

		// Meta frames show the network index 1-based (index 0 reads "N1") plus the embedded frame
		// type. The casts rely on the API ID matching the class.
		if (packet instanceof XBeeAPIPacket && ((XBeeAPIPacket)packet).getAPIID() == XBeeAPIType.META_FRAME_TX) {
			MetaFrameTxPacket metaPacket = (MetaFrameTxPacket)packet;
			headerLabel.setText(((XBeeAPIPacket)packet).getAPIID().getName() +
					" - " + "N" + (metaPacket.getNetworkIndex() + 1) + " - " 
							+ metaPacket.getEmbeddedFrame().getAPIID().getName());
			text.append(((XBeeAPIPacket)packet).getAPIID().getName() +
					" - " + "N" + (metaPacket.getNetworkIndex() + 1) + " - " 
							+ metaPacket.getEmbeddedFrame().getAPIID().getName());
		} else if (packet instanceof XBeeAPIPacket && ((XBeeAPIPacket)packet).getAPIID() == XBeeAPIType.META_FRAME_RX) {
			MetaFrameRxPacket metaPacket = (MetaFrameRxPacket)packet;
			headerLabel.setText(((XBeeAPIPacket)packet).getAPIID().getName() + 
					" - " + "N" + (metaPacket.getNetworkIndex() + 1) + " - " 
							+ metaPacket.getEmbeddedFrame().getAPIID().getName());
			text.append(((XBeeAPIPacket)packet).getAPIID().getName() + 
					" - " + "N" + (metaPacket.getNetworkIndex() + 1) + " - " 
							+ metaPacket.getEmbeddedFrame().getAPIID().getName());
		} else if (packet instanceof XBeeAPIPacket && ((XBeeAPIPacket)packet).getAPIID() != null) {
			headerLabel.setText(((XBeeAPIPacket)packet).getAPIID().getName());
			text.append(((XBeeAPIPacket)packet).getAPIID().getName());
		} else if (packet instanceof InvalidPacket) {
			headerLabel.setText("Invalid frame");
			text.append("Invalid frame");
		} else {
			headerLabel.setText("Unknown frame");
			text.append("Unknown frame");
		}
		headerLabel.addMouseListener(focusListener);
		
		// Create the label with the operating mode.
		CLabel modeInfoLabel = new CLabel(contentComposite, SWT.LEFT);
		modeInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		modeInfoLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		modeInfoLabel.setForeground(ColorsPalette.COLOR_WHITE.getColor());
		modeInfoLabel.setBackground(ColorsPalette.COLOR_GRAY_CORPORATIVE.getColor());
		// `mode` must not be null; its name is read here and again below.
		modeInfoLabel.setText(" (" + mode.getName() + ")");
		modeInfoLabel.addMouseListener(focusListener);
		text.append(" (" + mode.getName() + ")" + "\n");
		text.append("\n");
		
		// Get the pretty packet information.
		String prettyString = "";
		// Only `API` and `API_ESCAPE` fill this. Any other mode leaves it empty, so the pretty
		// text and its copy line are blank.
		if (mode == XBeeMode.API)
			prettyString = packet.toString();
		else if (mode == XBeeMode.API_ESCAPE)
			prettyString = HexUtils.byteArrayToHexString(packet.generateByteArrayEscaped());
		// Same formatting as the pretty text widget, so the copied text matches the screen.
		text.append(HexUtils.prettyHexString(prettyString) + "\n");
		text.append("\n");
		
		prettyText = new Text(contentComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		GridData prettyData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		prettyText.setLayoutData(prettyData);
		prettyText.setFont(FontsPalette.FONT_9_MONO.getFont());
		prettyText.setText(HexUtils.prettyHexString(prettyString));
		prettyText.addMouseListener(new PrettyTextSelector(this));
		prettyText.addMouseListener(focusListener);
		
		spacerLabel = new Label(contentComposite, SWT.NONE);
		spacerLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		spacerLabel.addMouseListener(focusListener);
		
		// Create the parameters composite.
		parametersComposite = new Composite(contentComposite, SWT.NONE);
		GridLayout labelLayout = new GridLayout(1, false);
		labelLayout.marginHeight = 0;
		labelLayout.marginWidth = 0;
		parametersComposite.setLayout(labelLayout);
		GridData paramsData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		parametersComposite.setLayoutData(paramsData);
		parametersComposite.setBackground(parametersComposite.getParent().getBackground());
		parametersComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Populate the parameters composite.
		LinkedHashMap<String, String> parameters = packet.getParameters();
		// `LinkedHashMap` keeps insertion order, so parameters appear in the order the packet
		// supplies them.
		Iterator<String> itr = parameters.keySet().iterator();
		while(itr.hasNext()) {
			String parameterName = itr.next();
			CLabel cLabel = new CLabel(parametersComposite, SWT.NONE);
			cLabel.setLeftMargin(15);
			cLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			cLabel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			cLabel.setText(parameterName);
			cLabel.addMouseListener(focusListener);
			String parameterValue = parameters.get(parameterName);	
				
			// Data parameters are shown in both ASCII and HEX tabs.
			if(parameterName.equalsIgnoreCase("RF data") || parameterName.equalsIgnoreCase("Payload data")) {
				
				text.append(parameterName + " (HEX): " + parameterValue + "\n");
				// This copy line decodes every byte with the default charset, including zero
				// bytes. The ASCII tab uses `hexToAscii` instead, which skips them.
				text.append(parameterName + " (ASCII): " + new String(HexUtils.hexStringToByteArray(parameterValue.replace(" ", ""))) + "\n");

				String data = parameters.get(parameterName);
				TabFolder tabFolder = new TabFolder(parametersComposite, SWT.NONE);
				tabFolder.addMouseListener(focusListener);
				GridLayout gLayout = new GridLayout(1, false);
				gLayout.marginHeight = 0;
				gLayout.marginWidth = 0;
				tabFolder.setLayout(gLayout);
				GridData asciiData = new GridData(SWT.FILL, SWT.FILL, true, false);
				// The tab folder has a fixed 100-pixel height. The 15-pixel indent lines it up
				// with the parameter labels' left margin.
				asciiData.heightHint = 100;
				asciiData.horizontalIndent = 15;
				tabFolder.setLayoutData(asciiData);
				tabFolder.setBackground(tabFolder.getParent().getBackground());
				
				TabItem asciiTab = new TabItem(tabFolder, SWT.NONE);
				asciiTab.setText("ASCII");
				Composite asciiComposite;
				// On macOS the tab contents use subclasses whose `setBounds` does nothing.
				// Elsewhere they are plain composites.
				if (XctungPlugin.isMACOS())
					asciiComposite = new AsciiTabComposite(this, tabFolder, SWT.BORDER);
				else
					asciiComposite = new Composite(tabFolder, SWT.NONE);
				GridLayout contentLayout = new GridLayout(1, false);
				contentLayout.marginHeight = 5;
				contentLayout.marginWidth = 5;
				asciiComposite.setLayout(contentLayout);
				asciiComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
				asciiComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
				asciiComposite.setBackgroundMode(SWT.INHERIT_FORCE);
				asciiComposite.setData("NO_COLOR");
				
				// `asciiText` and `hexText` are fields, so with several data parameters they hold
				// the last one's widgets.
				asciiText = new Text(asciiComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
				GridData asciiTextlData = new GridData(SWT.FILL, SWT.FILL, true, true);
				asciiText.setLayoutData(asciiTextlData);
				asciiText.setFont(FontsPalette.FONT_9_MONO.getFont());
				asciiText.addMouseListener(new AsciiTextSelector(this));
				asciiTab.setControl(asciiComposite);
				
				TabItem hexTab = new TabItem(tabFolder, SWT.NONE);
				hexTab.setText("HEX");
				Composite hexComposite;
				if (XctungPlugin.isMACOS())
					hexComposite = new HexTabComposite(this, tabFolder, SWT.BORDER);
				else
					hexComposite = new Composite(tabFolder, SWT.NONE);
				GridLayout hexLayout = new GridLayout(1, false);
				hexLayout.marginHeight = 5;
				hexLayout.marginWidth = 5;
				hexComposite.setLayout(hexLayout);
				hexComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
				hexComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
				hexComposite.setBackgroundMode(SWT.INHERIT_FORCE);
				hexComposite.setData("NO_COLOR");
				
				hexText = new Text(hexComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
				GridData hexTextData = new GridData(SWT.FILL, SWT.FILL, true, true);
				hexText.setLayoutData(hexTextData);
				hexText.setText(data);
				hexText.setFont(FontsPalette.FONT_9_MONO.getFont());
				hexText.addMouseListener(new HexTextSelector(this));
				
				hexTab.setControl(hexComposite);
				
				// The ASCII tab is derived from the hex text just set, not from the parameter
				// value directly.
				if (hexText.getText() != null) {
					asciiText.setText(hexToAscii(hexText.getText()));
				}
			} else {
				text.append(parameterName + ": " + parameterValue + "\n");
				Text parameterText = new Text(parametersComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
				GridData parameterData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
				parameterData.horizontalIndent = 15;
				parameterText.setLayoutData(parameterData);
				parameterText.setFont(FontsPalette.FONT_9_MONO.getFont());
				parameterText.setText(parameters.get(parameterName));
				parameterText.addMouseListener(new ParameterTextSelector(this));
				parameterText.addMouseListener(focusListener);
			}
		}
		
		separator = new Label(contentComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// Create the button that copies the packet information.
		copyButton = new Button(contentComposite, SWT.PUSH);
		GridData bData = new GridData(SWT.CENTER, SWT.FILL, true, false, 2, 1);
		bData.verticalIndent = 5;
		copyButton.setLayoutData(bData);
		copyButton.setText("Copy packet information");
		copyButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		copyButton.addSelectionListener(new CopyButtonListener(this));
		
		// Align the content of the composite.
		parametersComposite.layout();
		contentComposite.layout();
		
		scheduleRefresh();
		
		// Set last, so resizes during construction do not schedule extra refreshes.
		built = true;
		packetInfo = text.toString();
	}
	
	/**
	 * Clear the packet viewer.
	 */
	public final void clear() {
		// Disposes every child, including the parameters composite and the tab folders inside it.
		// The fields keep pointing at disposed widgets, and `MinHeightUpdater` checks
		// `headerLabel.isDisposed()` for this reason.
		Control[] controls = contentComposite.getChildren();
		for (Control control:controls)
			control.dispose();
		
		built = false;
		packetInfo = null;
		contentComposite.layout();
		// Resets the minimum height so an empty view does not keep the last packet's scroll range.
		scroll.setMinHeight(0);
	}
	
	/**
	 * Returns the string equivalent of the given hex string.
	 * 
	 * @param hexStr The hexadecimal string to be converted to string.
	 * 
	 * @return The string equivalent to the given hexadecimal string.
	 */
	private static String hexToAscii(String hexStr) {
	        // Expects single-byte hex tokens separated by spaces. For example, "48 69 00 21" gives
	        // "Hi!", because the 00 token is skipped.
	        String output = "";
	        String[] strValues = hexStr.split(" ");
	        for (String str : strValues) {
				// Empty tokens come from consecutive or leading spaces.
				if (str.length() == 0 || str == " ")
					continue;
				// A token whose first byte is zero adds nothing to the output.
				if (HexUtils.hexStringToByteArray(str)[0] == 0x00) {
					continue;
				}
				try {
					// ISO-8859-1 maps each byte 0x00–0xFF to the character with the same code.
					// Every Java platform must support it.
					output += (new String(HexUtils.hexStringToByteArray(str),"ISO-8859-1"));
				} catch (UnsupportedEncodingException e) {
					output += (new String(HexUtils.hexStringToByteArray(str), Charset.defaultCharset()));
				}
	        }
	        return output;
	}
	
	/**
	 * Schedules the refresh of the packet viewer.
	 */
	final void scheduleRefresh() {
		// `refreshTask` is set whenever `timer` is, so the else branch always has a task to
		// cancel.
		if (timer == null)
			timer = new Timer();
		else {
			refreshTask.cancel();
			// Cancel, purge and reschedule make a burst of calls within 200 ms produce a single
			// refresh.
			timer.purge();
		}
		
		refreshTask = createRefreshTask();
		timer.schedule(refreshTask, UI_UPDATE_DELAY);
	}
	
	/**
	 * Returns the scheduled refresh task.
	 * 
	 * @return The scheduled refresh task.
	 */
	private TimerTask createRefreshTask() {
		return new RefreshTask(this);
	}
}
