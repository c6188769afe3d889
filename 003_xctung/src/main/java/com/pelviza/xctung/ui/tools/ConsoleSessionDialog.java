/*
 * Provides a resizable dialog for opening a recorded XBee console session file, showing its
 * recording details, and displaying its contents in an API frame viewer or an AT/serial byte
 * viewer. The file is loaded along one of two paths. loadSession creates a block-based
 * AbstractConsoleReader, which supports paging. loadXMLSession reads the file through
 * XMLConsoleSessionParser and creates no reader. Either path fills the module or serial info
 * panel, runs a load runnable inside a progress dialog, and then calls updateNavigation. The
 * viewer, reader and session-type fields are shared between the dialog and helper objects built
 * with a reference to it. Paging happens through the Prev/Next buttons, or through the
 * scroll-limit callbacks that fire when a viewer reaches either end of its loaded block.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.ui.consoles.APIFramesViewerControl;
import com.pelviza.xctung.ui.consoles.ATPacketsViewerControl;
import com.pelviza.xctung.ui.consoles.models.APIConsoleReader;
import com.pelviza.xctung.ui.consoles.models.ATConsoleReader;
import com.pelviza.xctung.ui.consoles.models.AbstractConsoleReader;
import com.pelviza.xctung.ui.consoles.models.DataBlock;
import com.pelviza.xctung.ui.consoles.models.ScrollLimitsListener;
import com.pelviza.xctung.ui.consoles.tools.XMLConsoleSessionParser;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog registers itself as the ScrollLimitsListener of whichever viewer is active. Scrolling
 * past the top or bottom of a block then turns into a request for the neighbouring block.
 */
@SuppressWarnings("unused")
public class ConsoleSessionDialog extends AbstractToolDialog implements ScrollLimitsListener {

	/**
	 * Root composite returned by the superclass. Each section below is a one-column grid row added
	 * to it, in order: file panel, info stack, viewer holder, navigation panel.
	 */
	private Composite dialogComposite;
	
	private Composite sessionFilePanel;
	
	/**
	 * Package-private, like several fields below, so that other classes in this package handed
	 * this dialog can read and write it directly.
	 */
	Text sessionFileText;
	
	/**
	 * Uses a StackLayout to hold the module and serial info panels in the same spot. Only one of
	 * them is made visible for a given session.
	 */
	private Composite infoStackHolder;
	Composite serialInfoPanel;
	Composite moduleInfoPanel;
	
	private CLabel recordDateLabel;
	private CLabel moduleIdLabel;
	private CLabel moduleAddressLabel;
	private CLabel firmwareFunctionLabel;
	private CLabel firmwareVersionLabel;
	private CLabel portConfigLabel;
	
	private CLabel serialRecordDateLabel;
	private CLabel serialPortConfigLabel;
	
	private Label moduleImageLabel;
	private Label serialImageLabel;
	
	/**
	 * Stays in place for the dialog's lifetime. Only the consoleContainer inside it is thrown away
	 * and rebuilt.
	 */
	Composite viewerHolder;
	
	/**
	 * Parent of the active viewer. Disposing it removes whatever viewer was created inside it.
	 */
	Composite consoleContainer;
	
	/**
	 * At most one of these two viewers is created for a session. Each is set back to null in
	 * clearSession after its listener is removed.
	 */
	APIFramesViewerControl apiFramesViewer;
	ATPacketsViewerControl atPacketsViewer;
	
	private Composite navigationPanel;
	private CLabel positionLabel;

	Button prevButton;
	Button nextButton;

	
	boolean initialized = true;
	/**
	 * Set through setSessionLoaded and cleared again by clearSession.
	 */
	boolean sessionLoaded = false;
		
	TimerTask scrollTimerTask;
	Timer scrollTimer = null;
	
