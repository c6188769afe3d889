package com.pelviza.xctung.network.ui.internal.topology;

import com.pelviza.xctung.network.ui.internal.topology.viewer.TopologyGraphViewer;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.zest.core.viewers.internal.ZoomListener;
import org.eclipse.zest.core.viewers.internal.ZoomManager;

/**
 * Zoom control made of a scale (or a zoom icon), a percent spinner
 * and a percent label, driving the Zest zoom manager of a graph viewer.
 */
public class ZoomScale extends Composite implements ZoomListener {
	
	/**
	 * Predefined zoom steps used by the Zest zoom manager.
	 */
	public static final double[] ZOOM_LEVELS = {.1, .5, .75, 1.0, 1.25, 1.5, 1.75, 2.0, 2.25, 2.5, 2.75, 3.0, 3.25, 3.5, 3.75, 4.0};
	
	private static final String TOOLTIP = "Zoom in and out in the Graph view"; //$NON-NLS-1$
	private static final String SCALE_TOOLTIP = "Drag to zoom in or out"; //$NON-NLS-1$
	
	/**
	 * Page steps are 25 percentage points, matching the 0.25 spacing of most zoom levels.
	 */
	private static final int PAGE_INCREMENT = 25;
	private static final int INCREMENT = 1;

	/** The zoom manager who issues zoom commands to the GraphicalViewer. */
	private ZoomManager zoomManager;

	private Scale scale;
	private Spinner scaleSpinner;
	private ToolTip toolTip;
	
