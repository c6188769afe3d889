/*
 * Builds a node tooltip as a white two-column grid of bold captions and plain values, choosing
 * rows by the node's protocol. createContents dispatches to one builder per protocol group. The
 * simple one shows address and scan counter, raw802_15_4Tooltip adds the node ID, and the DigiMesh
 * and ZIGBEE builders add the device role, with ZIGBEE showing the get16bitAddress value instead
 * of the node ID. Those two builders also append a numbered five-column connection table when the
 * node has any connections. All labels are created through one addLabel overload.
 */
package com.pelviza.xctung.network.ui.internal.topology.figures;

import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 *A rectangle containing the information of a {@link Node}
 */
public class TooltipNode extends Figure {
	
	private static final String NODE_ID_TEXT = "Node ID:"; //$NON-NLS-1$
	private static final String MAC_TEXT = "MAC:"; //$NON-NLS-1$
	private static final String ADDRESS_16_BITS_TEXT = "Net Addr:"; //$NON-NLS-1$
	private static final String DEVICE_ROLE_TEXT = "Type:"; //$NON-NLS-1$
	private static final String LAST_SCAN_TEXT = "Last scan:"; //$NON-NLS-1$
	private static final String CONNECTIONS_TEXT = "Connected to:"; //$NON-NLS-1$

	/**
	 * Constructor.
	 * 
	 * @param node : The node to add the tooltip.
	 */
	TooltipNode(Node node){
		
		// The outer grid holds caption/value pairs: each bold caption takes the left column and
		// its value the right.
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing=5;
		gl.verticalSpacing=0;
		setLayoutManager(gl);

		createContents(node);
		
	}
	
	private void createContents(Node node){
		// The null check comes first because switching on a null enum throws NullPointerException.
		// Null and unlisted protocols both get the simple tooltip.
		if(node.getProtocol()==null){
			simpleTooltip(node);
		}else{
			switch(node.getProtocol()){
			case ZIGBEE:
				zigbeeTooltip(node);
				break;
			case RAW_802_15_4:
			case DIGI_POINT:
			case ZNET:
			case XLR:
			case XLR_MODULE:
				raw802_15_4Tooltip(node);
				break;
			case DIGI_MESH:
			case XTEND_DM:
			case XLR_DM:
			case SX:
				digiMeshTooltip(node);
				break;
			default:
				simpleTooltip(node);
			}
			
		}
	}