	/**
	 * Non-null only after loadSession. Both the paging methods and the listener registration in
	 * the show methods check this field, so sessions without a reader cannot page.
	 */
	AbstractConsoleReader sessionReader;
	/**
	 * Holds the type string read from the session file. loadXMLSession upper-cases it, while
	 * loadSession keeps it exactly as returned.
	 */
	String sessionType = null;
    /**
     * Constructor
     */
    public ConsoleSessionDialog(Shell parent) {
        super(parent, "Console Session Viewer", "This tool allows you to load and read an XBee API or AT console sessions.");
    }  

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Sets a floor below the 700 x 720 starting size from getDialogWidth and getDialogHeight,
        // so the resizable shell cannot shrink the grid until the rows collapse.
        newShell.setMinimumSize(500, 500);
    }
    
    @Override
    protected void setShellStyle(int newShellStyle) {
        // SWT.RESIZE is added to whatever style is passed in.
        super.setShellStyle(newShellStyle | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Call super.
        dialogComposite = (Composite)super.createDialogArea(parent);
        dialogComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
        dialogComposite.setBackgroundMode(SWT.INHERIT_FORCE);

        GridLayout compositeLayout = new GridLayout(1, false);
        compositeLayout.verticalSpacing = 8;
        dialogComposite.setLayout(compositeLayout);
        
		GridData compositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		dialogComposite.setLayoutData(compositeLayoutData);
		dialogComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
        // Header image.
        setHeaderImage(ImagesPalette.HEADER_TOOLS_LOAD_SESSION.getImage());	    
	    
		// Create session file panel (consisting of a label, a text field and the
		// 'Browse' button).
		sessionFilePanel = new Composite(dialogComposite, SWT.NONE);
		GridLayout sessionFilePanelLayout = new GridLayout(2, false);
		sessionFilePanel.setLayout(sessionFilePanelLayout);
		GridData sessionFilePanelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		sessionFilePanel.setLayoutData(sessionFilePanelLayoutData);
		sessionFilePanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		// Session file panel label.
		Label label = new Label(sessionFilePanel, SWT.NONE);
		label.setText("Load an API or AT console session file:");
		GridData labelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		labelLayoutData.horizontalSpan = 2;
		label.setLayoutData(labelLayoutData);		    
		label.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		label.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Session file panel text field.
		sessionFileText = new Text(sessionFilePanel, SWT.BORDER);
		GridData sessionFileTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		sessionFileText.setLayoutData(sessionFileTextLayoutData);		    
		sessionFileText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		sessionFileText.setFont(FontsPalette.FONT_STANDARD.getFont());
		sessionFileText.addModifyListener(new SessionFileModifyListener(this));
		    
		Button fileButton = new Button(sessionFilePanel, SWT.PUSH);
		fileButton.setText("Browse...");
		GridData buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		fileButton.setLayoutData(buttonLayoutData);
		fileButton.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		fileButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// The Browse button and the text field's modify listener are the two points where the user
		// chooses a session file.
		fileButton.addSelectionListener(new BrowseSelectionListener(this));
		
		// Panel to display information about the current session depending on its type (module or serial).
		infoStackHolder = new Composite(dialogComposite, SWT.BORDER);
		// Zero margins let the active info panel fill the bordered holder edge to edge.
		StackLayout stackLayout = new StackLayout();
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		infoStackHolder.setLayout(stackLayout);
	    GridData stackLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    infoStackHolder.setLayoutData(stackLayoutData);	
		
		// Initialize container with module info.
	    moduleInfoPanel = new Composite(infoStackHolder, SWT.NONE);
	    GridLayout moduleInfoLayout = new GridLayout(2, false);
	    moduleInfoLayout.marginHeight = 0;
	    moduleInfoPanel.setLayout(moduleInfoLayout);
	    GridData moduleInfoPanelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
	    moduleInfoPanel.setLayoutData(moduleInfoPanelLayoutData);	    
	    moduleInfoPanel.setBackgroundMode(SWT.INHERIT_FORCE);
	    moduleInfoPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
	    
	    // Both info panels start hidden. A load method shows one of them only after its header has
	    // been read successfully.
	    moduleInfoPanel.setVisible(false);
	    
	    moduleImageLabel = new Label(moduleInfoPanel, SWT.NONE);
	    GridData imageLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
	    moduleImageLabel.setLayoutData(imageLabelLayoutData);
	    moduleImageLabel.setImage(ImagesPalette.DEVICE_48_GENERIC.getImage());	    
	    
	    Composite infoDetailsPanel = new Composite(moduleInfoPanel, SWT.NONE);	  
	    infoDetailsPanel.setLayout(new GridLayout(2, true));
	    infoDetailsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	    
	    Composite detailsLeftColumn = new Composite(infoDetailsPanel, SWT.NONE);	    
	    GridLayout gLL1 = new GridLayout(2, false);
	    gLL1.marginHeight = 0;
	    detailsLeftColumn.setLayout(gLL1);
	    GridData gLD1 = new GridData(SWT.FILL, SWT.FILL, true, false);
	    detailsLeftColumn.setLayoutData(gLD1);
	    
	    Composite detailsRightColumn = new Composite(infoDetailsPanel, SWT.NONE);	    
	    GridLayout gLL2 = new GridLayout(2, false);
	    gLL2.marginHeight = 0;
	    detailsRightColumn.setLayout(gLL2);
	    GridData gLD2 = new GridData(SWT.FILL, SWT.FILL, true, false);
	    detailsRightColumn.setLayoutData(gLD2);
	    
	    // Left column infos.
	    Label recordLabel = new Label(detailsLeftColumn, SWT.NONE);
	    GridData recordLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    recordLabel.setLayoutData(recordLabelLayoutData);
	    recordLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    recordLabel.setText("Record date:");
	    
	    recordDateLabel = new CLabel(detailsLeftColumn, SWT.NONE);
	    GridData recordLabelFieldLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    recordDateLabel.setLayoutData(recordLabelFieldLayoutData);
	    recordDateLabel.setMargins(0, 0, 0, 0);
	    recordDateLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	    
	    Label moduleIdLabel2 = new Label(detailsLeftColumn, SWT.NONE);
	    GridData moduleIdLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    moduleIdLabel2.setLayoutData(moduleIdLabelLayoutData);
	    moduleIdLabel2.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    moduleIdLabel2.setText("Module ID:");
	    
	    moduleIdLabel = new CLabel(detailsLeftColumn, SWT.NONE);
	    GridData moduleIdFieldLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    moduleIdLabel.setLayoutData(moduleIdFieldLayoutData);
	    moduleIdLabel.setMargins(0, 0, 0, 0);
	    moduleIdLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	    
	    Label moduleAddressLabel2 = new Label(detailsLeftColumn, SWT.NONE);
	    GridData moduleAddressLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    moduleAddressLabel2.setLayoutData(moduleAddressLabelLayoutData);
	    moduleAddressLabel2.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    moduleAddressLabel2.setText("Module address: ");
	    
	    moduleAddressLabel = new CLabel(detailsLeftColumn, SWT.NONE);
	    GridData moduleAddressFieldLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    moduleAddressLabel.setLayoutData(moduleAddressFieldLayoutData);
	    moduleAddressLabel.setMargins(0, 0, 0, 0);
	    moduleAddressLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

	    // Right column infos.
	    Label firmwareFunctionLabel2 = new Label(detailsRightColumn, SWT.NONE);
	    GridData firmwareFunctionLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    firmwareFunctionLabel2.setLayoutData(firmwareFunctionLabelLayoutData);
	    firmwareFunctionLabel2.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    firmwareFunctionLabel2.setText("Firmware function: ");
	    
	    firmwareFunctionLabel = new CLabel(detailsRightColumn, SWT.NONE);
	    GridData firmwareFunctionFieldLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    firmwareFunctionLabel.setLayoutData(firmwareFunctionFieldLayoutData);
	    firmwareFunctionLabel.setMargins(0, 0, 0, 0);
	    firmwareFunctionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	    
	    Label firmwareVersionLabel1 = new Label(detailsRightColumn, SWT.NONE);
	    GridData firmwareVersionLabel1LayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    firmwareVersionLabel1.setLayoutData(firmwareVersionLabel1LayoutData);
	    firmwareVersionLabel1.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    firmwareVersionLabel1.setText("Firmware version: ");
	    
	    firmwareVersionLabel = new CLabel(detailsRightColumn, SWT.NONE);
	    GridData firmwareVersionFieldLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    firmwareVersionLabel.setLayoutData(firmwareVersionFieldLayoutData);
	    firmwareVersionLabel.setMargins(0, 0, 0, 0);
	    firmwareVersionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	    
	    Label portConfigLabelLabel1 = new Label(detailsRightColumn, SWT.NONE);
	    GridData portConfigLabelLabel1LayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    portConfigLabelLabel1.setLayoutData(portConfigLabelLabel1LayoutData);
	    portConfigLabelLabel1.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    portConfigLabelLabel1.setText("Port configuration: ");

	    portConfigLabel = new CLabel(detailsRightColumn, SWT.NONE);
	    GridData portConfigLabelFieldLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    portConfigLabel.setLayoutData(portConfigLabelFieldLayoutData);
	    portConfigLabel.setMargins(0, 0, 0, 0);
	    portConfigLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

	    // Initialize container with serial info.
	    serialInfoPanel = new Composite(infoStackHolder, SWT.NONE);
	    GridLayout serialInfoLayout = new GridLayout(2, false);
	    serialInfoLayout.marginHeight = 0;
	    serialInfoPanel.setLayout(serialInfoLayout);
	    GridData serialInfoPanelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
	    serialInfoPanel.setLayoutData(serialInfoPanelLayoutData);	    
	    serialInfoPanel.setBackgroundMode(SWT.INHERIT_FORCE);
	    serialInfoPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
	    
	    serialInfoPanel.setVisible(false);
	    
	    serialImageLabel = new Label(serialInfoPanel, SWT.NONE);
	    GridData serialImageLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
	    serialImageLabel.setLayoutData(serialImageLabelLayoutData);
	    serialImageLabel.setImage(ImagesPalette.OBJ_48_SERIAL_ICON.getImage());
	    
	    Composite serialDetailsPanel = new Composite(serialInfoPanel, SWT.NONE);	  
	    serialDetailsPanel.setLayout(new GridLayout(2, false));
	    serialDetailsPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	    
	    Label serialRecordDateLabel2 = new Label(serialDetailsPanel, SWT.NONE);
	    GridData srDteLbLytDt = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    serialRecordDateLabel2.setLayoutData(srDteLbLytDt);
	    serialRecordDateLabel2.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    serialRecordDateLabel2.setText("Record date:");
	    
	    serialRecordDateLabel = new CLabel(serialDetailsPanel, SWT.NONE);
	    GridData serialRecordDateLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    serialRecordDateLabel.setLayoutData(serialRecordDateLabelLayoutData);
	    serialRecordDateLabel.setMargins(0, 0, 0, 0);
	    serialRecordDateLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

	    Label serialPortConfigLabel1 = new Label(serialDetailsPanel, SWT.NONE);
	    GridData srCnfLbLytDt = new GridData(SWT.FILL, SWT.CENTER, false, true);
	    serialPortConfigLabel1.setLayoutData(srCnfLbLytDt);
	    serialPortConfigLabel1.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
	    serialPortConfigLabel1.setText("Port configuration: ");
	    
	    serialPortConfigLabel = new CLabel(serialDetailsPanel, SWT.NONE);
	    GridData serialPortConfigLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    serialPortConfigLabel.setLayoutData(serialPortConfigLabelLayoutData);
	    serialPortConfigLabel.setMargins(0, 0, 0, 0);
	    serialPortConfigLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	    
	    Label dummyLabel = new Label(serialDetailsPanel, SWT.NONE);
	    
	    viewerHolder = new Composite(dialogComposite, SWT.NONE);
		GridLayout viewerHolderLayout = new GridLayout(1, false);
		viewerHolder.setLayout(viewerHolderLayout);
		GridData viewerHolderCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewerHolder.setLayoutData(viewerHolderCompositeLayoutData);
		viewerHolder.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Must run after viewerHolder exists, because the container is created as its child. It
		// also runs before the navigation panel is built, so the container sits above that panel
		// in the grid.
		resetViewer();

	    navigationPanel = new Composite(dialogComposite, SWT.NONE);
		GridLayout prevNextPanelLayout = new GridLayout(3, false);
		navigationPanel.setLayout(prevNextPanelLayout);
		GridData prevNextPanelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		navigationPanel.setLayoutData(prevNextPanelLayoutData);
		navigationPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		navigationPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		prevButton = new Button(navigationPanel, SWT.PUSH);
		GridData prevButtonLytDt = new GridData(SWT.FILL, SWT.FILL, false, true);
		// Gives both paging buttons the same fixed width. Their labels switch between "frames" and
		// "bytes" wording, and the fixed width keeps the row from resizing when that happens.
		prevButtonLytDt.widthHint = 90;
	    prevButton.setLayoutData(prevButtonLytDt);
		prevButton.setText("Prev. frames");		
		prevButton.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		prevButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		prevButton.addSelectionListener(new PreviousFramesSelectionListener(this));
		
		positionLabel = new CLabel(navigationPanel, SWT.NONE);
	    GridData prevNextLabelLayoutData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
	    prevNextLabelLayoutData.horizontalIndent = 5;
	    positionLabel.setLayoutData(prevNextLabelLayoutData);
	    positionLabel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
	    positionLabel.setMargins(0, 0, 0, 0);
	    positionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		nextButton = new Button(navigationPanel, SWT.PUSH);
		GridData nextButtonLytDt = new GridData(SWT.FILL, SWT.FILL, false, true);
		nextButtonLytDt.widthHint = 90;
	    nextButton.setLayoutData(nextButtonLytDt);
		nextButton.setText("Next frames");
		nextButton.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		nextButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		nextButton.addSelectionListener(new NextFramesSelectionListener(this));
		
		// No reader exists yet, so this call excludes the navigation panel from the layout until a
		// paged session is loaded.
		updateNavigation();
				
		return parent;
    }
        
    /**
     * Disposes any previous container, together with the viewer inside it, and creates an empty
     * one. This method does not lay out viewerHolder. The show methods do that after adding a
     * viewer.
     */
    final void resetViewer(){
	    if (consoleContainer != null) {
	    	consoleContainer.dispose();
	    }
       
	    consoleContainer = new ConsoleContainer(this, viewerHolder, SWT.NONE);
		GridLayout apiFramesViewerLayout = new GridLayout(1, false);
		apiFramesViewerLayout.marginHeight = 0;
		apiFramesViewerLayout.marginWidth = 0;
		consoleContainer.setLayout(apiFramesViewerLayout);
		GridData apiFramesViewerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		consoleContainer.setLayoutData(apiFramesViewerLayoutData);
		consoleContainer.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		consoleContainer.setBackgroundMode(SWT.INHERIT_FORCE);
	}
    
    /**
     * The protocol and hardware-version keys pick the device image. If either key is absent, null
     * is passed for it. Values in the raw map are cast to String, so any other value type fails
     * with a ClassCastException.
     */
    private void showModuleInfo(HashMap dataToShow){

		XBeeProtocol protocol = null;
		HardwareVersion hwVersion = null;
    	
		if (dataToShow.containsKey("module_protocol")) {
			// A value that is not a decimal integer throws NumberFormatException. That exception
			// is not among the ones caught by the load methods.
			protocol = XBeeProtocol.get(Integer.parseInt((String) dataToShow.get("module_protocol")));
		}
		
		if (dataToShow.containsKey("module_hw_version")) {
			hwVersion = HardwareVersion.get(Integer.parseInt((String) dataToShow.get("module_hw_version")));
		}
		
		// Replaces the generic placeholder image set when the panel was built.
		moduleImageLabel.setImage(XBeePluginUI.getDefault().getXBeeDeviceImage48(protocol, hwVersion));
    	
    	// Each label is cleared first and written only when its key is present, so a key missing
    	// from this session leaves the label empty.
    	recordDateLabel.setText("");
    	moduleIdLabel.setText("");
    	moduleAddressLabel.setText("");
    	firmwareFunctionLabel.setText("");
    	firmwareVersionLabel.setText("");
    	portConfigLabel.setText("");
    	if (dataToShow.containsKey("date"))
    		recordDateLabel.setText((String) dataToShow.get("date"));
    	
    	if (dataToShow.containsKey("module_name"))
        	moduleIdLabel.setText((String) dataToShow.get("module_name"));
    	
    	if (dataToShow.containsKey("module_mac"))
        	moduleAddressLabel.setText((String) dataToShow.get("module_mac"));
    	
    	if (dataToShow.containsKey("module_function"))
        	firmwareFunctionLabel.setText((String) dataToShow.get("module_function"));
        
    	if (dataToShow.containsKey("module_fw_version"))
        	firmwareVersionLabel.setText((String) dataToShow.get("module_fw_version"));	
    	
    	if (dataToShow.containsKey("module_port"))
        	portConfigLabel.setText((String) dataToShow.get("module_port"));
    	
    	// Forces any pending repaint of the file panel to happen now, before the long-running load
    	// that follows.
    	sessionFilePanel.update();
    }
    
    /**
     * Unlike showModuleInfo, this method does not clear its labels first. A key missing from the
     * map leaves whatever text the label already had.
     */
    final void showSerialInfo(HashMap dataToShow){

    	if (dataToShow.containsKey("date"))
    		serialRecordDateLabel.setText((String) dataToShow.get("date"));    	
		    	
    	if (dataToShow.containsKey("module_port"))
        	serialPortConfigLabel.setText((String) dataToShow.get("module_port"));
    	
    	sessionFilePanel.update();
    }
    
    
    /**
     * Hides the navigation row when there is no reader or no current block. Otherwise it enables
     * each button according to the block's position, writes the range label, and shows the row.
     */
    final void updateNavigation(){
    	
    	if (sessionReader == null){
    		setNavigationVisible(false);
    		return;
    	}
    	
    	DataBlock currentBlock = sessionReader.getCurrentDatablock();
    	
    	if (currentBlock == null){
    		setNavigationVisible(false);
    		return;
    	}
    	
    	
    	// A block that is both first and last, such as a session small enough for one block,
    	// disables both buttons.
    	if (currentBlock.isFirstBlock()){
    		prevButton.setEnabled(false);
    	} else {
    		prevButton.setEnabled(true);
    	}
    	
    	if (currentBlock.isLastBlock()){
    		nextButton.setEnabled(false);
    	} else {
    		nextButton.setEnabled(true);
    	}
    	
    	String positionString = "";
    	
    	// The byte range is inclusive. A block at byte index 0 with 1024 bytes reads "Loaded bytes
    	// from 0 to 1023 of" followed by the total.
    	if (sessionReader instanceof ATConsoleReader){
    		long totalBytes = ((ATConsoleReader)sessionReader).getTotalBytesNum();
    		positionString = String.format("Loaded bytes from %s to %s of %s", 
    			currentBlock.getByteIndex(),
    			currentBlock.getByteIndex()+currentBlock.getByteCount()-1L, 
    			totalBytes);
    	} else {
    		// Any reader that is not an ATConsoleReader is treated as an APIConsoleReader. Those
    		// are the two reader types loadSession creates.
    		long totalFrames = ((APIConsoleReader)sessionReader).getTotalAPIFramesNum();
    		// The frame range is inclusive, so the end is index + count - 1. Frame index 0 with
    		// count 100 reads "from 0 to 99".
    		positionString = String.format("Loaded frames from %s to %s of %s",
    			currentBlock.getFrameIndex(),
    			currentBlock.getFrameIndex()+currentBlock.getFrameCount()-1L, 
    			totalFrames);
    	}
    	
    	positionLabel.setText(positionString);
    	// Relays out the row, because the new label text can be wider than the previous one.
    	navigationPanel.layout();
    	setNavigationVisible(true);    	
    }
    
    /**
     * Setting GridData.exclude removes the panel from the grid entirely, taking back its space,
     * rather than leaving an empty row. The parent must be laid out again for the change to take
     * effect.
     */
    private void setNavigationVisible(boolean visible){
    	GridData gData = (GridData)navigationPanel.getLayoutData();
    	gData.exclude = !visible;
    	navigationPanel.getParent().layout();
    }
    
    /**
     * Returns without doing anything when there is no reader, no current block, or the current
     * block is already the first. A scroll-up at the start of the session is therefore ignored.
     */
    final void loadPreviousBlock(){
    	if (sessionReader == null){
    		return;
    	}
    	
    	DataBlock currentBlock = sessionReader.getCurrentDatablock();
    	
    	if (currentBlock==null || currentBlock.isFirstBlock()){
    		return;
    	}
    	
    	PreviousBlockLoadRunnable runnable = new PreviousBlockLoadRunnable(this);
    	runWithProgress(runnable);    	
    }
    
    
    /**
     * Mirrors loadPreviousBlock. A scroll-down on the last block, or in a session without a
     * reader, is ignored.
     */
    final void loadNextBlock(){
    	if (sessionReader == null){
    		return;
    	}
    	
    	DataBlock currentBlock = sessionReader.getCurrentDatablock();
    	
    	if (currentBlock==null || currentBlock.isLastBlock()){
    		return;
    	}
    	
    	NextBlockLoadRunnable runnable;
    	runnable = new NextBlockLoadRunnable(this);
    	runWithProgress(runnable);    	
    }
    
    /**
     * Static, so the progress dialog is parented to the display's active shell rather than to this
     * dialog's own shell.
     */
    private static void runWithProgress(IRunnableWithProgress runnableWithProgress){
    	GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(
                XctungPlugin.getStandardDisplay().getActiveShell(),
                "Loading data from session.",
                3,
                false);
        try {
            // Matches the JFace run(fork, cancelable, runnable) form, asking for a forked run that
            // the user cannot cancel.
            progressDialog.run(true, false, runnableWithProgress);

        } catch (InvocationTargetException e) {
            // Failures are only logged. Control returns normally, so the callers still go on to
            // updateNavigation after a failed load.
            XctungPlugin.logError("com.pelviza.xctung", "Error loading console session data.", e);
            
        } catch (InterruptedException e) {
            XctungPlugin.logError("com.pelviza.xctung", "Error loading console session data.", e);
        }
    }
        
	@Override
	protected int getDialogMode() {
		return 2;
	}

	@Override
	protected int getDialogWidth() {
		return 700;
	}

	@Override
	protected int getDialogHeight() {
		return 720;
	}

	/**
	 * Callback from the viewer to which this dialog was added as listener. It is routed through
	 * the same guarded path as the Prev button.
	 */
	@Override
	public void topScrollLimitReached() {
		loadPreviousBlock();		
	}

	@Override
	public void bottomScrollLimitReached() {
		loadNextBlock();		
	}

	// Removes the viewers and forgets the currently loaded session.
	void clearSession() {
		// Each listener is removed before its viewer reference is dropped and resetViewer disposes
		// the container. This keeps the dialog from remaining attached to a viewer that is being
		// thrown away.
		if (atPacketsViewer != null) {
			atPacketsViewer.removeScrollLimitsListener(this);
			atPacketsViewer = null;
		}
		if (apiFramesViewer != null) {
			apiFramesViewer.removeScrollLimitsListener(this);
			apiFramesViewer = null;
		}
		// Gives the next load an empty container to create its viewer in.
		resetViewer();
		sessionReader = null;
		sessionType = null;
		sessionLoaded = false;
		moduleInfoPanel.setVisible(false);
		serialInfoPanel.setVisible(false);
	}

	// Loads a session stored in the XML session format.
	void loadXMLSession(String sessionFile) {
		try {
			// Upper-casing makes the comparisons below case-insensitive. For example, "serial"
			// chooses the serial panel and "api2" chooses the API runnable.
			sessionType = XMLConsoleSessionParser.getSessionType(sessionFile).toUpperCase();
			if (sessionType.equals("SERIAL")) {
				showSerialInfo(XMLConsoleSessionParser.getPortProperties(sessionFile));
				serialInfoPanel.setVisible(true);
			} else {
				showModuleInfo(XMLConsoleSessionParser.getModuleProperties(sessionFile));
				moduleInfoPanel.setVisible(true);
			}
		} catch (ParsingException e) {
			// A parse failure sets the dialog's error text, opens an error box, and returns before
			// any runnable or navigation update runs.
			setError(e.getMessage());
			XctungPlugin.openError("Could not load session", "Error loading session > " + e.getMessage());
			return;
		}
		// Any type other than "API" or "API2" is loaded as AT/serial content. "SERIAL" therefore
		// takes the AT runnable here.
		if (!sessionType.equals("API") && !sessionType.equals("API2")) {
			runWithProgress(new XMLATSessionLoadRunnable(this, sessionFile));
		} else {
			runWithProgress(new XMLAPISessionLoadRunnable(this, sessionFile, sessionType));
		}
		// This path never assigns sessionReader. After clearSession, this call finds the reader
		// null and hides navigation.
		updateNavigation();
	}

	// Loads a session through a block based console reader.
	void loadSession(String sessionFile) {
		try {
			// The type is compared exactly as returned, without the upper-casing used on the XML
			// path.
			sessionType = AbstractConsoleReader.getSessionType(sessionFile);
			// Any type other than "SERIAL" or "AT" gets an APIConsoleReader and frame-based button
			// labels. Serial and AT sessions get a byte-based reader.
			if (!sessionType.equals("SERIAL") && !sessionType.equals("AT")) {
				sessionReader = new APIConsoleReader(sessionFile);
				nextButton.setText("Next frames");
				prevButton.setText("Prev. frames");
			} else {
				sessionReader = new ATConsoleReader(sessionFile);
				nextButton.setText("Next bytes");
				prevButton.setText("Prev. bytes");
			}
			// Must run before getSessionProperties and before the reader's own getSessionType,
			// which the following line relies on instead of the local sessionType.
			sessionReader.initializeSessionReader();
			HashMap sessionProperties = sessionReader.getSessionProperties();
			if (sessionReader.getSessionType().equals("SERIAL")) {
				showSerialInfo(sessionProperties);
				serialInfoPanel.setVisible(true);
			} else {
				showModuleInfo(sessionProperties);
				moduleInfoPanel.setVisible(true);
			}
		} catch (ParsingException e) {
			setError(e.getMessage());
			XctungPlugin.openError("Could not load session", "Error loading session > " + e.getMessage());
			return;
		}
		// Picks the load runnable from the reader class that was actually created, not from the
		// type string.
		if (sessionReader instanceof ATConsoleReader) {
			runWithProgress(new ATSessionLoadRunnable(this));
		} else {
			runWithProgress(new APISessionLoadRunnable(this));
		}
		updateNavigation();
	}

	/**
	 * Wraps four caller-supplied values in a ScrollTimerTask bound to this dialog. Creating the
	 * task does not schedule it.
	 */
	TimerTask createTimerTask(int firstValue, int secondValue, int thirdValue, int fourthValue) {
		return new ScrollTimerTask(this, firstValue, secondValue, thirdValue, fourthValue);
	}

	void showAPIFrames(ArrayList frames, String mode) {
		apiFramesViewer = new APIFramesViewerControl(consoleContainer, null);
		// Only the exact string "API" selects plain API mode. Every other value, including "API2",
		// selects escaped API mode.
		apiFramesViewer.setStaticXBeeMode(mode.equals("API") ? XBeeMode.API : XBeeMode.API_ESCAPE);
		apiFramesViewer.setFrames(frames);
		viewerHolder.layout();
		// The listener is added only for reader-backed sessions. XML sessions get a viewer whose
		// scroll limits do not trigger paging.
		if (sessionReader != null) {
			apiFramesViewer.addScrollLimitsListener(this);
		}
		// The viewer starts at the beginning of its frames, each time a viewer is built.
		apiFramesViewer.displayFirstFrame();
	}

	void showASCIIText(String text, ArrayList packets) {
		atPacketsViewer = new ATPacketsViewerControl(consoleContainer, null);
		// Receives both the text and the packet list. showATPackets passes only packets, and both
		// methods then start at the first character.
		atPacketsViewer.setASCIIText(text, packets);
		viewerHolder.layout();
		if (sessionReader != null) {
			atPacketsViewer.addScrollLimitsListener(this);
		}
		atPacketsViewer.displayFirstCharacter();
	}

	void showATPackets(ArrayList packets) {
		atPacketsViewer = new ATPacketsViewerControl(consoleContainer, null);
		atPacketsViewer.setATPackets(packets);
		viewerHolder.layout();
		if (sessionReader != null) {
			atPacketsViewer.addScrollLimitsListener(this);
		}
		atPacketsViewer.displayFirstCharacter();
	}

	// The flag is always set, whatever value is passed.
	void setSessionLoaded(boolean loaded) {
		sessionLoaded = true;
	}

}
