/*
 * Builds an SWT panel where the user types a hex API frame for an XBee device, or makes one with
 * the Frames Generator dialog, and checks it on each edit. Text can come from typing, from a click
 * on the generator panel, icon or label, or from setXBeePacket. Each of these paths ends in a
 * change to frameText, so its one modify listener does the formatting, parses the text into
 * xbeePacket, sets the status icon and message, updates the byte count and notifies listeners. The
 * device's mode decides both how text is parsed and how a packet is turned back into bytes.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.ToolsManager;
import com.pelviza.xctung.ui.util.TextUtils;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WriteAPIFrameControl extends Composite {
	
	private Label generatorLabel;
	
	/**
	 * Holds the frame as hex text; its modify listener is the only place where input is checked
	 * and xbeePacket is set.
	 */
	Text frameText;
	CLabel infoLabel;
	
	Label statusIcon;
	
	Composite infoPanel;
	
	/**
	 * Last packet parsed from frameText, or null after a failed parse; it is also handed to the
	 * Frames Generator as its starting frame.
	 */
	XBeePacket xbeePacket;
	
	/*
	 * Flag to avoid re-entering the modify listener while the text is being formatted.
	 */
	boolean updatingText = false;
	
	Label byteCountLabel;
	
	XBeeDevice device;
	
	/**
	 * Registered WriteAPIFrameListener objects; add and remove lock on this list, ignore a
	 * listener already present and ignore removing one that is absent.
	 */
	ArrayList listeners = new ArrayList();


	/**
	 * Set on enter and cleared on exit by hoverListener; the delayed check in mouseExit reads it
	 * to see whether the pointer has moved onto another part of the generator panel.
	 */
	boolean mouseOver = false;
	
	/**
	 * Shared by the generator panel, its icon and its label, so the three highlight together as
	 * one button.
	 */
	private MouseTrackListener hoverListener = new MouseTrackListener() {
		
		@Override
		public void mouseHover(MouseEvent e) {
		}
		
		@Override
		public void mouseExit(MouseEvent e) {
			mouseOver = false;
			// Moving from the panel onto its icon or label fires exit on one widget and enter on
			// the other; waiting 50 ms lets that enter set mouseOver again, so the highlight only
			// drops when the pointer has left all three.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					// syncExec runs the colour change on the UI thread, as SWT requires for widget
					// calls, and the dispose check covers the panel being closed during the wait.
					if (!mouseOver) XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							if (!generatorPanel.isDisposed())
								generatorPanel.setBackground(ColorsPalette.DEVICE_SELECTED.getColor());
						}
					});
				}
			}.start();
			
		}
		
		@Override
		public void mouseEnter(MouseEvent e) {
			mouseOver = true;
			generatorPanel.setBackground(ColorsPalette.COLOR_GRAY_CORPORATIVE.getColor());
		}
	};
	
	
	Composite generatorPanel;
	
	public WriteAPIFrameControl(Composite parent) {
		this(parent, null);
	}
	
	/**
	 * Constructor for the frame entry control using an XBee Device.
	 */
	public WriteAPIFrameControl(Composite parent, XBeeDevice xbeeDevice) {
		super(parent, SWT.NONE);
		this.device = xbeeDevice;
		final WriteAPIFrameControl control = this;
		
		/*
		 * Main panel.
		 */
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		control.setLayout(layout);
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		
		// A RoundedComposite parent supplies its colour through getBackgroundColor; any other
		// parent gives its plain background.
		if (parent instanceof RoundedComposite)
			control.setBackground(((RoundedComposite) parent).getBackgroundColor());
		else control.setBackground(parent.getBackground());
		// INHERIT_FORCE makes every child paint with this background unless it sets its own
		// colour, as the generator and text panels do.
		control.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite contentPanel = new Composite(control, SWT.NONE);
		GridLayout gl_contentPanel = new GridLayout(2, false);
		gl_contentPanel.marginHeight = 0;
		gl_contentPanel.marginWidth = 0;
		contentPanel.setLayout(gl_contentPanel);
		contentPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		
		/*
		 * Main information panel.
		 */
		control.infoPanel = new Composite(contentPanel, SWT.NONE);
		GridLayout gl_infoPanel = new GridLayout(3, false);
		gl_infoPanel.marginHeight = 0;
		gl_infoPanel.marginWidth = 0;
		control.infoPanel.setLayout(gl_infoPanel);
		GridData gd_InfoPanel = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		control.infoPanel.setLayoutData(gd_InfoPanel);
		
		/*
		 * Information icon.
		 */
		control.statusIcon = new Label(control.infoPanel, SWT.NONE);
		GridData gd_statusIcon = new GridData(SWT.FILL, SWT.CENTER, false, true);
		gd_statusIcon.heightHint = 20;
		control.statusIcon.setLayoutData(gd_statusIcon);
		control.statusIcon.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		
		/*
		 * Information label.
		 */
		control.infoLabel = new CLabel(control.infoPanel, SWT.NONE);
		GridData gd_infoLabel = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd_infoLabel.verticalIndent = 2;
		control.infoLabel.setLayoutData(gd_infoLabel);
		control.infoLabel.setMargins(0, 0, 0, 0);
		control.infoLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		control.infoLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		// The prompt names the device's current mode, so the device is read here, before any text
		// is entered.
		control.infoLabel.setText(String.format("Enter the XBee %s frame to be added to the list.", control.device.getMode().getName()));
		
		/*
		 * Frames generator panel.
		 */
		control.generatorPanel = new Composite(contentPanel, SWT.NONE);
		GridLayout gl_generatorPanel = new GridLayout(2, false);
		control.generatorPanel.setLayout(gl_generatorPanel);
		GridData gd_generatorPanel = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_generatorPanel.horizontalIndent = 20;
		control.generatorPanel.setLayoutData(gd_generatorPanel);
		// A click released on the panel opens the Frames Generator seeded with the current packet
		// and device; a nonzero result from the blocking call leaves the text as it is, otherwise
		// the generated bytes are written as hex, which fires the modify listener.
		control.generatorPanel.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				ToolsManager toolsManager = XctungPlugin.getDefault().getToolsManager();
				if (toolsManager.openFramesGeneratorBlocking(control.xbeePacket, control.device, true) != 0) return;
				control.frameText.setText(HexUtils.byteArrayToHexString(toolsManager.getFramesGeneratorDialog().getPacketByteArray()));
			}
			
			@Override
			public void mouseDown(MouseEvent event) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent event) {}
		});
		control.generatorPanel.addMouseTrackListener(hoverListener);
		control.generatorPanel.setCursor(XctungPlugin.getDefault().getHandCursor());
		control.generatorPanel.setBackground(ColorsPalette.DEVICE_SELECTED.getColor());
		control.generatorPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		control.generatorPanel.setToolTipText("Open the frames generator tool");
		/*
		 * Frames generator icon.
		 */
		Label al = new Label(control.generatorPanel, SWT.NONE);
		al.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		al.setImage(ImagesPalette.OBJ_32_FRAMES_GENERATOR.getImage());
		// SWT does not pass a child's mouse events up to its parent, so the icon repeats the
		// panel's click action.
		al.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				ToolsManager toolsManager = XctungPlugin.getDefault().getToolsManager();
				if (toolsManager.openFramesGeneratorBlocking(control.xbeePacket, control.device, true) != 0) return;
				control.frameText.setText(HexUtils.byteArrayToHexString(toolsManager.getFramesGeneratorDialog().getPacketByteArray()));
			}
			
			@Override
			public void mouseDown(MouseEvent event) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent event) {}
		});
		al.addMouseTrackListener(hoverListener);

		/*
		 * Frames generator label.
		 */
		control.generatorLabel = new Label(control.generatorPanel, SWT.NONE);
		GridData gd_generatorLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
		control.generatorLabel.setLayoutData(gd_generatorLabel);
		control.generatorLabel.setForeground(ColorsPalette.COLOR_WHITE.getColor());
		control.generatorLabel.setFont(FontsPalette.FONT_11_BOLD.getFont());
		control.generatorLabel.setText("Create frame using 'Frames Generator' tool");
		// The caption label repeats the same click action for the same reason.
		control.generatorLabel.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				ToolsManager toolsManager = XctungPlugin.getDefault().getToolsManager();
				if (toolsManager.openFramesGeneratorBlocking(control.xbeePacket, control.device, true) != 0) return;
				control.frameText.setText(HexUtils.byteArrayToHexString(toolsManager.getFramesGeneratorDialog().getPacketByteArray()));
			}
			
			@Override
			public void mouseDown(MouseEvent event) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent event) {}
		});
		control.generatorLabel.addMouseTrackListener(hoverListener);
		
		/*
		 * Frames entry text panel.
		 */
		Composite composite_1 = new Composite(contentPanel, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginRight = 0;
		composite_1.setLayout(gl_composite_1);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_composite_1.horizontalIndent = 20;
		composite_1.setLayoutData(gd_composite_1);
		composite_1.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		/*
		 * Text panel.
		 */
		control.frameText = new Text(composite_1, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_frameText = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		control.frameText.setLayoutData(gd_frameText);
		control.frameText.setFont(FontsPalette.FONT_STANDARD_MONO.getFont());
		control.frameText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		control.frameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Parsing and listener calls then run once per edit, not again for each nested
				// change made while formatting.
				if (control.updatingText) return;
				control.updatingText = true;
				TextUtils.formatText(control.frameText);
				control.updatingText = false;
				
				try {
					// On success the packet is kept, the icon turns to OK, the message turns green
					// and each listener is told true.
					control.xbeePacket = XBeePacket.parsePacket(control.frameText.getText(), control.device.getMode());
					control.statusIcon.setImage(ImagesPalette.OBJ_16_OK.getImage());
					control.infoLabel.setForeground(ColorsPalette.COLOR_DARK_GREEN.getColor());
					control.infoLabel.setText(String.format("The specified XBee %s packet is correct!", control.device.getMode().getName()));
					for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
						WriteAPIFrameListener listener = (WriteAPIFrameListener) iterator.next();
						listener.packetWritten(true);
					}
				} catch (XBeeException ex) {
					// The old packet is dropped so getXBeePacket never returns a frame that no
					// longer matches the text; empty or blank text gets a prompt instead of the
					// parser's message.
					control.xbeePacket = null;
					control.statusIcon.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
					control.infoLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
					if (control.frameText.getText().trim().length() == 0)
						control.infoLabel.setText(String.format("You must specify an XBee %s packet.", control.device.getMode().getName()));
					else control.infoLabel.setText(String.format("Invalid %s frame: %s", control.device.getMode().getName(), ex.getMessage()));
					for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
						WriteAPIFrameListener listener = (WriteAPIFrameListener) iterator.next();
						listener.packetWritten(false);
					}
				}
				// Counts three characters per byte, two hex digits and a separator, with no
				// separator after the last byte: "7E 00 04" has 8 characters and gives (8+2)/3 =
				// 3, while empty text gives 0.
				control.byteCountLabel.setText(String.format("Byte count: %d", (control.frameText.getText().length()+2)/3));
				// The count and the message change width, so both panels are laid out again to fit
				// the new text.
				control.byteCountLabel.getParent().layout();
				control.infoPanel.layout();
			}
		});
		
		/*
		 * Byte count label.
		 */
		control.byteCountLabel = new Label(contentPanel, SWT.LEFT);
		GridData gd_label = new GridData(SWT.RIGHT, SWT.FILL, true, false, 2, 1);
		control.byteCountLabel.setLayoutData(gd_label);
		control.byteCountLabel.setText(String.format("Byte count: %d", 0));
		control.byteCountLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
	}
	
	/**
	 * Returns the packet from the last successful parse, or null if the current text did not parse
	 * or nothing has been entered.
	 */
	public XBeePacket getXBeePacket() {
		return xbeePacket;
	}
	
	/**
	 * Writes the packet as the device mode expects, plain bytes for API and escaped bytes for
	 * API_ESCAPE, and shows them as hex. setText runs the modify listener, which parses the text
	 * again and sets xbeePacket.
	 */
	public void setXBeePacket(XBeePacket packet) {
		byte[] bytes = null;
		switch (device.getMode()) {
		case API:
			bytes = packet.generateByteArray();
			break;
		case API_ESCAPE:
			bytes = packet.generateByteArrayEscaped();
			break;
		default:
			break;
		}
		frameText.setText(HexUtils.byteArrayToHexString(bytes));
		// Once a frame is present, the caption offers editing instead of creating, and the panel
		// is laid out again for the longer text.
		generatorLabel.setText("Edit frame using 'Frames Generator' tool");
		generatorLabel.getParent().layout();
	}
	
	public void addWriteAPIFrameListener(WriteAPIFrameListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}
	
	public void removeWriteAPIFrameListener(WriteAPIFrameListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener)) listeners.remove(listener);
		}
	}
	
	
}