	private void simpleTooltip(Node node) {
		addLabel(MAC_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getAddress(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(LAST_SCAN_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		// Concatenating with the empty string turns the scan counter into label text.
		addLabel(node.getScanCounter()+"",FontsPalette.FONT_STANDARD.getFont()); //$NON-NLS-1$
		
	}

	private void raw802_15_4Tooltip(Node node) {
		addLabel(NODE_ID_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getNodeId(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(MAC_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getAddress(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(LAST_SCAN_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getScanCounter()+"",FontsPalette.FONT_STANDARD.getFont()); //$NON-NLS-1$
	}

	private void digiMeshTooltip(Node node) {
		addLabel(NODE_ID_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getNodeId(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(MAC_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getAddress(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(DEVICE_ROLE_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getDeviceRole().getName(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(LAST_SCAN_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getScanCounter()+"",FontsPalette.FONT_STANDARD.getFont()); //$NON-NLS-1$
		
		// Skips the connections heading and table when both connection lists are null or empty.
		if(numberOfConnections(node)==0)
			return;
		
		addLabel(this,CONNECTIONS_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont(),null, 2, 1,0);		
		Figure f = new Figure();
		// The five columns match the five labels added per connection row: index, bracketed id,
		// address, status and quality. Zero margins and spacing keep the table flush with the
		// outer grid.
		GridLayout gl = new GridLayout(5, false);
		gl.horizontalSpacing=5;
		gl.marginHeight=0;
		gl.marginWidth=0;
		gl.verticalSpacing=0;
		f.setLayoutManager(gl);
		// The nested table spans both outer columns, below the heading that also spans two.
		add(f, new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The unit is appended right after the quality text with no separator.
		addNodeConnectionsLabels(f,node, "dBm");
	}

	private void zigbeeTooltip(Node node){
		addLabel(MAC_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getAddress(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(ADDRESS_16_BITS_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.get16bitAddress(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(DEVICE_ROLE_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getDeviceRole().getName(),FontsPalette.FONT_STANDARD.getFont());
		addLabel(LAST_SCAN_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont());
		addLabel(node.getScanCounter()+"",FontsPalette.FONT_STANDARD.getFont()); //$NON-NLS-1$
		
		if(numberOfConnections(node)==0)
			return;
		
		addLabel(this,CONNECTIONS_TEXT,FontsPalette.FONT_STANDARD_BOLD.getFont(), null, 2, 1,0);		
		Figure f = new Figure();
		GridLayout gl = new GridLayout(5, false);
		gl.horizontalSpacing=5;
		gl.marginHeight=0;
		gl.marginWidth=0;
		gl.verticalSpacing=0;
		f.setLayoutManager(gl);
		add(f, new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		addNodeConnectionsLabels(f,node,"LQI");
	}
	
	/**
	 * Lists every link of the node in one numbered table. The first loop covers connections where
	 * the node is the source and reports the far end with source-to-destination values. The second
	 * loop covers connections pointing at the node and reports the reverse direction. count is
	 * shared by both loops, so with two outgoing links and one incoming link the rows read 1, 2
	 * and 3.
	 */
	private void addNodeConnectionsLabels(IFigure f,Node node, String unit){
		int count=1;
		for(Connection connection: node.getConnectionsList()){
			// Every label in the row takes this colour, derived from the outgoing quality value.
			Color c = NetworkGraphicsManager.getColorForQuality(node.getProtocol(), connection.getLQISourceDestinationValue());
			// The field stays empty for other protocols, so the row still has five cells and stays
			// aligned.
			String addr="";
			switch(node.getProtocol()){
			case ZIGBEE:
				addr="["+connection.getDestination().get16bitAddress()+"]";
				break;
			case DIGI_MESH:
			case XTEND_DM:
			case XLR_DM:
			case SX:
				addr = "["+connection.getDestination().getNodeId()+"]";
				break;
			default:
			}
					
			// Only the index cell is indented, by 5 pixels.
			addLabel(f,count+"",FontsPalette.FONT_9_MONO.getFont(),c,1,1,5); //$NON-NLS-1$
			addLabel(f,addr,FontsPalette.FONT_9_MONO.getFont(),c);
	
			addLabel(f,connection.getDestination().getAddress(),FontsPalette.FONT_9_MONO.getFont(),c);
			addLabel(f,connection.getStatusSourceDestination().getName(),FontsPalette.FONT_9_MONO.getFont(),c);
			addLabel(f,connection.getLQISourceDestination()+unit,FontsPalette.FONT_9_MONO.getFont(),c);
			count++;
		}

		for(Connection connection: node.getConnectedTo()){
			// Incoming links are coloured by the destination-to-source value, the direction that
			// reaches this node.
			Color c = NetworkGraphicsManager.getColorForQuality(node.getProtocol(), connection.getLQIDestinationSourceValue());
			String addr="";
			switch(node.getProtocol()){
			case ZIGBEE:
				addr="["+connection.getSource().get16bitAddress()+"]";
				break;
			case DIGI_MESH:
			case XTEND_DM:
			case XLR_DM:
			case SX:
				addr = "["+connection.getSource().getNodeId()+"]";
				break;
			default:
			}
					
			addLabel(f,count+"",FontsPalette.FONT_9_MONO.getFont(),c,1,1,5); //$NON-NLS-1$
			addLabel(f,addr,FontsPalette.FONT_9_MONO.getFont(),c);
	
			addLabel(f,connection.getSource().getAddress(),FontsPalette.FONT_9_MONO.getFont(),c);
			addLabel(f,connection.getStatusDestinationSource().getName(),FontsPalette.FONT_9_MONO.getFont(),c);
			addLabel(f,connection.getLQIDestinationSource()+unit,FontsPalette.FONT_9_MONO.getFont(),c);
			
			count++;
		}
	}
	
	/**
	 * Adds the label to this figure in black, one cell wide.
	 */
	private Label addLabel(String txt, Font f){
		return addLabel(this,txt, f, null);
	}
	
	private Label addLabel(IFigure figure, String txt, Font f, Color c){
		return addLabel(figure,txt,f, c, 1, 1,0);
	}
	
	/**
	 * Every label passes through this overload: it is left aligned, fills and grabs its cell, and
	 * is black when no colour is given.
	 */
	private Label addLabel(IFigure figure, String txt, Font f, Color c,int hSpan, int vSpan, int hIndent){
		Label label = new Label(txt);
		label.setFont(f);
		label.setLabelAlignment(PositionConstants.LEFT);
		if(c!=null)
			label.setForegroundColor(c);
		else label.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
		GridData g = new GridData(SWT.FILL, SWT.CENTER, true, true, hSpan, vSpan);
		g.horizontalIndent=hIndent;
		figure.add(label, g);
		return label;
	}
	
	/**
	 * Sums the sizes of the outgoing and incoming lists, counting a null or empty list as zero.
	 */
	private int numberOfConnections(Node node){
		int conn = 0;
		List<Connection> connectionsList = node.getConnectionsList();
		if(connectionsList!=null && !connectionsList.isEmpty())
			conn=connectionsList.size();
		List<Connection> connectedToList = node.getConnectedTo();
		if(connectedToList!=null && !connectedToList.isEmpty())
			conn+=connectedToList.size();
		return conn;
	}
	
	@Override
	protected void paintFigure(Graphics graphics) {
		// Paints the same white background as the connection tooltip, before the child labels are
		// drawn.
		graphics.setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
		Rectangle r = getBounds();
		graphics.fillRectangle(r.x, r.y, r.width, r.height);
		super.paintFigure(graphics);
	}
	
}
