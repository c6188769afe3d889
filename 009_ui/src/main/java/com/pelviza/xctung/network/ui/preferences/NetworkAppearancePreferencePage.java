package com.pelviza.xctung.network.ui.preferences;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider;
import com.pelviza.xctung.uicomponents.widgets.TextHover;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColorCellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the Network Views appearance.
 * This allows to define some view settings such as: showing connections based on their quality or not, default
 * connection color or quality ranges for Colored connections.
 */
public class NetworkAppearancePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private static final String SHOW_CONNECTION_COLORS_TEXT = "Show colored connections based on their quality";
	
	private static final String CONNECTION_DEF_COLOR_TEXT = "Connection default color:";
	private static final String CONNECTION_DEF_COLOR_TOOLTIP = "<p>Select the default color to be used for the network " +
			"connections. If '<b>" + SHOW_CONNECTION_COLORS_TEXT + "</b>' option is:</p>" +
			"<ul>" +
			"<li><b>selected</b>, only one direction connections will use this color.</li>" +
			"<li><b>not selected</b>, all the connections will use this color.</li>" +
			"</ul>";
	
	private static final String RANGE_TEXT = "Modify the minimum values of the quality ranges and their colors:";
	/**
	 * States that range minimums are inclusive and maximums exclusive, which matches the cascade
	 * in setValue where each maximum equals the next range's minimum.
	 */
	private static final String RANGE_TOOLTIP = "<p>Modify the minimum values of the quality ranges and their colors " +
			"to represent the connections based on their quality.</p>" +
			"<br/>" +
			"<p>Minimum values are included in the defined ranges, unlike the maximum ones.</p>";

	/**
	 * These arrays are parallel and indexed by column. The *_COLUMN_INDEX constants must follow
	 * the order of COLUMN_NAMES, and COLUMN_WIDTHS is passed as the minimum width of each weighted
	 * column.
	 */
	private static final String[] COLUMN_NAMES = new String[] {"Quality", "Maximum",	"Minimum", "Units", "Color"};
	private static final int[] COLUMN_WIDTHS = new int[] {30, 30, 30, 20, 30};
	private static final int[] COLUMN_WEIGHTS = new int[] {10, 10, 10, 10, 15};
	private static final int[] COLUMN_ALIGNMENTS = new int[] {SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT};
	private static final boolean[] COLUMN_RESIZABLE = new boolean[] {true, true, true, true, true};
	private static final int DEFAULT_EXTENT = 16;
	private static final int NAME_COLUMN_INDEX = 0;
	private static final int MAX_COLUMN_INDEX = 1;
	private static final int MIN_COLUMN_INDEX = 2;
	private static final int UNITS_COLUMN_INDEX = 3;
	private static final int COLOR_COLUMN_INDEX = 4;

	/**
	 * Constant string with the preference page ID.
	 */
	public static final String ID = "com.pelviza.xctung.network.NetworkAppearancePreferencePage"; //$NON-NLS-1$
	
	// Variables.
	private Button showColoredConsButton;
	private ColorFieldEditor defaultColorEditor;
	/**
	 * Holds one color editor per ranges table so that dispose can release them.
	 */
	private ArrayList<ColorCellEditor> colorCellEditors = new ArrayList<ColorCellEditor>(0);
	
	private TableViewer digiMeshRangesTable;
	private TableViewer zigbeeRangesTable;
	
	// Hover control.
	private IInformationControl fIC;
	
	/**
	 * Constructs a new instance of {@code NetworkAppearancePreferencePage}.
	 */
	public NetworkAppearancePreferencePage() {
		super();
	}
	
	/**
	 * Constructs a new instance of {@code NetworkAppearancePreferencePage}.
	 * 
	 * @param title The title of the preference page.
	 */
	public NetworkAppearancePreferencePage(String title) {
		super(title);
	}
	
	/**
	 * Constructs a new instance of {@code NetworkAppearancePreferencePage}.
	 * 
	 * @param title The title of the preference page.
	 * @param image The image of the preference page.
	 */
	public NetworkAppearancePreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		
		// Must run before any addInfoLabel call, because each hover listener is registered with
		// fIC.
		createTextHover();
		
		Composite appearanceComposite = new Composite(parent, SWT.NONE);
		// Three columns: the info icon, the label and the color field share one row. The check
		// box, the spacer labels and the range groups span all three.
		GridLayout tabLayout = new GridLayout(3, false);
		tabLayout.marginHeight = 0;
		tabLayout.marginWidth = 0;
		appearanceComposite.setLayout(tabLayout);
		
		createDefaultColorField(appearanceComposite);

		createShowColoredConnectionsField(appearanceComposite);

		// Empty full-width label used as vertical spacing before each group.
		new Label(appearanceComposite, SWT.LEFT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, 
				true, false, 3, 1));
		digiMeshRangesTable = createRangeFields(appearanceComposite, "DigiMesh/SX network");
		
		new Label(appearanceComposite, SWT.LEFT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, 
				true, false, 3, 1));
		zigbeeRangesTable = createRangeFields(appearanceComposite, "Zigbee network");
		
		initialize();
		
		// Apply the dialog font.
		Dialog.applyDialogFont(appearanceComposite);
		
		return appearanceComposite;
	}
	
	/**
	 * Creates the show colored connections field.
	 * 
	 * @param composite The composite to place the field in.
	 */
	private void createShowColoredConnectionsField(Composite composite) {
		showColoredConsButton = new Button(composite, SWT.CHECK);
		showColoredConsButton.setText(SHOW_CONNECTION_COLORS_TEXT);
		showColoredConsButton.setToolTipText(SHOW_CONNECTION_COLORS_TEXT);
		showColoredConsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		showColoredConsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		showColoredConsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The range tables can be edited only while colored connections are shown.
				digiMeshRangesTable.getTable().setEnabled(showColoredConsButton.getSelection());
				zigbeeRangesTable.getTable().setEnabled(showColoredConsButton.getSelection());
				setValid(validatePage());
			}
		});
	}
	
	/**
	 * Creates the default color field.
	 * 
	 * @param composite The composite to place the field in.
	 */
	private void createDefaultColorField(Composite composite) {
		addInfoLabel(composite, CONNECTION_DEF_COLOR_TOOLTIP);
		
		Label colorLabel = new Label(composite, SWT.LEFT);
		colorLabel.setText(CONNECTION_DEF_COLOR_TEXT);
		colorLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		colorLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		Composite colorComposite = new Composite(composite, SWT.NULL);
		colorComposite.setLayout(new GridLayout(1, false));
		colorComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		// Loaded from the plugin UI preference store. performOk writes its value through
		// setConnectionColorPreference, not through the editor's own store.
		defaultColorEditor = new ColorFieldEditor("defaultConColor", "", colorComposite);
		defaultColorEditor.setPage(this);
		defaultColorEditor.setPreferenceStore(NetworkPluginUI.getDefault().getPreferenceStore());
	}
	
	/**
	 * Creates the range fields for the given wireless protocol.
	 * 
	 * @param composite The parent composite.
	 * @param protocolName The wireless protocol name.
	 * 
	 * @return The {@code TableViewer} created for the quality ranges.
	 */
	private TableViewer createRangeFields(Composite composite, String protocolName) {
		Group group = new Group(composite, SWT.NONE);
		group.setText(protocolName);
		group.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		// Create instructions label.
		addInfoLabel(group, RANGE_TOOLTIP);
		Label colorLabel = new Label(group, SWT.WRAP);
		colorLabel.setText(RANGE_TEXT);
		GridData labelData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		// The width hint makes the label wrap rather than widen the group.
		labelData.widthHint = 275;
		colorLabel.setLayoutData(labelData);
		colorLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Create the quality ranges table.
		return createQualityRangesTable(group);
	}
	
	/**
	 * Adds a tool-tip label to the given component.
	 * 
	 * @param parent The component to which tool-tip has to be attached.
	 * @param content The text with the information to show as tool-tip.
	 * 
	 * @return The {@code Label} created.
	 */
	private Label addInfoLabel(Composite parent, String content) {
		final Label helpLabel = new Label(parent, SWT.NONE);
		helpLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The hover text is kept in the label's data and read back each time the hover opens.
		helpLabel.setData(content);
		helpLabel.setImage(ImagesPalette.OBJ_16_HELP.getImage());
		helpLabel.setCursor(XctungPlugin.getDefault().getHandCursor());
		helpLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		TextHover.addHoverListenerToControl(fIC, helpLabel, new IControlHoverContentProvider() {
			@Override
			public String getHoverContent(Control hoverArea) {
				return (String)helpLabel.getData();
			}
		}, 2);

		return helpLabel;
	}
	
	/**
	 * Creates the {@code TableViewer} for the given quality ranges parent composite.
	 * 
	 * @param qrParent The quality ranges parent composite.
	 * 
	 * @return The {@code TableViewer} created.
	 */
	private TableViewer createQualityRangesTable(Composite qrParent) {
		// Create the table.
		Composite tableComposite = new Composite(qrParent, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		final TableColumnLayout layout = new TableColumnLayout();
		tableComposite.setLayout(layout);
		tableComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		tableComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		final TableViewer viewer = new TableViewer(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		
		// Configure table to edit the cells.
		TableViewerEditor.create(viewer, 
				new TableViewerFocusCellManager(viewer, new FocusCellOwnerDrawHighlighter(viewer)), 
				new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				boolean clickActivation = event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION;
				// Decides only when an editor may open. canEdit still limits editing to particular
				// columns.
				return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL || clickActivation || 
						(event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR) || 
						event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		}, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
				| ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
		
		// Cell editor for the name, maximum, minimum and units columns.
		final TextCellEditor nameCellEditor = new TextCellEditor(viewer.getTable(), SWT.SINGLE);
		
		// Add columns to the table.
		TableViewerColumn[] columns = new TableViewerColumn[COLUMN_NAMES.length];
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			columns[i] = new TableViewerColumn(viewer, SWT.NONE);
			columns[i].getColumn().setText(COLUMN_NAMES[i]);
			columns[i].getColumn().setMoveable(true);
			columns[i].getColumn().setAlignment(COLUMN_ALIGNMENTS[i]);
			layout.setColumnData(columns[i].getColumn(), new ColumnWeightData(COLUMN_WEIGHTS[i], COLUMN_WIDTHS[i], 
					COLUMN_RESIZABLE[i]));
			
			// Each table gets its own color editor, while the text editor is shared by the other
			// four columns.
			if (i == COLOR_COLUMN_INDEX) {
				// Custom color cell editing support.
				ColorCellEditor colorCellEditor = new ColorCellEditor(viewer.getTable());
				colorCellEditors.add(colorCellEditor);
				addEditingSupport(viewer, columns[i], colorCellEditor, i);
			} else {
				// Standard text cell editing support.
				addEditingSupport(viewer, columns[i], nameCellEditor, i);
			}
		}
		
		// Configure the table to fill the color square for Color items.
		viewer.getTable().addListener(SWT.PaintItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only the color cell of a QualityRange row gets a painted square. Other cells
				// keep default drawing.
				if (!(event.item.getData() instanceof QualityRange))
					return;
				if (event.index != COLOR_COLUMN_INDEX)
					return;
				
				QualityRange qualityRange = (QualityRange)event.item.getData();
				Color color = NetworkGraphicsManager.getColor(qualityRange);
				event.gc.setBackground(color);
				
				Rectangle rect = event.getBounds();
				// The square size is driven by the text extent.
				int textHeight = event.gc.getFontMetrics().getAscent();
				int availableHeight = DEFAULT_EXTENT;
				if (event.widget instanceof Table) {
					availableHeight = ((Table)event.widget).getItemHeight()-1;
				}
				if (textHeight > availableHeight) {
					textHeight = availableHeight; // only as good as we can
				}
				int width = textHeight + 6;
				int height = textHeight;
				int x = 6, y = (availableHeight-textHeight)/2;
				Rectangle drawRect = new Rectangle(rect.x+x, rect.y+y, width, height);
				event.gc.fillRectangle(drawRect);
			}
		});
		
		// Set the content and label providers.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new QualityLabelProvider());
		
		return viewer;
	}
	
	/**
	 * Adds the corresponding editing support for the table cells specified by the given column number and viewer.
	 * 
	 * @param viewer The TableViewer to add the editing support.
	 * @param column The TableViewer column to add the editing support.
	 * @param cellEditor The cell editor for the cells.
	 * @param columnNum The number of the column to add the editing support.
	 */
	private void addEditingSupport(final TableViewer viewer, final TableViewerColumn column, final CellEditor cellEditor, 
			final int columnNum) {
		column.setEditingSupport(new EditingSupport(viewer){
			@Override
			protected boolean canEdit(Object element) {
				// Only the color and minimum columns can be edited. The name, maximum and units
				// columns return false, even though they share the text cell editor. The 'None'
				// minimum is fixed because it sets the floor for every other range.
				if (columnNum == COLOR_COLUMN_INDEX)
					return true;
				else if (columnNum == MIN_COLUMN_INDEX) {
					// Cannot edit the minimum of the 'None' quality range.
					if (element instanceof QualityRange)  {
						if (((QualityRange)element).getIndex() == 3)
							return false;
						else
							return true;
					}
					else
						return false;
				}
				else
					return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return cellEditor;
			}

			@Override
			protected Object getValue(Object element) {
				// Returns Strings for the text editor and an RGB for the color editor. These are
				// the types that setValue checks for when the edit is committed.
				if (!(element instanceof QualityRange))
					return element;

				QualityRange qualityRange = (QualityRange)element;
				switch (columnNum) {
					case MAX_COLUMN_INDEX:
						return String.valueOf(qualityRange.getMaximum());
					case MIN_COLUMN_INDEX:
						return String.valueOf(qualityRange.getMinimum());
					case COLOR_COLUMN_INDEX:
						int[] rgb = qualityRange.getRGB();
						return new RGB(rgb[0], rgb[1], rgb[2]);
					default:
						return element;
				}
			}

			@Override
			protected void setValue(Object element, Object value) {
				if (element instanceof QualityRange) {
					switch (columnNum) {
						case MIN_COLUMN_INDEX:
							if (!(value instanceof String))
								break;
							// Cannot edit minimum of the 'None' range.
							QualityRange defRange = ((QualityRange)element);
							// Any rejected input (not a number, above the maximum, below the
							// 'None' minimum) leaves the range unchanged. The refresh below then
							// shows the old value again.
							if (defRange.getIndex() == 3)
								break;
							// Try to parse the string to number.
							int newMinimum = 0;
							try {
								newMinimum = Integer.parseInt((String)value);
							} catch (NumberFormatException e) {
								break;
							}
							// Check new minimum is correct (not greater than maximum).
							if (newMinimum > defRange.getMaximum())
								break;
							// Check that the new minimum of the range is not less than the minimum of 'None' range.
							Object input = viewer.getInput();
							if (!(input instanceof QualityRange[]))
								break;
							QualityRange[] qRanges = (QualityRange[])input;
							// Index 3 is taken as the 'None' range and its minimum is the lowest
							// value allowed, so the input must hold at least four entries. A value
							// equal to the maximum passes the check above, which gives an empty
							// range under the inclusive-minimum, exclusive-maximum rule.
							if (newMinimum < qRanges[3].getMinimum())
								break;
							// Set the quality range minimum.
							defRange.setMin(newMinimum);
							// Check the next ranges to modify this minimum value to them.
							int actualMin = newMinimum;
							// Pushes the new minimum down the ranges that follow, so each next
							// range's maximum equals the minimum above it and no later minimum
							// exceeds its own maximum. Earlier ranges are never touched. Example
							// with A 80–100, B 60–80, C 40–60, None 0–40: setting B's minimum to
							// 30 makes C 30–30 and None 0–30.
							for (int i = defRange.getIndex()+1; i < qRanges.length; i++) {
								qRanges[i].setMax(actualMin);
								// If next range minimum is greater than actual minimum, lower it.
								if (qRanges[i].getMinimum() > actualMin) {
									qRanges[i].setMin(actualMin);
								}
								actualMin = qRanges[i].getMinimum();
							}
						break;
						case COLOR_COLUMN_INDEX:
							if (value instanceof RGB) {
								RGB rgbColor = ((RGB)value);
								QualityRange qr = ((QualityRange)element);
								qr.setRGB(new int[] {rgbColor.red, rgbColor.green, rgbColor.blue});
								// Releases the color tied to this range after its RGB changes,
								// before the refresh repaints the square from the new RGB.
								NetworkGraphicsManager.disposeColor(qr);
							}
							break;
						default:
							break;
					}
					setValid(validatePage());
				}
				// Runs even for rejected or non-QualityRange edits, so the cells always redraw
				// from the model.
				viewer.refresh();
			}
		});
	}
	
	/**
	 * Creates the hover help window.
	 */
	private void createTextHover() {
		fIC = TextHover.getInformationControlCreator().createInformationControl(getShell());
		fIC.setSizeConstraints(450, 600);
		fIC.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
	}
	
	/**
	 * Initializes all fields with the preference settings.
	 */
	private void initialize() {
		if (showColoredConsButton != null)
			showColoredConsButton.setSelection(NetworkAddon.getNetworkPreferences().getShowConnectionColorsPreference());
		if (defaultColorEditor != null)
			defaultColorEditor.load();
		initializeDigiMeshSettings();
		initializeZigbeeSettings();
		if (showColoredConsButton != null)
			showColoredConsButton.notifyListeners(SWT.Selection, new Event());
		setValid(validatePage());
	}

	/**
	 * Initializes the DigiMesh/SX fields with the corresponding preference settings.
	 */
	private void initializeDigiMeshSettings() {
		if (digiMeshRangesTable != null) {
			disposeInput(digiMeshRangesTable.getInput());
			// The table edits a deep copy, so stored preferences change only in performOk. The
			// colors of the previous input are released first, because replacing the input drops
			// those ranges.
			digiMeshRangesTable.setInput(copyArray(
					NetworkAddon.getNetworkPreferences().getQualityRangesPreference("digimesh")));
		}
	}
	
	/**
	 * Initializes the Zigbee fields with the corresponding preference settings.
	 */
	private void initializeZigbeeSettings() {
		if (zigbeeRangesTable != null) {
			disposeInput(zigbeeRangesTable.getInput());
			zigbeeRangesTable.setInput(copyArray(
					NetworkAddon.getNetworkPreferences().getQualityRangesPreference("zigbee")));
		}
	}
	
	/**
	 * Validates the current user data.
	 * 
	 * @return {@code true} if user data is valid, {@code false} otherwise.
	 */
	private boolean validatePage() {
		if (!validateDigiMesh())
			return false;
		if (!validateZigBee())
			return false;
		setErrorMessage(null);
		return true;
	}
	
	/**
	 * Validates the DigiMesh configuration data.
	 * 
	 * @return {@code true} if DigiMesh configuration data is valid, {@code false} otherwise.
	 */
	private boolean validateDigiMesh() {
		return true;
	}
	
	/**
	 * Validates the Zigbee configuration data.
	 * 
	 * @return {@code true} if Zigbee configuration data is valid, {@code false} otherwise.
	 */
	private boolean validateZigBee() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		super.performDefaults();

		// Set default values to all fields.
		if (showColoredConsButton != null)
			showColoredConsButton.setSelection(NetworkAddon.getNetworkPreferences().getDefaultShowConnectionColorsPreference());
		if (defaultColorEditor != null)
			defaultColorEditor.loadDefault();
		if (digiMeshRangesTable != null) {
			disposeInput(digiMeshRangesTable.getInput());
			digiMeshRangesTable.setInput(copyArray(
					NetworkAddon.getNetworkPreferences().getDefaultQualityRangesPreference("digimesh")));
		}
		if (zigbeeRangesTable != null) {
			disposeInput(zigbeeRangesTable.getInput());
			zigbeeRangesTable.setInput(copyArray(
					NetworkAddon.getNetworkPreferences().getDefaultQualityRangesPreference("zigbee")));
		}

		if (showColoredConsButton != null)
			showColoredConsButton.notifyListeners(SWT.Selection, new Event());

		// Validate the current data.
		validatePage();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {

		// Set the preferences.
		if (showColoredConsButton != null)
			NetworkAddon.getNetworkPreferences().setShowConnectionColorsPreference(showColoredConsButton.getSelection());
		if (defaultColorEditor != null)
			NetworkPluginUI.getDefault().setConnectionColorPreference(defaultColorEditor.getColorSelector().getColorValue());
		if (digiMeshRangesTable != null) {
			Object input = digiMeshRangesTable.getInput();
			// Copied again so the stored preferences do not share objects with the table, which
			// can still be edited or have its colors disposed. A null input makes copyArray return
			// null, and nothing is stored.
			QualityRange[] ranges = copyArray((QualityRange[])input);
			if (ranges != null && ranges instanceof QualityRange[])
				NetworkAddon.getNetworkPreferences().setQualityRangesPreference(
						"digimesh", ranges);
		}
		if (zigbeeRangesTable != null) {
			Object input = zigbeeRangesTable.getInput();
			QualityRange[] ranges = copyArray((QualityRange[])input);
			if (ranges != null && ranges instanceof QualityRange[])
				NetworkAddon.getNetworkPreferences().setQualityRangesPreference(
						"zigbee", ranges);
		}
		
		// Refresh the views.
		NetworkPluginUI.getDefault().getNetworksPerspectiveManager().refreshNetworkViews();

		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#dispose()
	 */
	@Override
	public void dispose() {
		// Releases the hover control, the range colors and the color editors before the superclass
		// disposes the page.
		if (fIC != null)
			fIC.dispose();
		fIC = null;
		if (digiMeshRangesTable != null)
			disposeInput(digiMeshRangesTable.getInput());
		if (zigbeeRangesTable != null)
			disposeInput(zigbeeRangesTable.getInput());
		if (colorCellEditors != null) {
			for (ColorCellEditor colorCellEditor: colorCellEditors) {
				if (colorCellEditor != null)
					colorCellEditor.dispose();
			}
		}
		
		super.dispose();
	}
	
	/**
	 * Creates a deep copy of the given {@code QualityRange} array.
	 * 
	 * @param inputArray The {@code QualityRange} array to create the deep copy.
	 * 
	 * @return A deep copy of the quality range array.
	 */
	private QualityRange[] copyArray(QualityRange[] inputArray) {
		// A null input gives null, which callers treat as nothing to show or store.
		if (inputArray == null)
			return null;
		
		QualityRange[] outputArray = new QualityRange[inputArray.length];
		for (int i = 0; i < inputArray.length; i++) {
			// The index is reset to the array position i, not copied. setValue and canEdit rely on
			// getIndex() matching the position in the table input. The RGB array is copied element
			// by element so color edits in the table do not reach the source ranges.
			outputArray[i] = new QualityRange(inputArray[i].getName(), inputArray[i].getMinimum(), 
					inputArray[i].getMaximum(), new int[] {inputArray[i].getRGB()[0], inputArray[i].getRGB()[1], 
					inputArray[i].getRGB()[2]}, inputArray[i].getUnits(), i);
		}
		
		return outputArray;
	}
	
	/**
	 * Removes the resources used by the given input array.
	 * 
	 * @param input The input object to dispose.
	 */
	private void disposeInput(Object input) {
		if (input == null)
			return;
		if (input instanceof QualityRange[]) {
			// Only QualityRange arrays hold colors. Any other input is ignored.
			for (QualityRange qr: (QualityRange[])input)
				NetworkGraphicsManager.disposeColor(qr);
		}
	}
	
	/**
	 * Implementation of the label provider for the quality ranges table.
	 */
	class QualityLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
			
		}

		@Override
		public void dispose() {
			
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof QualityRange))
				return null;
			QualityRange qualityRange = (QualityRange)element;
			switch (columnIndex) {
				case NAME_COLUMN_INDEX:
					return qualityRange.getName();
				case MAX_COLUMN_INDEX:
					return qualityRange.getMaximum() + "";
				case MIN_COLUMN_INDEX:
					return qualityRange.getMinimum() + "";
				case UNITS_COLUMN_INDEX:
					return qualityRange.getUnits();
				case COLOR_COLUMN_INDEX:
					StringBuilder sb = new StringBuilder();
					// The leading spaces push the "(r,g,b)" text to the right of the square
					// painted by the PaintItem listener.
					sb.append("       (");
					sb.append(qualityRange.getRGB()[0]);
					sb.append(",");
					sb.append(qualityRange.getRGB()[1]);
					sb.append(",");
					sb.append(qualityRange.getRGB()[2]);
					sb.append(")");
					return sb.toString();
				default:
					return null;
			}
		}

	}
}
