package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.listeners.XBeeRawReceiveListener;
import com.pelviza.xbee.listeners.XBeeRawSendListener;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.models.ATConsoleRecorder;
import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.ui.consoles.models.LineEnding;
import com.pelviza.xctung.ui.consoles.models.ScrollLimitsListener;
import com.pelviza.xctung.ui.preferences.ConsolesPreferencesManager;
import com.pelviza.xctung.ui.util.TextUtils;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A UI Composite that displays the AT console packets in ASCII and HEX.
 * <br>Contains the Text widgets that display the packets, as well as the
 * buttons to lock the scroll, load, clear or save the output and view also in
 * hexadecimal format.<br> 
 * This class is capable of receiving raw packets and to display them on the
 * Text widgets, parsing their data to ASCII and HEX.
 */
public class ATPacketsViewerControl extends Composite implements XBeeRawReceiveListener, XBeeRawSendListener {
	
	/**
	 * SashForm that enables resizing the two Composites with the ASCII and HEX
	 * Text widgets.
	 */
	SashForm sashForm;
	
	/** Sash that separates the ASCII and HEX composites. */
	Sash sash;
	
	/** Composite that contains all other UI elements on this view. */
	private Composite contentComposite;
	
	/** Composite that contains the ASCII console and the corresponding ScrollBar. */
	private Composite asciiComposite;
	
	/** Composite that contains the HEX console and the corresponding ScrollBar. */
	private Composite hexComposite;
	
	/** Text widget that displays the processed data in ASCII. */
	StyledText asciiText;
	
	/** Text widget that displays the processed data in HEX. */
	StyledText hexText;
	
	/** ScrollBar for the ASCII console. */
	ScrollBar asciiScrollBar;
	
	/** ScrollBar for the HEX console. */
	ScrollBar hexScrollBar;
	
	/** Button used to lock or unlock the scroll for both Text areas (ASCII and HEX). */
	ToolItem lockToolItem;
	
	/** Button for load a saved console session */
	private ToolItem loadToolItem;
	
	/** Button for save a console session */
	private ToolItem saveToolItem;
	
	/** Button used to show or hide the HEX area. */
	ToolItem hexToggleItem;
	
	/** Menu item for the copy option in general. */
	MenuItem copyMenuItem;
	
	/** Menu item for the ASCII copy option. */
	MenuItem copyAsciiMenuItem;
	
	/** Menu item for the HEX copy option. */
	MenuItem copyHexMenuItem;
	
	/** Menu item for the paste option. */
	MenuItem pasteMenuItem;
	
	/** Menu item to insert a carriage return and line feed.*/
	MenuItem insertCrLfMenuItem;
	
	/** Menu item to insert a carriage return.*/
	MenuItem insertCrMenuItem;
	
	/** Menu item to insert a line feed.*/
	MenuItem insertLfMenuItem;
	
	/** Parent AT console control. */
	AbstractPacketsConsoleControl consoleControl = null;
	/**
	 * Average character width of the console font in pixels; zero would break the column
	 * arithmetic in resizeStyledTexts.
	 */
	private int charWidth;
	
	/** Size of the contents of the ASCII text widget.*/
	int textLength = 0;
	
	/** Amount of bytes in the Text widgets.*/
	int bufferedBytes;
	
	/** Total width of both widgets.*/
	int totalWidth = 0;
	
	/** Counter for transmitted bytes.*/
	long txCount = 0;
	/** Counter for received bytes.*/
	long rxCount = 0;

	/** Defines if the Text widgets are in scroll lock.*/
	boolean scrollLocked = false;
	
	/** Defines if a scroll synchronization (between ASCII and HEX) loop is taking place.*/
	boolean syncing = false;
	
	/** Defines if the HEX text widget is visible.*/
	boolean hexVisible = true;
	
	/** Defines if a selection synchronization loop is happening. */
	boolean selectionSyncing = false;
	
	/** Defines wether the context menu was last opened on the ASCII console or not. */
	boolean asciiMenuActive = false;
	
	/** Defines if a clear operation is waiting to be triggered on the next packet processing. */
	boolean clearPending = false;
	
	/** Defines if the scroll position has reached the top. */
	boolean topLimitReached = false;
	
	/** Defines if the scroll position has reached the bottom. */
	boolean bottomLimitReached = false;
	
	/** List of packets that are pending to be processed. */
	private LinkedBlockingDeque pendingPackets = new LinkedBlockingDeque();
	
	/** List of Text Styles */
	ArrayList asciiStyleRanges = new ArrayList();
	/**
	 * Parallel to asciiStyleRanges: same size, same order, HEX offsets three times the ASCII ones.
	 */
	ArrayList hexStyleRanges = new ArrayList();
	
	/** An object used to lock synchronized data. */
	protected Object myLock = new Object();

	ConsolesPreferencesManager preferencesManager;
	
	/**
	 * Sequence number given to each queued packet; clearDisplay resets it to 0.
	 */
	long packetCounter = 0;
	
	/**
	 * Packets currently on screen, oldest first. Trimming removes from the front, and saving
	 * writes this list.
	 */
	ArrayList packetHistory = new ArrayList();
	
	/**
	 * No duplicates are kept; see addScrollLimitsListener.
	 */
	ArrayList scrollLimitsListeners = new ArrayList();

