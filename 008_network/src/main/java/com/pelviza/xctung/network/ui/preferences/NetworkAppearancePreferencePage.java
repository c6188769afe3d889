package com.pelviza.xctung.network.ui.preferences;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.NetworkActivator;
import com.pelviza.xctung.network.core.QualityRange;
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
 * Implements the network appearance preference page. 
 * <p>Allows the user to set the default connection color, whether connections
 * are colored based on their quality, and the quality ranges and colors used
 * for the DigiMesh and ZigBee networks.
 */
public class NetworkAppearancePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	// CONSTANTS.
	/** The context id for this preference page. */
	public static final String ID = "com.pelviza.xctung.network.NetworkAppearancePreferencePage";
	

	private static final String SHOW_CONNECTION_COLORS_TEXT = "Show colored connections based on their quality";
	private static final String CONNECTION_DEF_COLOR_TEXT = "Connection default color:";
	private static final String CONNECTION_DEF_COLOR_TOOLTIP = "<p>Select the default color to be used for the network " //$NON-NLS-1$
			+ "connections. If '<b>Show colored connections based on their quality</b>' option is:</p>" //$NON-NLS-1$
			+ "<ul><li><b>selected</b>, only one direction connections will use this color.</li>" //$NON-NLS-1$
			+ "<li><b>not selected</b>, all the connections will use this color.</li></ul>"; //$NON-NLS-1$
	private static final String RANGE_TEXT = "Modify the minimum values of the quality ranges and their colors:"; //$NON-NLS-1$
	private static final String RANGE_TOOLTIP = "<p>Modify the minimum values of the quality ranges and their colors to " //$NON-NLS-1$
			+ "represent the connections based on their quality.</p><br/>" //$NON-NLS-1$
			+ "<p>Minimum values are included in the defined ranges, unlike the maximum ones.</p>"; //$NON-NLS-1$

	/* Headers and default widths for the quality ranges tables. */
	private static final String[] COLUMN_NAMES = { "Quality", "Maximum", "Minimum", "Units", "Color" }; //$NON-NLS-2$
	/**
	 * These are minimum column widths. All five column arrays are indexed like COLUMN_NAMES and
	 * must keep the same length.
	 */
	private static final int[] COLUMN_WIDTHS = { 30, 30, 30, 20, 30 };
	private static final int[] COLUMN_WEIGHTS = { 10, 10, 10, 10, 15 };
	private static final int[] COLUMN_ALIGNMENTS = { SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT };
	private static final boolean[] COLUMN_RESIZABLE = { true, true, true, true, true };
	private static final int DEFAULT_EXTENT = 16;
	
	/* Columns indexes of the quality ranges tables. */
	private static final int NAME_COLUMN_INDEX = 0;
	/**
	 * These indexes must match the order of COLUMN_NAMES.
	 */
	private static final int MAX_COLUMN_INDEX = 1;
	private static final int MIN_COLUMN_INDEX = 2;
	private static final int UNITS_COLUMN_INDEX = 3;
	private static final int COLOR_COLUMN_INDEX = 4;
	
	// The cell editors to edit the quality range colors.
	private ArrayList<ColorCellEditor> colorCellEditors = new ArrayList<ColorCellEditor>(0);

	// VARIABLES
	// ---------------------------------------------------------
	// Preference widgets.
	
	private Button showColoredConsButton;
	private ColorFieldEditor defaultColorEditor;
	private TableViewer digiMeshRangesTable;
	private TableViewer zigbeeRangesTable;

	// Information control for the help hovers.
	private IInformationControl fIC;
	
	/**
	 * Constructor.
	 */
	public NetworkAppearancePreferencePage() {
		super();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param title the title of this preference page.
	 */
	public NetworkAppearancePreferencePage(String title) {
		super(title);
	}

	/**
	 * Constructor.
	 *
	 * @param title the title of this preference page.
	 * @param image the image descriptor of the title of this preference page.
	 */
	public NetworkAppearancePreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/* (non-Javadoc)
	 * Method declared on IWorkbenchPreferncePage.
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {

	}

	/* (non-Javadoc)
	 * Method declared on PreferencePage.
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		// Create hover for the information controls.
		createTextHover();
		
		// Create main composite.
		Composite mainComposite = new Composite(parent, SWT.NONE);
		// The three columns hold the info icon, the label and the color editor. Rows that fill the
		// width span all three.
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		mainComposite.setLayout(gl);
		
		// fIC must already exist here, because the info labels hand it to TextHover.
		createDefaultColorField(mainComposite);
		
		// The checkbox listener uses both table fields. They are assigned below, and the listener
		// only runs on a user click after createContents has finished.
		createShowColoredConnectionsField(mainComposite);
		
		// This empty label spanning all three columns is a vertical spacer.
		new Label(mainComposite, SWT.LEFT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		digiMeshRangesTable = createRangeFields(mainComposite, "DigiMesh/SX network");

		new Label(mainComposite, SWT.LEFT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		zigbeeRangesTable = createRangeFields(mainComposite, "ZigBee network");
		
		// Initialize preferences.
		initialize();
		
		// Apply the dialog font.
		Dialog.applyDialogFont(mainComposite);

		return mainComposite;
	}

	/**
	 * Creates the show colored connections check field.
	 * 
	 * @param parent parent composite.
	 */
	private void createShowColoredConnectionsField(final Composite parent) {
		// Create show colored connections checkbox. 
		showColoredConsButton = new Button(parent, SWT.CHECK);
		showColoredConsButton.setText(SHOW_CONNECTION_COLORS_TEXT);
		showColoredConsButton.setToolTipText(SHOW_CONNECTION_COLORS_TEXT);
		showColoredConsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		showColoredConsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		showColoredConsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The range tables are enabled only while colored connections are shown; otherwise
				// every connection uses the default color.
				digiMeshRangesTable.getTable().setEnabled(showColoredConsButton.getSelection());
				zigbeeRangesTable.getTable().setEnabled(showColoredConsButton.getSelection());
				setValid(validatePage());
			}
		});
	}
	
	/**
	 * Creates the default connection color editor.
	 * 
	 * @param parent the parent composite.
	 */
	private void createDefaultColorField(Composite parent) {
		addInfoLabel(parent, CONNECTION_DEF_COLOR_TOOLTIP);
		
		// Create default color label.
		Label defaultColorLabel = new Label(parent, SWT.LEFT);
		defaultColorLabel.setText(CONNECTION_DEF_COLOR_TEXT);
		defaultColorLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		defaultColorLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Create color field editor inside another composite.
		Composite colorComposite = new Composite(parent, SWT.NONE);
		colorComposite.setLayout(new GridLayout(1, false));
		colorComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		// "defaultConColor" is the key whose default the preferences initializer sets. load() in
		// initialize and loadDefault() in performDefaults read it from the store set below.
		defaultColorEditor = new ColorFieldEditor("defaultConColor", "", colorComposite);
		defaultColorEditor.setPage(this);
		// The store must be set before initialize calls load().
		defaultColorEditor.setPreferenceStore(NetworkActivator.getDefault().getPreferenceStore());
	}

	/**
	 * Creates the range fields for either the DigiMesh or the ZigBee network type.
	 * 
	 * @param parent parent composite.
	 * @param networkType network type (DigiMesh or ZigBee).
	 */
	private TableViewer createRangeFields(Composite parent, String networkType) {
		
		// Create group composite of all range fields.
		Group rangeComposite = new Group(parent, SWT.NONE);
		rangeComposite.setText(networkType); 
		rangeComposite.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 10;
		rangeComposite.setLayout(gl);
		rangeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		addInfoLabel(rangeComposite, RANGE_TOOLTIP);
		
		// Create range text.
		Label rangeText = new Label(rangeComposite, SWT.WRAP);
		rangeText.setText(RANGE_TEXT); 
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		gd.widthHint = 275;
		rangeText.setLayoutData(gd);
		rangeText.setFont(FontsPalette.FONT_STANDARD.getFont());

		return createQualityRangesTable(rangeComposite);
	}
	
	/**
	 * Adds an image label that displays the given tool tip when hoovered over.
	 * 
	 * @param composite composite to attachthe label to.
	 * @param toolTipText tool tip text.
	 * @return the info label.
	 */
	private Label addInfoLabel(Composite composite, String toolTipText) {
		// Create info tool tip label.
		final Label helpLabel = new Label(composite, SWT.NONE);
		helpLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The tooltip text is kept as widget data and read back by the hover provider below.
		helpLabel.setData(toolTipText);
		helpLabel.setImage(ImagesPalette.OBJ_16_HELP.getImage());
		helpLabel.setCursor(XctungPlugin.getDefault().getHandCursor());
		helpLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Add hove label listener.
		TextHover.addHoverListenerToControl(fIC, helpLabel, new IControlHoverContentProvider() {
			/*
			 * (non-Javadoc) @see com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider#
			 * getHoverContent (org.eclipse.swt.widgets.Control)
			 */
			@Override
			public String getHoverContent(Control component) {
				return (String) helpLabel.getData();
			}
		}, 2);
		
		return helpLabel;
	}
	
	/**
	 * Creates the quality ranges view and table.
	 * 
	 * @param parent parent composite.
	 * @return the created quality ranges table viewer.
	 */
	private TableViewer createQualityRangesTable(Composite parent) {
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		TableColumnLayout tcl_tableComposite = new TableColumnLayout();
		tableComposite.setLayout(tcl_tableComposite);
		tableComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes the table draw on the composite's white background.
		tableComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		TableViewer rangesTableViewer = new TableViewer(tableComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		rangesTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		rangesTableViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		rangesTableViewer.getTable().setHeaderVisible(true);
		rangesTableViewer.getTable().setLinesVisible(true);

		TableViewerEditor.create(rangesTableViewer, new TableViewerFocusCellManager(rangesTableViewer,
				new FocusCellOwnerDrawHighlighter(rangesTableViewer)), new ColumnViewerEditorActivationStrategy(
				rangesTableViewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				// Only these events open an editor. A key press counts only with the Enter key; a
				// mouse click, traversal and programmatic activation always do.
				boolean mouseClick = (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION);
				if (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL || mouseClick 
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && 
								event.keyCode == SWT.CR) 
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
					return true;
				}
				return false;
			}
		}, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
				| ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

		// One text editor is shared by all text columns of this table. Each table also gets its
		// own color editor, which is kept in colorCellEditors so dispose can release it.
		final TextCellEditor textCellEditor = new TextCellEditor(rangesTableViewer.getTable(), SWT.SINGLE);
		TableViewerColumn[] columns = new TableViewerColumn[COLUMN_NAMES.length];
		for (int c = 0; c < COLUMN_NAMES.length; c++) {
			columns[c] = new TableViewerColumn(rangesTableViewer, SWT.NONE);
			columns[c].getColumn().setText(COLUMN_NAMES[c]);
			columns[c].getColumn().setMoveable(true);
			columns[c].getColumn().setAlignment(COLUMN_ALIGNMENTS[c]);
			// The widths are minimum widths for ColumnWeightData. Extra space is split by weight:
			// 10 of 55 to each of the first four columns and 15 of 55 to the color column.
			tcl_tableComposite.setColumnData(columns[c].getColumn(), new ColumnWeightData(COLUMN_WEIGHTS[c], 
					COLUMN_WIDTHS[c], COLUMN_RESIZABLE[c]));

			
			if (c == COLOR_COLUMN_INDEX) {
				ColorCellEditor colorEditor = new ColorCellEditor(rangesTableViewer.getTable());
				// Add the color editor in the list.
				colorCellEditors.add(colorEditor);
				// Add editing support for this column.
				addEditingSupport(rangesTableViewer, columns[c], colorEditor, c);
			} else {
				// Add editing support for this column.
				addEditingSupport(rangesTableViewer, columns[c], textCellEditor, c);
			}
		}
		
		// Add the listener to paint in the table.
		rangesTableViewer.getTable().addListener(SWT.PaintItem, new Listener() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
			 */
			@Override
			public void handleEvent(Event event) {
				// Only the color column of rows holding a QualityRange gets a swatch, drawn over
				// the start of the cell. For example, with a table item height of 20 and a font
				// ascent of 12, the item height becomes 19 and the swatch is drawn 6 pixels in and
				// 3 down, 18 wide and 19 tall.
				if (!(event.item.getData() instanceof QualityRange)) return;
				
				// Verify the column.
				if(event.index != COLOR_COLUMN_INDEX) return;

				// Obtain the range color.
				Color color = ((QualityRange)event.item.getData()).getColor();

				// Set the background color.
				event.gc.setBackground(color);

				// Paint and fill color rectangle.
				Rectangle itemBounds = event.getBounds();

				// Factor for extent.
				int factor = 6;

				// Obtain preferred height.
				int fontHeight = event.gc.getFontMetrics().getAscent();
				int gridLineWidth = 1;
				int gridLineHeight = gridLineWidth;
				// DEFAULT_EXTENT is used only if the event does not come from a Table.
				int itemHeight = DEFAULT_EXTENT;
				// Obtain item height.
				if (event.widget instanceof Table) {
					// One pixel is taken off for the grid line between rows.
					itemHeight = ((Table)event.widget).getItemHeight() - gridLineHeight;
				}
				// Reset preferred height in case item height has changed.
				if (fontHeight > itemHeight) fontHeight = itemHeight;

				// Calculate width and height.
				int width = fontHeight + factor;
				int height = itemHeight;

				// Get position coordinates.
				int x = factor;
				int y = (height - fontHeight) / 2;

				// Draw and fill rectangle.
				Rectangle imageBounds = new Rectangle(itemBounds.x + x, itemBounds.y + y, width, height);
				event.gc.fillRectangle(imageBounds);
			}
		});
		
		rangesTableViewer.setContentProvider(ArrayContentProvider.getInstance());
		rangesTableViewer.setLabelProvider(new QualityLabelProvider());
		
		return rangesTableViewer;
	}

	/**
	 * Adds the editing support for the given table viewer with the given cell editor.
	 * 
	 * @param viewer table viewer to which the editing support is to be added.
	 * @param column column to which the editing support is to be added.
	 * @param cellEditor cell editor to be used.
	 * @param columnIndex the column index.
	 */
	private void addEditingSupport(TableViewer viewer, TableViewerColumn column, final CellEditor cellEditor, 
			int columnIndex) {
		column.setEditingSupport(new EditingSupport(viewer) {
			
			@Override
			protected void setValue(Object element, Object value) {
				// Validate element.
				if (element instanceof QualityRange) {
					// Modify values depending on column index.
					switch (columnIndex) {
						// MIN_VALUE
					case MIN_COLUMN_INDEX:
						if (value instanceof String) {
							// Text that is not an integer is ignored and the row is left
							// unchanged. Validation and refresh still run.
							try {
								// The row at index 3 is the last one and is never edited, so its
								// minimum stays fixed. getIndex() is the position set by
								// copyArray, so it matches the array slot used in the loop below.
								QualityRange qr = (QualityRange) element;
								// Check if we are on the last row (it cannot be changed).
								if (qr.getIndex() == 3) break;

								// Obtain the minimum to modify.
								int minimum = Integer.parseInt((String) value);
								// A minimum equal to the row's maximum is accepted and leaves an
								// empty range, since minimums are inclusive and maximums are not.
								if (minimum > qr.getMaximum()) break;
								
								// Obtain the input range array to modify the whole list.
								Object input = viewer.getInput();
								if (!(input instanceof QualityRange[])) break;
								// Cast array to range array.
								QualityRange[] qualityRanges = (QualityRange[])input;
								// The last row's minimum is the floor for every other row. This
								// assumes the input holds at least four ranges.
								if (minimum < qualityRanges[3].getMinimum()) break;
								
								// Rows run from the highest range down, and each row's maximum is
								// the minimum of the row above. Changing one minimum therefore
								// reshapes every row below it, and a row whose minimum would
								// exceed its new maximum is pulled down to it. For example, with
								// minimums 80, 60, 40 and 0, setting the second row to 30 gives
								// the third row maximum 30 and minimum 30. The last row gets
								// maximum 30 and keeps its minimum of 0.
								qr.setMin(minimum);
								int max = minimum;
								// Loop array from index + 1 to the end.
								for (int i = qr.getIndex() + 1; i < qualityRanges.length; i++) {
									// Set maximum value depending on previous minimum.
									qualityRanges[i].setMax(max);
									// Check if the minimum is greater than the maximum.
									if (qualityRanges[i].getMinimum() > max) {
										// Adjust minimum.
										qualityRanges[i].setMin(max);
									}
									// Store new minimum for next iteration.
									max = qualityRanges[i].getMinimum();
								}
								
							} catch (NumberFormatException e) {
								// Not valid value, do not change it. 
							}
						}
						break;
					// The color editor hands back an RGB, and any other value is ignored.
					case COLOR_COLUMN_INDEX:
						// COLOR
						if (value instanceof RGB) ((QualityRange)element).setRGB((RGB) value);
					default: break;
					}
					// Force the validation.
					setValid(validatePage());
				}
				
				// The whole viewer is refreshed, not just the element, because a minimum change
				// also rewrites the rows below it.
				viewer.refresh();
			}
			
			@Override
			protected boolean canEdit(Object element) {
				// Only the color column and the minimum column are editable, and the minimum only
				// on rows other than index 3. Maximums follow from the row above, and name and
				// units are never edited.
				if (columnIndex == COLOR_COLUMN_INDEX) return true;
				
				if (columnIndex != MIN_COLUMN_INDEX) return false;

				if (element instanceof QualityRange) {
					// Return false only if we are in last quality range.
					if (((QualityRange)element).getIndex() != 3) return true;
				}
				
				return false;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				return cellEditor;
			}
			
			@Override
			protected Object getValue(Object element) {
				// Validate element.
				if (element instanceof QualityRange) {
					// Return value depending on column index.
					switch (columnIndex) {
					case COLOR_COLUMN_INDEX:
						return ((QualityRange)element).getRGB();
					case MIN_COLUMN_INDEX:
						// TextCellEditor works with strings, so numbers are returned as text and
						// parsed back in setValue.
						return ((QualityRange)element).getMinimum() + "";
					case MAX_COLUMN_INDEX:
						return ((QualityRange)element).getMaximum() + "";
					default: break;
					}
					// Other columns reach here only as a fallback, since canEdit rejects them.
					return element;
				}
				return element;
			}
		});
	}

	/**
	 * Creates the text hover and the information control.
	 */
	private void createTextHover() {
		fIC = TextHover.getInformationControlCreator().createInformationControl(getShell());
		// The hover is at most 450 wide and 600 tall.
		fIC.setSizeConstraints(450, 600);
		fIC.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
	}

	/**
	 * Initializes the widgets.
	 */
	private void initialize() {
		// Set show colored connections checkbox.
		if (showColoredConsButton != null) 
			showColoredConsButton.setSelection(NetworkActivator.getDefault().getShowConnectionColorsPreference());
		
		// Set default color field.
		if (defaultColorEditor != null) defaultColorEditor.load();
		
		// Initialize DigiMesh settings.
		initializeDigiMeshSettings();
		
		// Initialize ZigBee settings.
		initializeZigbeeSettings();
		
		// Auxiliary initializations.
		setValid(validatePage());
	}
	
	/**
	 * Initializes the DigiMesh network settings fields.
	 */
	private void initializeDigiMeshSettings() {
		if (digiMeshRangesTable != null) {
			// The old copy is released before a new copy replaces it. Edits stay on the copy until
			// performOk stores them.
			disposeInput(digiMeshRangesTable.getInput());

			// Set DigiMesh quality ranges.
			digiMeshRangesTable.setInput(copyArray(NetworkActivator.getDefault().getQualityRangesPreference("digimesh")));
		}
	}

	/**
	 * Initializes the ZigBee network settings fields.
	 */
	private void initializeZigbeeSettings() {
		if (zigbeeRangesTable != null) {
			disposeInput(zigbeeRangesTable.getInput());

			// Set ZigBee quality ranges.
			zigbeeRangesTable.setInput(copyArray(NetworkActivator.getDefault().getQualityRangesPreference("zigbee")));
		}
	}
	
	/**
	 * Performs the validations of all the widgets to check they have correct values.
	 * 
	 * @return {@code true} if everything is valid, {@code false} if something is wrong.
	 */
	private boolean validatePage() {
		if (!validateDigiMesh()) return false;
		
		if (!validateZigBee()) return false;
		
		// Everything is correct, set error message as null.
		setErrorMessage(null);
		
		return true;
	}

	/**
	 * Validates the DigiMesh settings fields.
	 * 
	 * @return {@code true} if everything is valid, {@code false} otherwise.
	 */
	private boolean validateDigiMesh() {
		return true;
	}

	/**
	 * Validates the ZigBee settings fields.
	 * 
	 * @return {@code true} if everything is valid, {@code false} otherwise.
	 */
	private boolean validateZigBee() {
		return true;
	}

	/* (non-Javadoc)
	 * Method declared on PreferencePage.
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// The fields below are reset from the activator's defaults rather than from the stored
		// values.
		super.performDefaults();

		// Set default value of the show colored connections checkbox.
		if (showColoredConsButton != null)
			showColoredConsButton.setSelection(NetworkActivator.getDefault().getDefaultShowConnectionColorsPreference());
		
		// Set default color field.
		if (defaultColorEditor != null) defaultColorEditor.loadDefault();
		
		if (digiMeshRangesTable != null) {
			disposeInput(digiMeshRangesTable.getInput());

			// Set DigiMesh quality ranges.
			digiMeshRangesTable.setInput(copyArray(NetworkActivator.getDefault().
					getDefaultQualityRangesPreference("digimesh")));
		}
		
		if (zigbeeRangesTable != null) {
			disposeInput(zigbeeRangesTable.getInput());

			// Set ZigBee quality ranges.
			zigbeeRangesTable.setInput(copyArray(NetworkActivator.getDefault().
					getDefaultQualityRangesPreference("zigbee")));
		}
		
		// Auxiliary initializations.
		validatePage();
	}
	
	/* (non-Javadoc)
	 * Method declared on IPreferencePage.
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {

		// Save the show colored connections preference.
		if (showColoredConsButton != null) {
			NetworkActivator.getDefault().setShowConnectionColorsPreference(
					showColoredConsButton.getSelection());
		}
		
		// Save default color field.
		if (defaultColorEditor != null) NetworkActivator.getDefault().setConnectionColorPreference(
				defaultColorEditor.getColorSelector().getColorValue());
		
		// Save DigiMesh settings.
		if (digiMeshRangesTable != null) {
			// The saved array is another copy, distinct from the table input that the page
			// disposes on dispose.
			Object input = copyArray((QualityRange[])digiMeshRangesTable.getInput());
			
			// Validate input.
			if (input != null) if (input instanceof QualityRange[])
				NetworkActivator.getDefault().setQualityRangesPreference("digimesh", (QualityRange[]) input);
		}
		
		// Save ZigBee settings.
		if (zigbeeRangesTable != null) {
			Object input = copyArray((QualityRange[])zigbeeRangesTable.getInput());
			
			// Validate input.
			if (input != null) if (input instanceof QualityRange[])
				NetworkActivator.getDefault().setQualityRangesPreference("zigbee", (QualityRange[]) input);
		}
		
		// Refresh all network views to show the modification.
		NetworkActivator.getDefault().getNetworksPerspectiveManager().refreshNetworkViews();
		
		return true;
	}

	/* (non-Javadoc)
	 * Method declared on DialogPage.
	 * @see org.eclipse.jface.dialogs.DialogPage#dispose()
	 */
	@Override
	public void dispose() {
		// Dispose information control.
		if (fIC != null) fIC.dispose();
		// Cleared so that a later dispose does not release it a second time.
		fIC = null;
		// Dispose range management fields and own array inputs.
		if (digiMeshRangesTable != null) disposeInput(digiMeshRangesTable.getInput());
		if (zigbeeRangesTable != null) disposeInput(zigbeeRangesTable.getInput());
		// Dispose color editors of this page.
		if (colorCellEditors != null) for (ColorCellEditor editor : colorCellEditors) if (editor != null) editor.dispose();

		// super.dispose runs last, after the page's own resources are released.
		super.dispose();
	}

	/**
	 * Creates and returns a deep copy of the given array {@code ranges}.
	 * 
	 * @param ranges range array to be copied.
	 * @return the copied array, {@code null} if the given array is {@code null}.
	 */
	private QualityRange[] copyArray(QualityRange[] ranges) {
		// Validate array.
		if (ranges == null) return null;
		
		// Create new array instance.
		QualityRange[] newRanges = new QualityRange[ranges.length];
		// Loop the given array to copy each quality range to the new array.
		for (int i = 0; i < ranges.length; i++) {
			// Each range is copied with a fresh RGB and its array position as index. The table
			// then edits its own instances, and getIndex() matches the array slot that setValue
			// relies on. A null array gives null, and every element must be non-null.
			newRanges[i] = new QualityRange(ranges[i].getName(), ranges[i].getMinimum(), 
					ranges[i].getMaximum(), new RGB(ranges[i].getRGB().red, ranges[i].getRGB().green, 
							ranges[i].getRGB().blue), ranges[i].getUnits(), i);
		}
		
		return newRanges;
	}
	
	/**
	 * Disposes the given object all its internal elements.
	 * 
	 * @param input object to dispose.
	 */
	private void disposeInput(Object input) {
		// Validate object.
		if (input == null) return;
		
		// Check the instance of the object and disposes it.
		if (input instanceof QualityRange[]) {
			// Each range is disposed, so the array must not hold null elements. This runs before
			// an input is replaced and on page dispose, because the page owns the arrays it made
			// with copyArray.
			QualityRange[] ranges = (QualityRange[]) input;
			for (QualityRange qr : ranges) qr.dispose();
		}
	}

	// Label provider implementation.
	class QualityLabelProvider implements ITableLabelProvider {

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			// The label provider supplies text only; the color swatch comes from the paint
			// listener, so getColumnImage returns null. Elements that are not ranges get no text.
			if (!(element instanceof QualityRange)) return null;
			QualityRange qualityRange = (QualityRange) element;

			switch (columnIndex) {
			case NAME_COLUMN_INDEX: return (qualityRange.getName());
			case MAX_COLUMN_INDEX: return (qualityRange.getMaximum() + "");
			case MIN_COLUMN_INDEX: return (qualityRange.getMinimum() + "");
			case UNITS_COLUMN_INDEX: return (qualityRange.getUnits());
			case COLOR_COLUMN_INDEX: 
				// The leading spaces leave room for the swatch painted at the start of the cell,
				// so the RGB text is not drawn under it.
				return ("       " + "(" + ((QualityRange) element).getRGB().red + "," + 
						((QualityRange) element).getRGB().green + "," +
						((QualityRange) element).getRGB().blue + ")");
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
		 */
		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
		 */
		@Override
		public boolean isLabelProperty(Object element, String property) {
			// No property makes a label stale on its own, so edits refresh the whole viewer
			// instead.
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
		 */
		@Override
		public void dispose() {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
		 */
		@Override
		public void addListener(ILabelProviderListener listener) {
		}
	}
}