	/**
	 * Constructs a Zoom Scale bound to the zoom manager of the given viewer.
	 * 
	 * @param parent		The parent composite.
	 * @param viewer		The graph viewer that will zoom.
	 * @param isGraphFull	Shows a scale if true, a zoom icon otherwise.
	 */
	public ZoomScale(Composite parent, TopologyGraphViewer viewer, boolean isGraphFull) {
		super(parent, SWT.NONE);
		
		zoomManager = viewer.getZoomManager();
		// The levels must be set before refresh(true), because the scale and spinner ranges are
		// taken from the manager's minimum and maximum zoom.
		zoomManager.setZoomLevels(ZOOM_LEVELS);
		
		GridLayout _grdContent = new GridLayout(3, false);
		_grdContent.marginWidth = 0;
		_grdContent.marginHeight = 0;
		this.setLayout(_grdContent);

		// Draw the Scale
		if (isGraphFull) {
			scale = new Scale(this, SWT.HORIZONTAL);
			scale.setOrientation(SWT.LEFT_TO_RIGHT);
			scale.setToolTipText(SCALE_TOOLTIP);
			GridData _gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			_gridData.widthHint = 110;
			scale.setLayoutData(_gridData);			
		} else {
			Label _zoomIcon = new Label(this, SWT.LEFT);
			_zoomIcon.setImage(ImagesPalette.TOOL_24_NETWORK_ZOOM.getImage());
			_zoomIcon.setToolTipText(TOOLTIP);
		}
		
		// Draw the update box
		scaleSpinner = new Spinner(this, SWT.NONE | SWT.BORDER);
		scaleSpinner.setToolTipText(TOOLTIP);

		// Set the layout data
		GridData _gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		scaleSpinner.setLayoutData(_gridData);

		scaleSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Three digits admit up to 999. The modify listener still checks the value against the
		// spinner's range.
		scaleSpinner.setTextLimit(3);
		// This is only an initial value. refresh(true) later sets the range and the manager's
		// actual zoom.
		scaleSpinner.setSelection(100);

		// Draw the percent (%) label
		Label _lblPercent = new Label(this, SWT.LEFT);
		_lblPercent.setText("%");
		_lblPercent.setToolTipText(TOOLTIP);
		
		// A ToolTip needs a Shell as parent. Its location is therefore given in display
		// coordinates, which is why the spinner bounds are mapped to the display below.
		toolTip = new ToolTip(scaleSpinner.getShell(), SWT.BALLOON | SWT.ICON_ERROR);
		
		// Validate the typed value and apply it, or show an error balloon
		scaleSpinner.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent event) {
				// Hide any earlier error before validating the new text.
				if (toolTip.isVisible())
					toolTip.setVisible(false);
				String _zoomString = scaleSpinner.getText();
				String _msg = null;
				int _zoom = 0;
				try {
					_zoom = Integer.parseInt(_zoomString);					
					int _limit = scaleSpinner.getMaximum();
					if (_zoom > _limit) {
						_msg = "Current input is greater than the maximum limit ("+_limit+"%)";
					} else { 
						_limit = scaleSpinner.getMinimum();
						if (_zoom < _limit)
							_msg = "Current input is less than the minimum limit ("+_limit+"%)";
					}
				} catch (Exception e) {
					_msg = "Current input is not numeric";
				}
				if (_msg != null) {				
					scaleSpinner.setForeground(ColorsPalette.COLOR_LIGHT_RED.getColor());
					Rectangle _bounds = scaleSpinner.getBounds();					 
					GC gc = new GC(scaleSpinner);
					Point _pnt = gc.textExtent(_zoomString);
					gc.dispose();
					// Place the balloon below the spinner, at the end of the typed text.
					toolTip.setLocation(scaleSpinner.getParent().getDisplay().map(scaleSpinner.getParent(), null, _bounds.x+_pnt.x, _bounds.y+_bounds.height));
					toolTip.setMessage(_msg);
					toolTip.setVisible(true);
					Display.getCurrent().beep();
				} else {
					toolTip.setVisible(false);
					scaleSpinner.setForeground(null);					
					// The spinner holds percent, so divide by 100 and by the UI multiplier to get
					// the manager's zoom. For example, 150 with a multiplier of 1 gives 1.5.
					zoomManager.setZoom(_zoom/100./zoomManager.getUIMultiplier());
					if (scale != null)
						scale.setSelection(_zoom);
				}
			}
		});
		
		this.addMouseWheelListener(new MouseWheelListener() {
			
			public void mouseScrolled(MouseEvent e) {
				// e.count can exceed one per event, so three notches move the zoom by three
				// increments (3% with INCREMENT 1).
				int _zoom = scaleSpinner.getSelection() + e.count * scaleSpinner.getIncrement();
				// An out-of-range step is rejected with a beep rather than clamped to the limit.
				if (_zoom < scaleSpinner.getMinimum() || _zoom > scaleSpinner.getMaximum()) {
					Display.getCurrent().beep();
				} else {					
					scaleSpinner.setSelection(_zoom);							
				}
			}
		});

		// Sync with the model
		this.refresh(true);
		
		// Listen for changes of the zoom scale
		if (scale != null) {
			scale.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent sse) {
					int _zoom = scale.getSelection();
					// A selection of 0 is rejected and leaves the spinner unchanged.
					if (_zoom > 0)
						scaleSpinner.setSelection(_zoom);
					else
						Display.getCurrent().beep();
				}
			});
		}
		
		// Zoom with Ctrl + mouse wheel on the graph
		viewer.getGraphControl().addMouseWheelListener(new MouseWheelListener() {
			
			public void mouseScrolled(MouseEvent e) {
				// The graph only zooms while Ctrl is held. Other wheel events are ignored here.
				if ((e.stateMask & SWT.CTRL) == 0)
					return;
				if (e.count > 0)
					zoomManager.zoomIn();
				else if (e.count < 0) 
					zoomManager.zoomOut();
				// Resync the spinner with the level the manager chose. The range is unchanged, so
				// it is not reset.
				refresh(false);
			}
		});
		
	}

	
	/**
	 * Updates the zoom manager with the new zoom value.
	 * 
	 * @param zoom		The new zoom value.
	 * @param updateScaleSpinner	Updates the scale spinner if true
	 * 							Will not update spinner if false
	 */
	private void updateZoom(int zoom, boolean updateScaleSpinner) {
		if (zoom > 0) {
			zoomManager.setZoom(zoom/100./zoomManager.getUIMultiplier());
			if (updateScaleSpinner)
				scaleSpinner.setSelection(zoom);
		} else {
			Display.getCurrent().beep();	
		}
	}
	
	/**
	 * Refreshes the UI to match the model. The model is the zoom manager of 
	 * the GraphicalViewer. The UI includes the scale and the the scale spinner.
	 * This method updates them both so they agree.
	 */
	private void refresh(boolean refreshRange) {
		refreshScale(refreshRange);
		refreshSpinner(refreshRange);
	}
	
	private void refreshScale(boolean refreshRange) {
		// In icon mode there is no scale, so there is nothing to refresh.
		if (scale == null || scale.isDisposed())
			return;
		
		// Clear the UI
		scale.setEnabled(false);
		
		// Without a manager the control stays disabled.
		if (zoomManager == null)
			return;
		
		// Set the range
		if (refreshRange) {
			scale.setMaximum((int)Math.ceil(zoomManager.getMaxZoom()*100.));
			scale.setMinimum((int)Math.ceil(zoomManager.getMinZoom()*100.));
			scale.setIncrement(INCREMENT);
			scale.setPageIncrement(PAGE_INCREMENT);
		}
		
		scale.setEnabled(true);
	}

	private void refreshSpinner(boolean refreshRange) {
		if (scaleSpinner == null || scaleSpinner.isDisposed())
			return;
		
		// Clear the UI
		scaleSpinner.setEnabled(false);
		
		if (zoomManager == null)
			return;
		
		// Set the range
		if (refreshRange) {
			scaleSpinner.setMaximum((int)Math.ceil(zoomManager.getMaxZoom()*100.));
			scaleSpinner.setMinimum((int)Math.ceil(zoomManager.getMinZoom()*100.));
			scaleSpinner.setIncrement(INCREMENT);
			scaleSpinner.setPageIncrement(PAGE_INCREMENT);
		}
		
		// Set the value
		double _zoom = zoomManager.getZoom();
		// This is the inverse of the conversion in the modify listener. Ceil rounds any fractional
		// percent up, so a zoom of 0.755 with a multiplier of 1 shows 76.
		scaleSpinner.setSelection((int)Math.ceil(_zoom*zoomManager.getUIMultiplier()*100.));
		scaleSpinner.setEnabled(true);
	}


	public int getZoom() {
		return scaleSpinner.getSelection();
	}

	public void setZoom(int zoom) {
		// Out-of-range values are ignored silently.
		if (zoom < scaleSpinner.getMinimum() || zoom > scaleSpinner.getMaximum())
			return;
		scaleSpinner.setSelection(zoom);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.zest.core.viewers.internal.ZoomListener#zoomChanged(double)
	 */
	public void zoomChanged(double zoom) {
		this.refresh(false);	
	}
	
	/**
	 * Disposes the error tooltip and the scale along with this composite.
	 */
	@Override
	public void dispose() {
		// The balloon is parented to the shell, not to this composite, so it would outlive the
		// control unless disposed here.
		if (toolTip != null) {
			toolTip.dispose();
			toolTip = null;
		}
		if (scale != null) {
			scale.dispose();
			scale = null;
		}
		super.dispose();
	}
}