	/**
	 * Creates a new ATPacketsViewer with the given parent.
	 * 
	 * @param parent Composite that will be the parent of the viewer.
	 * @param consoleControl Parent AT console control.
	 */
	public ATPacketsViewerControl(Composite parent, AbstractPacketsConsoleControl consoleControl) {
		super(parent, SWT.NONE);
		
		if (consoleControl != null)
			this.consoleControl = consoleControl;
		
		preferencesManager = new ConsolesPreferencesManager(XctungPlugin.getDefault().getPreferenceStore());
		
		// Create the control layout.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gridData);
		
		if (parent instanceof RoundedComposite)
			setBackground(((RoundedComposite)parent).getBackgroundColor());
		else
			setBackground(parent.getBackground());
		// Forces child widgets to inherit this background.
		setBackgroundMode(SWT.INHERIT_FORCE);
		
		contentComposite = new Composite(this, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		contentComposite.setLayout(layout);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentComposite.setLayoutData(gridData);
		contentComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Label topLabel = new Label(contentComposite, SWT.NONE);
		
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		topLabel.setLayoutData(gridData);
		topLabel.setText("Console log");
		topLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		topLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		ToolBar topToolBar = new ToolBar(contentComposite, SWT.FLAT);
		gridData = new GridData(SWT.FILL,SWT.FILL, false, false);
		topToolBar.setLayoutData(gridData);
		
		hexToggleItem = new ToolItem(topToolBar, SWT.CHECK);
		if (hexVisible)
			hexToggleItem.setToolTipText("Hide hexadecimal view");
		else
			hexToggleItem.setToolTipText("Show hexadecimal view");
		hexToggleItem.setImage(ImagesPalette.OBJ_24_HEX.getImage());
		hexToggleItem.setEnabled(true);
		hexToggleItem.setSelection(hexVisible);
		
		hexToggleItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The sash is looked up again on each toggle rather than cached.
				sash = AbstractXBeeConsoleControl.getSash(sashForm);
				if (hexVisible){
					sash.setVisible(false);
					hexText.setVisible(false);
					hexVisible = false;
					hexToggleItem.setSelection(false);
					hexToggleItem.setToolTipText("Show hexadecimal view");
				}	
				else {
					sash.setVisible(true);
					hexText.setVisible(true);
					hexVisible = true;
					hexToggleItem.setSelection(true);
					hexToggleItem.setToolTipText("Hide hexadecimal view");
				}
				// Re-splits the width for one or two panes.
				resizeStyledTexts();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		if (consoleControl != null) {
			loadToolItem = new ToolItem(topToolBar, SWT.NONE);
			loadToolItem.setToolTipText("Load console session");
			loadToolItem.setImage(ImagesPalette.OBJ_24_LOAD.getImage());
			loadToolItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					XctungPlugin.getDefault().getToolsManager().openConsoleSession();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
			
			saveToolItem = new ToolItem(topToolBar, SWT.NONE);
			saveToolItem.setToolTipText("Save console session");
			saveToolItem.setImage(ImagesPalette.OBJ_24_SAVE.getImage());
			saveToolItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (consoleControl != null) {
						if (consoleControl.getXBeeInterface() == null) {
							XctungPlugin.openError("Error saving session", "There is not any interface associated to the console.");
							return;
						}
						
						// textLength 0 means nothing is on screen to save.
						if (textLength == 0) {
							XctungPlugin.openError("Error saving session", "There is not any text to save.");
							return;
						}
						
						ATConsoleRecorder consoleRecorder = (ATConsoleRecorder) consoleControl.getConsoleRecorder();
						try {
							// A copy taken under the lock, so the file dialog does not hold it.
							ArrayList history;
							synchronized (myLock) { history = new ArrayList(packetHistory); }
							consoleRecorder.writeConsoleSession(history);
						} catch (IOException e) {
							XctungPlugin.openError("Error saving session", "Could not save the console session > " + e.getMessage());
							return;
						}
					}
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
			
			lockToolItem = new ToolItem(topToolBar, SWT.CHECK);
			lockToolItem.setToolTipText("Lock scroll");
			lockToolItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
			
			lockToolItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					if (scrollLocked) {
						lockToolItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
						lockToolItem.setToolTipText("Lock scroll");
						lockToolItem.setSelection(false);
						scrollLocked = false;
					} else {
						lockToolItem.setImage(ImagesPalette.OBJ_24_UNLOCK.getImage());
						lockToolItem.setToolTipText("Unlock scroll");
						lockToolItem.setSelection(true);
						scrollLocked = true;
					}
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			
			ToolItem clearToolItem = new ToolItem(topToolBar, SWT.NONE);
			clearToolItem.setToolTipText("Clear session");
			clearToolItem.setImage(ImagesPalette.OBJ_24_DELETE_INVERTED.getImage());
			
			clearToolItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// When connected, the clear is deferred to processPackets; otherwise it runs
					// at once.
					if (XctungPlugin.openQuestion("Clear session?", "Are you sure you want to clear the session?"))
						// Check if it is connected:
						if (consoleControl.isConnected())
							// Clear when processing the next packets:
							clearPending = true;
						else
							// Otherwise, clear immediately:
							clearDisplay();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		sashForm = new SashForm(contentComposite, SWT.HORIZONTAL);
		gridData = new GridData (SWT.FILL, SWT.FILL, true, true, 2, 1);
		sashForm.setLayoutData(gridData);
		sashForm.setSashWidth(1);
		sashForm.setBackgroundMode(SWT.INHERIT_FORCE);

		asciiComposite = new Composite(sashForm, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		asciiComposite.setLayout(layout);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Matches the 50-pixel minimum enforced by updateSashes.
		gridData.minimumWidth = 50;
		asciiComposite.setLayoutData(gridData);
		
		asciiText = new StyledText(asciiComposite, SWT.MULTI|SWT.WRAP|SWT.V_SCROLL|SWT.BORDER){
			@Override
			protected void checkWidget(){
				super.checkWidget();
			}
		};

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		asciiText.setLayoutData(gridData);
		asciiText.setFont(FontsPalette.FONT_STANDARD_MONO.getFont());
		asciiText.setLineSpacing(3);
		asciiText.setMargins(5, 5, 5, 5);
		asciiText.setEditable(false);
		asciiText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		asciiText.setForeground(ColorsPalette.COLOR_RED.getColor());
		
		if (consoleControl != null)
			asciiText.addKeyListener(new KeyListener() {
				
				@Override
				public void keyReleased(KeyEvent e){
					// Check for Ctrl+C copy operation.
					if (((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 'c')) {
						// Copy the selected text.
						String text = asciiText.getSelectionText();
						if (text == null || text.length() == 0)
							return;
						Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
						TextTransfer textTransfer = TextTransfer.getInstance();
						clip.setContents (new Object[]{text}, new Transfer[]{textTransfer});
						clip.dispose();
					}
					
					// Check for Ctrl+V paste operation.
					if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == 'v') {
						// Pasting is ignored while a send is already in progress.
						if (!consoleControl.isSendingPackets()) {
							// Get the clipboard text.
							Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
							String text = (String) clip.getContents(TextTransfer.getInstance());
							clip.dispose();
							// Only send valid packets.
							if (consoleControl == null || text == null || text.length() <= 0)
								return;
							
							// Send the data.
							try {
								// Same one-byte-per-character encoding as typed keys, with the
								// default charset as fallback.
								consoleControl.sendPacket(text.getBytes("ISO-8859-1"));
							} catch (UnsupportedEncodingException e1) {
								consoleControl.sendPacket(text.getBytes(Charset.defaultCharset()));
							}
						}
					}
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					// Send the data.
					char c = e.character;
					// Sends printable characters (space and above, except DEL) plus CR and LF, and
					// only while no packet send is in progress.
					if (!consoleControl.isSendingPackets() && ((' ' <= c && c != 127) || c == LineEnding.CR.getValue().charAt(0) || c == LineEnding.LF.getValue().charAt(0))) {
					
						ByteBuffer byteBuffer = null;
						Charset charset;
						try {
							// ISO-8859-1 maps each character 0-255 to one byte. The default
							// charset is only a fallback.
							charset = Charset.forName("ISO-8859-1");
						} catch (UnsupportedCharsetException e1) {
							charset = Charset.defaultCharset();
						}	
						// Only Enter without Ctrl is expanded by the line-ending preference. With
						// Ctrl held (Ctrl+M, as in the menu label) a bare CR goes out.
						if (c == LineEnding.CR.getValue().charAt(0) && (e.stateMask & SWT.CTRL) != SWT.CTRL) {
							switch (preferencesManager.getConsolesATLineEndingPreference()) {
							case CRLF:
								byteBuffer = charset.encode(LineEnding.CRLF.getValue());
								break;
							case LF:
								byteBuffer = charset.encode(LineEnding.LF.getValue());
								break;
							default:
								byteBuffer = charset.encode(LineEnding.CR.getValue());
								break;
							}
						} else
							byteBuffer = charset.encode(CharBuffer.wrap(new char[]{e.character}));
						consoleControl.sendPacket(byteBuffer.array());
					}
				}
			});
		
		asciiText.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Do only if this is the source.
				if (selectionSyncing)
					return;
				// The flag stops the HEX listener from writing back into the ASCII selection.
				selectionSyncing = true;
				
				// Refresh HEX selection according to the ASCII selection.
				int start = asciiText.getSelectionRange().x;
				int length = asciiText.getSelectionRange().y;
				// Each byte takes three characters in the HEX pane, so ASCII offsets are
				// multiplied by 3.
				int hexStart = start * 3;
				// The minus one leaves out the separator after the last byte. Example: ASCII start
				// 2, length 4 gives HEX start 6, length 11.
				int hexLength = length * 3 - 1;
				try {
					// Out-of-range positions, for example when the HEX pane holds less text, are
					// ignored.
					if (length > 0)	hexText.setSelectionRange(hexStart, hexLength);
					else hexText.setSelectionRange(hexStart, 0);
				} catch (Exception ex) { }
				selectionSyncing = false;			
			}
		});
		
		asciiText.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseScrolled(MouseEvent e) {
				// A positive count means wheel up. The first wheel event at a limit only records
				// it; the next one in the same direction notifies the listeners. When the maximum
				// is 1, wheel up notifies at once.
				if ((topLimitReached && e.count > 0) || (asciiScrollBar.getMaximum() == 1 && e.count > 0)) {
					// If event already triggered but closing the listener, warn listeners and change status:
					for (Iterator iterator = scrollLimitsListeners.iterator(); iterator.hasNext();) {
						ScrollLimitsListener listener = (ScrollLimitsListener) iterator.next();
						listener.topScrollLimitReached();
					}
					topLimitReached = false;
				} else if (bottomLimitReached && e.count < 0) {
					// If event already triggered but closing the listener, warn listeners and change status:
					for (Iterator iterator = scrollLimitsListeners.iterator(); iterator.hasNext();) {
						ScrollLimitsListener listener = (ScrollLimitsListener) iterator.next();						
						listener.bottomScrollLimitReached();
					}
					bottomLimitReached = false;
				} else if (asciiScrollBar.getSelection() <= asciiScrollBar.getMinimum()) {
					// Top is reached, but not triggered the event:
					topLimitReached = true;
					bottomLimitReached = false;
				} else if (asciiScrollBar.getSelection() + asciiScrollBar.getThumb() >= asciiScrollBar.getMaximum()) {
					// Bottom is reached, but not triggered the event:
					bottomLimitReached = true;
					topLimitReached = false;
				} else {
					// No limits are reached:
					topLimitReached = false;
					bottomLimitReached = false; 
				}
			}  
		});
		
		// Measured once after the monospaced font is set; every column width in resizeStyledTexts
		// depends on it.
		GC gc = new GC(asciiText);
		charWidth = gc.getFontMetrics().getAverageCharWidth();
		// The GC holds a native resource and must be disposed.
		gc.dispose();

		asciiScrollBar = asciiText.getVerticalBar();
		asciiScrollBar.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Setting one bar from the other fires this listener again. The flag stops the
				// ping-pong between the two panes.
				if (syncing)
					return;
				
				syncing = true;
				hexScrollBar.setSelection(asciiScrollBar.getSelection());
				hexText.setTopPixel(asciiText.getTopPixel());
				syncing = false;
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		asciiScrollBar.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				if (scrollLimitsListeners.size() == 0)
					return;
				
				// If thumb has been dragged or special button has been clicked:
				if (e.detail == SWT.DRAG || e.detail == SWT.NONE) {
					// Check if thumb is in higher or lower limit:
					if (asciiScrollBar.getSelection() <= asciiScrollBar.getMinimum()) {
						// Dragging or a plain selection only records whether a limit was reached;
						// it never notifies listeners.
						topLimitReached = true;
						bottomLimitReached = false;
					} else if (asciiScrollBar.getSelection() + asciiScrollBar.getThumb() >= asciiScrollBar.getMaximum()) {
						bottomLimitReached = true;
						topLimitReached = false;
					} else {
						topLimitReached = false;
						bottomLimitReached = false;
					}
					asciiText.redraw();
					
				} else if (asciiScrollBar.getSelection() <= asciiScrollBar.getMinimum() &&
						(e.detail == SWT.ARROW_UP || e.detail == SWT.PAGE_UP || e.detail == SWT.HOME)) {
					// Up, top is reached but not event triggered:
					if (topLimitReached) {
						// If event already triggered but closing the listener, warn listeners and change status:
						for (Iterator iterator = scrollLimitsListeners.iterator(); iterator.hasNext();) {
							// A second arrow, page or home step at the top notifies the listeners;
							// the first only records the limit.
							ScrollLimitsListener listener = (ScrollLimitsListener) iterator.next();
							listener.topScrollLimitReached();
						}
						topLimitReached = false;
						bottomLimitReached = true;
					} else {
						topLimitReached = true;
						bottomLimitReached = false;
					}
				} else if (asciiScrollBar.getSelection() + asciiScrollBar.getThumb() >= asciiScrollBar.getMaximum() &&
						(e.detail == SWT.ARROW_DOWN || e.detail == SWT.PAGE_DOWN || e.detail == SWT.END)) {
					// Down, bottom is reached but not event triggered:
					if (bottomLimitReached) {
						// If event already triggered but closing the listener, warn listeners and change status:
						for (Iterator iterator = scrollLimitsListeners.iterator(); iterator.hasNext();) {
							ScrollLimitsListener listener = (ScrollLimitsListener) iterator.next();
							listener.bottomScrollLimitReached();
						}
						bottomLimitReached = false;
						topLimitReached = true;
					} else {
						bottomLimitReached = true;
						topLimitReached = false;
					}
				} else {
					topLimitReached = false;
					bottomLimitReached = false; 
				}
			}
		});
		hexComposite = new Composite(sashForm, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// The negative margin pulls the HEX pane one pixel left, onto the sash.
		layout.marginLeft = -1;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		hexComposite.setLayout(layout);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gridData.minimumWidth = 50;
		// A zero width hint lets the sash weights, not the content, decide the HEX pane's width.
		gridData.widthHint = 0;
		hexComposite.setLayoutData(gridData);
		hexComposite.addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent arg0) {
					// Every resize of the HEX pane re-checks the 50-pixel minimums.
					updateSashes();
			}
			
			@Override public void controlMoved(ControlEvent arg0) { }
		});
		
		
		hexText = new StyledText(hexComposite, SWT.MULTI|SWT.WRAP|SWT.V_SCROLL|SWT.BORDER); 

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		hexText.setLayoutData(gridData);
		hexText.setFont(FontsPalette.FONT_STANDARD_MONO.getFont());
		hexText.setLineSpacing(3);
		hexText.setMargins(5, 5, 5, 5);
		hexText.setEditable(false);
		hexText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		hexText.setForeground(ColorsPalette.COLOR_RED.getColor());
		
		hexText.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Check for Ctrl+C copy operation.
				if (((e.stateMask & SWT.CTRL) == SWT.CTRL) && (e.keyCode == 'c')) {
					// Copy the selected text.
					String text = hexText.getSelectionText();
					if (text == null || text.length() == 0)
						return;
					Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					clip.setContents (new Object[]{text}, new Transfer[]{textTransfer});
					clip.dispose();
				}					
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Do nothing.
			}
		});
		
		hexText.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Do only if this is the source.
				if (selectionSyncing)
					return;
				
				int hexStart = hexText.getSelectionRange().x;
				int hexEnd = hexStart + hexText.getSelectionRange().y;
				int hexLength = hexText.getSelectionRange().y;
				
				// Fewer than two characters cannot cover both digits of any byte, so the ASCII
				// selection collapses to a caret.
				if (hexLength < 2) {
					asciiText.setSelectionRange(asciiText.getSelectionRange().x, 0);
					return;
				}
				// Two characters that are not aligned to a byte span the end of one byte and the
				// start of the next, so no whole byte is selected.
				if (hexLength == 2 && hexStart % 3 != 0) {
					asciiText.setSelectionRange(asciiText.getSelectionRange().x, 0);
					return;
				}
				// Three characters starting on a byte's second digit cover digit, separator and
				// the next byte's first digit, so again no whole byte is selected.
				if (hexLength == 3 && hexStart % 3 == 1) {
					asciiText.setSelectionRange(asciiText.getSelectionRange().x, 0);
					return;
				}
				
				// Refresh ASCII selection according to the HEX selection.
				selectionSyncing = true;
				
				// A start inside a byte skips that partly selected byte and rounds up to the next
				// one.
				int asciiStart;
				if (hexStart % 3 == 0) 
					asciiStart = hexStart / 3;
				else 
					asciiStart = hexStart / 3 + 1;
				
				// The end is exclusive. Ending after one digit of a byte (remainder 1) or on a
				// boundary rounds down. Ending after both digits (remainder 2) includes that byte.
				// Example: HEX 4..11 selects ASCII 2..4.
				int asciiEnd;
				if (hexEnd % 3 == 0 || hexEnd % 3 == 1) 
					asciiEnd = hexEnd / 3;
				else 
					asciiEnd = hexEnd / 3 + 1;
				
				try {
					asciiText.setSelectionRange(asciiStart, asciiEnd - asciiStart);
				} catch (Exception ex) { }
				selectionSyncing = false;	
			}
		});
		
		hexScrollBar = hexText.getVerticalBar();
		hexScrollBar.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				if (syncing)
					return;
				
				syncing = true;

				asciiScrollBar.setSelection(hexScrollBar.getSelection());
				asciiText.setTopPixel(hexText.getTopPixel());
				
				syncing = false;
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		hexText.setVisible(hexVisible);
		
		// Initial 1:3 split; resizeStyledTexts later sets exact pixel widths.
		sashForm.setWeights(new int[] {33,67});
	
		Menu dropDownMenu = new Menu(this.getShell(), SWT.POP_UP);
		
		dropDownMenu.addMenuListener(new MenuListener() {
			
			@Override
			public void menuShown(MenuEvent arg0) {
				// Everything starts disabled and is re-enabled only when it applies to the pane
				// the menu was opened on.
				copyMenuItem.setEnabled(false);
				copyAsciiMenuItem.setEnabled(false);
				copyHexMenuItem.setEnabled(false);
				pasteMenuItem.setEnabled(false);
				insertCrLfMenuItem.setEnabled(false);
				insertCrMenuItem.setEnabled(false);
				insertLfMenuItem.setEnabled(false);
				
				// Paste is only offered on the ASCII pane, while connected, not sending, and with
				// text in the clipboard.
				if (consoleControl != null && asciiMenuActive && !consoleControl.isSendingPackets() && consoleControl.isConnected()) {
					Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
					String text = (String) clip.getContents(TextTransfer.getInstance());
					clip.dispose();
					if (text != null && text.length() > 0)
						pasteMenuItem.setEnabled(true);
				}
				
				String selection = "";
				if (asciiMenuActive) {
					selection = asciiText.getSelectionText();
				}
				else {
					selection = hexText.getSelectionText();
				}
				if (selection.length() > 0) {
					copyMenuItem.setEnabled(true);
				}
				
				if (asciiText.getSelectionText() != null && asciiText.getSelectionText().length() > 0) {
					copyAsciiMenuItem.setEnabled(true);
				}
				
				if (hexVisible && hexText.getSelectionText() != null && hexText.getSelectionText().length() > 0) {
					copyHexMenuItem.setEnabled(true);
				}
				
				if (consoleControl != null && consoleControl.isConnected()) {
					insertCrLfMenuItem.setEnabled(true);
					insertCrMenuItem.setEnabled(true);
					insertLfMenuItem.setEnabled(true);
				}
			}
			
			@Override
			public void menuHidden(MenuEvent arg0) {
			}
		});
		
		
		
		copyMenuItem = new MenuItem(dropDownMenu, SWT.NONE ); 
		copyMenuItem.setText( "Copy" ); 

		copyMenuItem.addSelectionListener( new SelectionListener(){ 
			
			public void widgetSelected( SelectionEvent e ){ 
				if (asciiMenuActive) {
					String text = asciiText.getSelectionText();
					if (text == null || text.length() == 0)
						return;
					Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					clip.setContents (new Object[]{text}, new Transfer[]{textTransfer});
					clip.dispose();
				}
				else {
					String text = hexText.getSelectionText();
					if (text == null || text.length() == 0)
						return;
					Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					clip.setContents (new Object[]{text}, new Transfer[]{textTransfer});
					clip.dispose();
					
				}
					
			}
			
			public void widgetDefaultSelected( SelectionEvent e ) { }
		});
		
		
		new MenuItem(dropDownMenu, SWT.SEPARATOR);
		
		copyAsciiMenuItem = new MenuItem(dropDownMenu, SWT.NONE); 
		copyAsciiMenuItem.setText( "Copy ASCII" ); 

		copyAsciiMenuItem.addSelectionListener( new SelectionListener(){ 
			
			public void widgetSelected( SelectionEvent e ){ 			
				String text = asciiText.getSelectionText();
				if (text == null || text.length() == 0)
					return;
				Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clip.setContents (new Object[]{text}, new Transfer[]{textTransfer});
				clip.dispose();
			}
				
			public void widgetDefaultSelected( SelectionEvent e ) { }
		});
		
		copyHexMenuItem = new MenuItem(dropDownMenu, SWT.NONE ); 
		copyHexMenuItem.setText( "Copy HEX" ); 

		copyHexMenuItem.addSelectionListener( new SelectionListener(){ 
			
			public void widgetSelected( SelectionEvent e ){ 
			
				String text = hexText.getSelectionText();
				if (text == null || text.length() == 0)
					return;
				Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clip.setContents (new Object[]{text}, new Transfer[]{textTransfer});
				clip.dispose();
			}
				
			public void widgetDefaultSelected( SelectionEvent e ) {
			}
		});		
		
		new MenuItem(dropDownMenu, SWT.SEPARATOR);
		
		pasteMenuItem = new MenuItem(dropDownMenu, SWT.NONE ); 
		pasteMenuItem.setText( "Paste" ); 

		pasteMenuItem.addSelectionListener( new SelectionListener(){ 
			
			public void widgetSelected( SelectionEvent e ){ 
				
				if (asciiMenuActive) {
					// Get the clipboard text.
					Clipboard clip = new Clipboard(XctungPlugin.getStandardDisplay());
					String text = (String) clip.getContents(TextTransfer.getInstance());
					clip.dispose();
					// Only send valid packets.
					if (consoleControl == null || text == null || text.length() <= 0)
						return;
					
					// Send the data.
					try {
						consoleControl.sendPacket(text.getBytes("ISO-8859-1"));
					} catch (UnsupportedEncodingException e1) {
						consoleControl.sendPacket(text.getBytes(Charset.defaultCharset()));
					}
				}
			}
			
			public void widgetDefaultSelected( SelectionEvent e ) { }
		});
		
		new MenuItem(dropDownMenu, SWT.SEPARATOR);

		insertCrLfMenuItem = new MenuItem(dropDownMenu, SWT.NONE); 
		insertCrLfMenuItem.setText( "Insert CR/LF" ); 

		insertCrLfMenuItem.addSelectionListener( new SelectionListener(){ 
			
			public void widgetSelected( SelectionEvent e ){ 
			
				if (consoleControl != null)
					consoleControl.sendPacket(LineEnding.CRLF.getValue().getBytes());
			}
				
			public void widgetDefaultSelected( SelectionEvent e ) {
			}
		});
		
		insertCrMenuItem = new MenuItem(dropDownMenu, SWT.NONE ); 
		insertCrMenuItem.setText( "Insert CR " +  '\t' + "Ctrl+M"); 

		insertCrMenuItem.addSelectionListener( new SelectionListener(){ 
			
			public void widgetSelected( SelectionEvent e ){ 
				if (consoleControl != null)
					consoleControl.sendPacket(LineEnding.CR.getValue().getBytes());
			}
				
			public void widgetDefaultSelected( SelectionEvent e ) {
			}
		});		
		
		insertLfMenuItem = new MenuItem(dropDownMenu, SWT.NONE ); 
		insertLfMenuItem.setText( "Insert LF " + '\t' + "Ctrl+J"); 

		insertLfMenuItem.addSelectionListener( new SelectionListener(){ 
			
			public void widgetSelected( SelectionEvent e ){ 
				if (consoleControl != null)
					consoleControl.sendPacket(LineEnding.LF.getValue().getBytes());
			}
				
			public void widgetDefaultSelected( SelectionEvent e ) {
			}
		});	
		
		// Both panes share one menu; asciiMenuActive tells them apart.
		asciiText.setMenu(dropDownMenu);
		hexText.setMenu(dropDownMenu);
		
		asciiText.addMenuDetectListener(new MenuDetectListener() {
			
			@Override
			public void menuDetected(MenuDetectEvent e) {
				// Records which pane opened the shared menu, so Copy and Paste act on that pane.
				asciiMenuActive = true;
			}
		});
		
		hexText.addMenuDetectListener(new MenuDetectListener() {
			
			@Override
			public void menuDetected(MenuDetectEvent e) {
				asciiMenuActive = false;
			}
		});
		
		if (consoleControl != null) {
			setTextsBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
		}
	}
	
	/**
	 * Resizes the ASCII and HEX StyledText areas to fill the entire View area.
	 */
	public void resizeStyledTexts(){
		int ascii_width;
		int hex_width;
		int area_width;
		
		area_width = contentComposite.getBounds().width - 2 * ((GridLayout) contentComposite.getLayout()).marginWidth;
		if (hexVisible){
			area_width -= 20;
			area_width = area_width - 4 * hexText.getBorderWidth() - 2 * hexScrollBar.getSize().x;
			// The width is split 1:3 in whole character columns, so both panes wrap after the same
			// number of bytes. The 10 matches the 5-pixel left and right margins. Example: 400 px
			// at charWidth 8 gives 50 columns, 12 per quarter, so 96 px of ASCII text.
			ascii_width = ((area_width / charWidth) / 4) * charWidth + 10 + 2 * asciiText.getBorderWidth() + asciiScrollBar.getSize().x + 1;
			// Three HEX columns per ASCII column; for the same example, 3 * 12 * 8 = 288 px.
			hex_width = 3 * ((area_width / charWidth) / 4) * charWidth + 10 + 2 * hexText.getBorderWidth() + hexScrollBar.getSize().x;
		}
		else
		{	
			area_width -= 10;
			area_width = area_width - 2 * hexText.getBorderWidth() - hexScrollBar.getSize().x;
			ascii_width = (area_width / charWidth) * charWidth + 10 + 2 * asciiText.getBorderWidth() + asciiScrollBar.getSize().x;
			hex_width = 0;
		}	
		// The extra pixel is the 1-pixel sash between the panes.
		totalWidth = ascii_width + hex_width + 1;
		
		asciiComposite.setBounds(asciiComposite.getBounds().x, asciiComposite.getBounds().y, ascii_width, asciiComposite.getBounds().height);
		
		if (hexVisible){
			sash = AbstractXBeeConsoleControl.getSash(sashForm);
			sash.setBounds(ascii_width, sash.getBounds().y, 1, sash.getBounds().height);
			hexComposite.setBounds(ascii_width + 1, hexComposite.getBounds().y, hex_width, hexComposite.getBounds().height);
		}
		
		// Without scroll lock, both panes follow the newest data after a resize.
		if (!scrollLocked){
			// Stops the scroll listeners from mirroring while both panes jump to the end.
			syncing = true;
			asciiText.setSelection(asciiText.getCharCount());
			hexText.setSelection(hexText.getCharCount());
			syncing = false;
		}	
	}

	/**
	 * Clears all the displayed data, text styles and counters.
	 * <p>The operation is executed synchronously in the UI thread.</p>
	 */
	final void clearDisplay() {
		// Runs synchronously on the UI thread, so the widgets and counters are reset before the
		// caller continues.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				// Reset the buffered bytes counter.
				bufferedBytes = 0;
				// Reset length.
				textLength = 0;
				// Clear the display.
				asciiText.setText("");
				hexText.setText("");
				// Clear cached text styles.
				asciiStyleRanges.clear();
				hexStyleRanges.clear();
				// Reset counters.
				txCount = 0;
				rxCount = 0;
				if (consoleControl != null){
					consoleControl.setTxValueLabel(String.valueOf(txCount));
					consoleControl.setRxValueLabel(String.valueOf(rxCount));
				}	
				// Reset clear pending flag.
				clearPending = false;
				
				packetCounter = 0;
				// Clearing the history also empties what a later save would write.
				packetHistory.clear();
			};
		});
	}
	
	/**
	 * Appends the data contained in the <b>pendingPackets</b> the object to the ASCII and/or HEX output areas.
	 */

	public void processPackets() {
		// A clear requested while connected happens here, before the next batch, so packets
		// arriving during the clear are not lost or half-shown.
		if (clearPending)
			clearDisplay();

		// Check if there are pending packets.
		if (pendingPackets.isEmpty())
			return;
		
		String asciiData = "";
		String hexData = "";
		// This variable will hold the number of bytes to be deleted from the UI log when this one exceeds the limit.
		int deletedBytes = 0;
		
		ArrayList processedPackets = new ArrayList();
		
		// Get all the pending packets and clear the pending packets queue.
		while(!pendingPackets.isEmpty()) {
			// Drains a snapshot of the queue in arrival order. Packets queued while this runs wait
			// for the next call.
			processedPackets.add((ATPacket) pendingPackets.pop());
		}
		
		if (processedPackets.size() == 0)
			return;
				
		// Check buffer limit.
		for (Iterator iterator = processedPackets.iterator(); iterator.hasNext();) {
			ATPacket packet = (ATPacket) iterator.next();
			// bufferedBytes now includes the new packets; afterwards it is reset to textLength.
			bufferedBytes += packet.getPacketData().length;
		}
		
		int bufferLimit = preferencesManager.getConsolesATLimitPreference();
		if (bufferedBytes > bufferLimit) {
			// The trim removes the excess plus a tenth of the limit, so a full log is not trimmed
			// again on every packet. Example: a limit of 1000 with 1050 buffered bytes gives 50 +
			// 100 = 150 bytes to drop.
			int bytes = bufferedBytes - bufferLimit;
			int bUpdateBytes = bufferLimit/10;
			bytes+=bUpdateBytes;
			
			int packetBytesToDelete = 0;
			int packetsToDeleteNum = 0;
			
			// Calculate pending packets in list of processed packets that have to be deleted.
			for (int i =0; i<packetHistory.size(); i++) {
				// Whole packets are dropped from the oldest end until the target is covered, so
				// more bytes than asked can go. With a 150-byte target, dropping a 120-byte and a
				// 60-byte packet removes 180.
				packetBytesToDelete += ((ATPacket) packetHistory.get(i)).getPacketData().length;
				packetsToDeleteNum += 1;
				if (packetBytesToDelete >= bytes)
					break;
			}
					
			// Only consider deleted bytes those of the packet history (pending ones were never shown on UI).
			deletedBytes = packetBytesToDelete;
	
			// Remove the packets in packet history that have to be deleted.
			for (int i = 0; i<packetsToDeleteNum; i++) {
				// Only history packets are on screen, so deletedBytes counts just these and drives
				// the text cut and the style-range shift.
				synchronized (myLock) { packetHistory.remove(0); }
			}
					
			// Check if there are still bytes of the pending packets that have to be deleted:
			bytes -= packetBytesToDelete;
			packetBytesToDelete = 0;
			packetsToDeleteNum = 0;
			
			// Bytes still owed after the history is exhausted come from the new packets
			// themselves. Those are dropped before they are ever shown.
			if (bytes > 0) {
				// Calculate pending packets that have to be deleted.
				for (int i =0; i<processedPackets.size(); i++) {
					packetBytesToDelete += ((ATPacket) processedPackets.get(i)).getPacketData().length;
					packetsToDeleteNum += 1;
					if (packetBytesToDelete >= bytes)
						break;
				}
			}
			
			// Increase counters of the deleted packets:
			for (int i = 0; i < packetsToDeleteNum; i++) {
				// Dropped new packets still count towards the RX/TX totals, so the counters
				// reflect all traffic, not only what stays visible.
				if (((ATPacket) processedPackets.get(0)).isReceivedPacket())
					rxCount += ((ATPacket) processedPackets.get(0)).getPacketData().length;
				else 
					txCount += ((ATPacket) processedPackets.get(0)).getPacketData().length;
				
				processedPackets.remove(0);
			}
			
			// Remove style ranges that are not used anymore:
			ArrayList asciiRanges = new ArrayList();
			ArrayList hexRanges = new ArrayList();
			
			// The ASCII and HEX style lists are parallel: entry i in one styles the same bytes as
			// entry i in the other, so they must always be edited together. Ranges that end before
			// the cut are dropped. Ranges that start at or after it move left. A range that
			// straddles the cut is clipped to start at 0. Example with 120 deleted bytes: ASCII
			// 100+50 becomes 0+30, and HEX 300+150 becomes 0+90. A range ending exactly at the cut
			// stays, with length 0.
			for (int i = 0; i < asciiStyleRanges.size(); i++){
				if (((StyleRange)asciiStyleRanges.get(i)).start + ((StyleRange)asciiStyleRanges.get(i)).length < deletedBytes)
					// The style range is not used anymore:
					continue;
				
				else if (((StyleRange)asciiStyleRanges.get(i)).start >= deletedBytes){
					// The style range is just displaced:
					((StyleRange)asciiStyleRanges.get(i)).start -= deletedBytes;
					((StyleRange)hexStyleRanges.get(i)).start -= deletedBytes * 3;

					asciiRanges.add((StyleRange)asciiStyleRanges.get(i));
					hexRanges.add((StyleRange)hexStyleRanges.get(i));
				}
				else {
					//Still used, but it has to be shortened:
					((StyleRange)asciiStyleRanges.get(i)).length = ((StyleRange)asciiStyleRanges.get(i)).start + ((StyleRange)asciiStyleRanges.get(i)).length - deletedBytes;
					((StyleRange)asciiStyleRanges.get(i)).start = 0;
					((StyleRange)hexStyleRanges.get(i)).length = ((StyleRange)hexStyleRanges.get(i)).start + ((StyleRange)hexStyleRanges.get(i)).length - deletedBytes * 3;
					((StyleRange)hexStyleRanges.get(i)).start = 0;
					asciiRanges.add((StyleRange)asciiStyleRanges.get(i));
					hexRanges.add((StyleRange)hexStyleRanges.get(i));
				}				
			}
			
			asciiStyleRanges = asciiRanges;
			hexStyleRanges = hexRanges;
			
			// textLength tracks the byte count shown in the ASCII pane and must follow every cut.
			textLength -= deletedBytes;
		}
		
		// Process each pending packet.
		for (Iterator iterator = processedPackets.iterator(); iterator.hasNext();) {
			ATPacket echoPacket = (ATPacket) iterator.next();
			// Update counters.
			if (echoPacket.isReceivedPacket())
				rxCount += echoPacket.getPacketData().length;
			else
				txCount += echoPacket.getPacketData().length;
			
			// Update the ascii and hex elements.
			int offset = textLength;
			asciiData = asciiData + echoPacket.getPacketDataASCII();
			// The offset arithmetic assumes this text holds exactly three characters per byte.
			String hexString = TextUtils.normalizeText(HexUtils.byteArrayToHexString(echoPacket.getPacketData()));
			hexString = hexString + " ";
			// The separator after a line-ending byte is swapped for a line feed, which keeps three
			// characters per byte. If the packet holds a CR LF pair, only the pair breaks the
			// line; otherwise every lone CR or LF does.
			if (hexString.contains(LineEnding.CRLF.getHexString()))
				hexData  = hexData + hexString.replace(LineEnding.CRLF.getHexString() + " ", LineEnding.CRLF.getHexString() + LineEnding.LF.getValue());
			else
				hexData  = hexData + hexString.replace(LineEnding.CR.getHexString() + " ", LineEnding.CR.getHexString() + LineEnding.LF.getValue()).replace(LineEnding.LF.getHexString() + " ", LineEnding.LF.getHexString() + LineEnding.LF.getValue());

			// Update the ranges.
			if (!echoPacket.isReceivedPacket()) {
				// Only sent packets get a range; received data keeps the red default foreground.
				boolean addRange = true;
				if (asciiStyleRanges.size() > 0) {
					StyleRange asciiRange = ((StyleRange)asciiStyleRanges.get(asciiStyleRanges.size() - 1));
					StyleRange hexRange = ((StyleRange)hexStyleRanges.get(asciiStyleRanges.size() - 1));
					// A sent packet that directly follows the previous sent range extends it,
					// instead of adding one range per packet.
					if (asciiRange.start + asciiRange.length == offset) {
						// If wanting to add a range adjacent to the last, just update the previous one:
						addRange = false;
						asciiRange.length += echoPacket.getPacketData().length;
						hexRange.length += echoPacket.getPacketData().length * 3;
					}
				}
				
				if (addRange) {
					// The HEX range has the same start and length as the ASCII range, times three.
					asciiStyleRanges.add(new StyleRange(offset, echoPacket.getPacketData().length, ColorsPalette.COLOR_BLUE.getColor(), null));
					hexStyleRanges.add(new StyleRange(offset * 3, echoPacket.getPacketData().length * 3, ColorsPalette.COLOR_BLUE.getColor(), null));
				}
			}
			// Add the text length.
			textLength += echoPacket.getPacketData().length;
			//Save this packet to packet history
			synchronized (myLock) { packetHistory.add(echoPacket); }
		}
		// Update buffered bytes counter.
		bufferedBytes = textLength;
		
		// These final copies let the UI-thread runnable read values computed on the calling
		// thread.
		final int removedBytes = deletedBytes;
		
		/*
		 * The display update is executed synchronously in the UI thread.
		 */
		final String asciiToAppend = asciiData;
		final String hexToAppend = hexData;

		
		// Runs synchronously, so the widgets are updated before this method returns. Redraw stays
		// off while the whole text is replaced.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Disable text redraw.
				asciiText.setRedraw(false);
				hexText.setRedraw(false);
				
				// Check if scroll lock is enabled.
				Point lastPosition = null;
				if (scrollLocked) {
					// The selection is saved before the text is replaced, because setText resets
					// it.
					lastPosition = asciiText.getSelection();
				}
				
				// Display the packet in the ASCII area. 
				String asciiTextToSet = asciiText.getText();
				// One ASCII character per byte, so the cut equals the deleted byte count.
				if (removedBytes > 0)
					asciiTextToSet = asciiTextToSet.substring(removedBytes);
				asciiTextToSet += asciiToAppend;
				asciiText.setText(asciiTextToSet);
				
				asciiText.setStyleRanges((StyleRange[]) asciiStyleRanges.toArray(new StyleRange[asciiStyleRanges.size()]));
				
				// Display the packet in the hex area.
				String hexTextToSet = hexText.getText();
				// The HEX cut is three characters per deleted byte.
				if (removedBytes > 0)
					hexTextToSet = hexTextToSet.substring(removedBytes * 3);
				hexTextToSet += hexToAppend;
				hexText.setText(hexTextToSet);
				
				hexText.setStyleRanges((StyleRange[]) hexStyleRanges.toArray(new StyleRange[hexStyleRanges.size()]));
				
				// Check if scroll lock is enabled.
				syncing = true;
				if (scrollLocked) {
					// Under scroll lock the old selection is shifted left by the bytes cut from
					// the front, and the HEX selection by three times that. It is only restored if
					// it does not go negative.
					if (lastPosition.x - removedBytes >= 0) {
						// If some characters are replaced, positions must be displaced. This check is just to double-make-sure the selection is not of negative values:
						asciiText.setSelection(lastPosition.x - removedBytes, lastPosition.y - removedBytes);
						hexText.setSelection(lastPosition.x * 3 - removedBytes * 3, lastPosition.y * 3 - removedBytes * 3);
					}
				} else {
					// Move scroll to the end:
					asciiText.setSelection(asciiText.getCharCount());
					hexText.setSelection(hexText.getCharCount());
				}
				
				syncing = false;
				// Enable text redraw.
				asciiText.setRedraw(true);
				hexText.setRedraw(true);
				// Update counters.
				if (consoleControl != null){
					consoleControl.setTxValueLabel(String.valueOf(txCount));
					consoleControl.setRxValueLabel(String.valueOf(rxCount));
				}
			}
		});
	}
	
	/**
	 * Sets the text for ASCII console and the corresponding HEX text.
	 */
	public void setASCIIText(String text, ArrayList ranges) {
		
		if (text == null || ranges == null)
			return;

		// The caller's list is kept as the ASCII style list itself, not a copy, so later trimming
		// edits it in place.
		asciiStyleRanges = ranges;
		
		// Get the hex text from the ascii text.
		String hexString = TextUtils.normalizeText(HexUtils.byteArrayToHexString(text.getBytes(Charset.forName("ISO-8859-1"))));
		hexString = hexString + " ";
		String hexData = "";
		if (hexString.contains(LineEnding.CRLF.getHexString()))
			hexData  = hexString.replace(LineEnding.CRLF.getHexString() + " ", LineEnding.CRLF.getHexString() + LineEnding.LF.getValue());
		else
			hexData  = hexString.replace(LineEnding.CR.getHexString() + " ", LineEnding.CR.getHexString() + LineEnding.LF.getValue()).replace(LineEnding.LF.getHexString() + " ", LineEnding.LF.getHexString() + LineEnding.LF.getValue());

		// Also we must remove/insert the required hex spaces for each StyleRange
		Iterator it = ranges.iterator();
		StyleRange[] hexRanges = new StyleRange[ranges.size()];
		int i = 0;
		StyleRange range;
		while (it.hasNext()) {
			range = (StyleRange) it.next();
			// The ranges are cloned so that scaling them for the HEX pane leaves the ASCII ranges
			// untouched.
			range = (StyleRange) range.clone();
			range.start = range.start * 3;
			range.length = range.length * 3;
			hexRanges[i] = range;
			i++;
		}
		hexStyleRanges = new ArrayList(Arrays.asList(hexRanges));
		
		// Display the data in the ascii area. 
		asciiText.setText(text);
		// Display the data in the hex area.
		hexText.setText(hexData);
		
		asciiText.setStyleRanges((StyleRange[]) ranges.toArray(new StyleRange[ranges.size()]));
		hexText.setStyleRanges(hexRanges);
		
		
		// Scroll down both text widgets.
		asciiText.setCaretOffset(asciiText.getCharCount());
		asciiText.showSelection();
		
		if (hexVisible) {
			hexText.setCaretOffset(hexText.getCharCount());
			hexText.showSelection();
		}
	}
	
	/**
	 * Clears the display, queues the given packets and processes them.
	 */
	public void setATPackets(ArrayList packets) {
		if (packets == null)
			return;
		
		clearDisplay();
		
		// Scroll lock keeps the view at the start of the loaded session instead of jumping to the
		// end.
		scrollLocked = true;
				
		for (Iterator iterator = packets.iterator(); iterator.hasNext();) {
			ATPacket atPacket = (ATPacket) iterator.next();
			pendingPackets.add(atPacket);
		}
		
		// Processing runs immediately instead of waiting for the next scheduled call.
		processPackets();
	}
	
	/** 
	 * Updates sashes to match last size of the composites after the window has been resized.
	 * Neither the ASCII nor the HEX composite can have less than 50 pixels.
	 */
	public void updateSashes() {
		// Nothing to adjust until configureSashes has found the sash.
		if (sash == null)
			return;
		
		int asciiLength = asciiComposite.getBounds().width;
		int hexLength = hexComposite.getBounds().width;
		int windowLength = totalWidth;
		boolean hexChanged = false;
		
		// Enforces a 50-pixel minimum on either pane, taking the space from the other one out of
		// totalWidth.
		if (asciiLength < 50 || hexLength < 50) {
			
			if (asciiLength < 50) {
				// Hex must be decreased:
				asciiLength = 50;
				hexLength = windowLength - asciiLength - 1;
			} else {
				// Ascii must be decreased:
				hexLength = 50;
				asciiLength = windowLength - hexLength - 1;
				hexChanged = true;
			}
			
			// Outside Windows, shrinking the ASCII pane uses bounds shifted by one pixel.
			if (!XctungPlugin.isWindows() && hexChanged){
				asciiComposite.setBounds(asciiComposite.getBounds().x, asciiComposite.getBounds().y, asciiLength + 1, asciiComposite.getBounds().height);
				sash.setBounds(asciiLength - 1, sash.getBounds().y, 1, sash.getBounds().height);
				hexComposite.setBounds(asciiLength + 2, hexComposite.getBounds().y, hexLength - 1, hexComposite.getBounds().height);
			} else {
				asciiComposite.setBounds(asciiComposite.getBounds().x, asciiComposite.getBounds().y, asciiLength, asciiComposite.getBounds().height);
				sash.setBounds(asciiLength, sash.getBounds().y, 1, sash.getBounds().height);
				hexComposite.setBounds(asciiLength + 1, hexComposite.getBounds().y, hexLength, hexComposite.getBounds().height);
			}
		}
	}
	
	/**
	 * Configures the sash that separates the ASCII and HEX composites.
	 * The sash can't be moved closer than 50 pixels to either side.
	 */
	public void configureSashes() {
		this.sash = AbstractXBeeConsoleControl.getSash(sashForm);
		if (sash != null) {
			sash.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			sash.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// totalWidth comes from the last resizeStyledTexts call; the drag position is
					// held 50 pixels from each edge.
					int windowLength = totalWidth;
					// Keep both composites at least 50 pixels wide:
					e.x = Math.min(Math.max( e.x, 50 ), windowLength - 50);
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			sash.setVisible(true);
		}
		resizeStyledTexts();
	}
	
	/**
	 * Sets the background color for both ASCII and HEX text areas.
	 * 
	 */
	public void setTextsBackground(final Color color) {
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				asciiText.setBackground(color);
				hexText.setBackground(color);
			}
		});
	}
	
	/**
	 * Scrolls the viewer and places the caret to the first character.
	 */
	public void displayFirstCharacter(){
		// The HEX pane is only moved while it is visible.
		asciiScrollBar.setSelection(0);
		asciiText.setSelection(0);
		if (hexVisible){
			hexScrollBar.setSelection(0);
			hexText.setSelection(0);
		}
	}
	
	/**
	 * Scrolls the viewer and places the caret to the last character.
	 */
	public void displayLastCharacter(){
		// The bar is placed so its thumb ends at the maximum, which is the last visible page.
		asciiScrollBar.setSelection(asciiScrollBar.getMaximum() - asciiScrollBar.getThumb());
		asciiText.setSelection(asciiText.getCharCount());
		if (hexVisible){
			hexScrollBar.setSelection(hexScrollBar.getMaximum() - hexScrollBar.getThumb());
			hexText.setSelection(hexText.getCharCount());
		}
	}
	
	/**
	 * Adds a listener to check if the scroll has reached the top or the bottom of the View.
	 * 
	 * @param scrollLimitsListener Interface to be implemented by the class that wants to 
	 * get the information of the actions detailed above.
	 */
	public void addScrollLimitsListener(ScrollLimitsListener scrollLimitsListener){
		// A listener added twice is kept once, so it is notified once.
		if (!scrollLimitsListeners.contains(scrollLimitsListener))
			scrollLimitsListeners.add(scrollLimitsListener);
	}
	
	/**
	 * Removes a previously added scroll limits listener from the context.
	 * 
	 * @param scrollLimitsListener Interface to be removed.
	 */
	public void removeScrollLimitsListener(ScrollLimitsListener scrollLimitsListener){
		if (scrollLimitsListeners.contains(scrollLimitsListener))
			scrollLimitsListeners.remove(scrollLimitsListener);
	}
	
	/**
	 * Called when data has been sent. Queues it as a new packet and records it.
	 * 
	 * @param sentData transmitted data samples
	 */
	@Override
	public void dataSent(byte[] sentData) {
		if (sentData == null || sentData.length == 0)
			return;
		
		// Create a new packet object and queue it.
		ATPacket echoPacket = new ATPacket(sentData, false, packetCounter);
		// The counter is read and advanced on the thread that delivers the data; display work is
		// left to processPackets.
		packetCounter += 1;	
		pendingPackets.add(echoPacket);
		
		// Record the sent packet.
		ATConsoleRecorder consoleRecorder = (ATConsoleRecorder) consoleControl.getConsoleRecorder();
		// Every packet is recorded as soon as it arrives, independent of display trimming.
		consoleRecorder.packetSentReceived(echoPacket);
		
		consoleControl.setIconSent();
	}
	
	@Override
	public void dataReceived(byte[] receivedData) {
		if (receivedData == null || receivedData.length == 0)
			return;

		// Create a new packet object and queue it.
		ATPacket echoPacket = new ATPacket(receivedData, true, packetCounter);
		// Same sequencing as dataSent, shared across both directions.
		packetCounter += 1;
		pendingPackets.add(echoPacket);

		// Record the received packet.
		ATConsoleRecorder consoleRecorder = (ATConsoleRecorder) consoleControl.getConsoleRecorder();
		consoleRecorder.packetSentReceived(echoPacket);

		consoleControl.setIconReceived();
	}
	
	@Override
	public boolean forceFocus() {
		// Focus goes to the ASCII pane, which has the key listener that sends typed data.
		asciiText.setFocus();
		return asciiText.forceFocus();
	}
}
