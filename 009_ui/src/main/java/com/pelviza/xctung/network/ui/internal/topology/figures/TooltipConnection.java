/*
 * Builds a white tooltip that describes one link between two nodes. The constructor lays labels on
 * a two-column grid and picks a quality unit from the source node's protocol. For a protocol with
 * a unit, it adds an address heading for each direction, coloured by NetworkGraphicsManager from
 * that direction's quality value, then quality and status rows. For any other protocol only a
 * black heading appears.
 */
package com.pelviza.xctung.network.ui.internal.topology.figures;

import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * A rectangle containing the information of a {@link Connection}
 */
public class TooltipConnection extends Figure {
	 private static final String QUALITY_TEXT = "  Quality:";
	 private static final String STATUS_TEXT = "  Status:";
	 
	 /**
	  * Constructor.
	  * 
	  * @param connection The connection corresponding to this tooltip.
	  */
	 public TooltipConnection(Connection connection) {
		 
		 // The two columns have unequal widths. Headings pass a span of 2 and fill a whole row,
		 // while each caption and its value take one column each.
		 GridLayout gl = new GridLayout(2, false);
			gl.horizontalSpacing=5;
			gl.verticalSpacing=0;
			setLayoutManager(gl);
			 
			
			String units = "";
		 // The unit is chosen from the source node's protocol alone. Any protocol not listed falls
		 // to the default, which shows just the address heading and returns before any quality or
		 // status row.
		 switch (connection.getSource().getProtocol()) {
		 	case ZIGBEE:
		 		units=" LQI"; //$NON-NLS-1$
			 	break;
			 case DIGI_MESH:
		 	case XTEND_DM:
		 	case XLR_DM:
		 	case SX:
		 		units=" dBm";	 		 //$NON-NLS-1$
		 		break;
			 default:
			 	addLabel(connection.getSource().getAddress()+" > "+connection.getDestination().getAddress(), FontsPalette.FONT_9_MONO_BOLD.getFont(), null, 2); //$NON-NLS-1$
			 	return;
		 }
		 
		 Color c;
		 
		 //Label1
		 c = NetworkGraphicsManager.getColorForQuality(connection.getSource().getProtocol(), connection.getLQISourceDestinationValue());
		 addLabel(connection.getSource().getAddress()+" > "+connection.getDestination().getAddress()+":", FontsPalette.FONT_9_MONO_BOLD.getFont(), c, 2); //$NON-NLS-1$
		 addLabel(QUALITY_TEXT, FontsPalette.FONT_STANDARD.getFont(), null, 1); 
		 addLabel(connection.getLQISourceDestination()+units, FontsPalette.FONT_STANDARD_BOLD.getFont(), null, 1);
		 addLabel(STATUS_TEXT, FontsPalette.FONT_STANDARD.getFont(), null, 1);
		 addLabel(connection.getStatusSourceDestination().getName(), FontsPalette.FONT_STANDARD_BOLD.getFont(), null, 1);
		 
		 //Label2
		 c = NetworkGraphicsManager.getColorForQuality(connection.getSource().getProtocol(), connection.getLQIDestinationSourceValue());
		 // These are the same rows for the reverse direction, with the addresses swapped and the
		 // destination-to-source values.
		 addLabel(connection.getDestination().getAddress()+" > "+connection.getSource().getAddress()+":", FontsPalette.FONT_9_MONO_BOLD.getFont(), c, 2);	 //$NON-NLS-1$
		 addLabel(QUALITY_TEXT, FontsPalette.FONT_STANDARD.getFont(), null, 1);
		 addLabel(connection.getLQIDestinationSource()+units, FontsPalette.FONT_STANDARD_BOLD.getFont(), null, 1);
		 addLabel(STATUS_TEXT, FontsPalette.FONT_STANDARD.getFont(), null, 1);
		 addLabel(connection.getStatusDestinationSource().getName(), FontsPalette.FONT_STANDARD_BOLD.getFont(), null, 1);
	 }
	 
	 /**
	  * columns is the horizontal span, and a null colour falls back to black.
	  */
	 private void addLabel(String txt, Font f, Color c,int columns ){
			Label label = new Label(txt);
			label.setFont(f);
			
			if(c!=null)
				label.setForegroundColor(c);
			else label.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
			
			label.setLabelAlignment(PositionConstants.LEFT);
			add(label, new GridData(SWT.FILL, SWT.CENTER, true, true, columns, 1));
	 }
	 
	 @Override
		protected void paintFigure(Graphics graphics) {
		 
			// Fills the bounds white first; the labels are children, so they are painted over this
			// fill.
			graphics.setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
			Rectangle r = getBounds();
			graphics.fillRectangle(r.x, r.y, r.width, r.height);
			super.paintFigure(graphics);
		}
}
