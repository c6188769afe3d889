/*
 * Gives the Zest topology viewer the text, figures, line styles, colors, widths, tooltips and
 * final styling for network nodes and links. Connection labels show link quality values. The line
 * pattern shows whether the link was found in the current scan and its route status in each
 * direction. Color comes from link strength. After Zest builds a connection, selfStyleConnection
 * adds an arrowhead, moves the quality label above the line and hides the link if its quality
 * range filter is disabled.
 */
package com.pelviza.xctung.network.ui.internal.topology.viewer;

import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.core.model.QualityRangeFiltersConfig;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.internal.topology.figures.TooltipConnection;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.util.List;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.core.viewers.EntityConnectionData;
import org.eclipse.zest.core.viewers.IConnectionStyleProvider;
import org.eclipse.zest.core.viewers.IFigureProvider;
import org.eclipse.zest.core.viewers.ISelfStyleProvider;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.core.widgets.ZestStyles;
import org.eclipse.zest.core.widgets.internal.PolylineArcConnection;

public class TopologyLabelProvider extends LabelProvider implements IFigureProvider, IConnectionStyleProvider, ISelfStyleProvider {

	@Override
	public String getText(Object element) {
		// On the listed mesh protocols a connection is labelled with the quality in both
		// directions, for example "200/180". Other protocols fall through to null, so the link
		// gets no text.
		if (element instanceof Connection) {	// Get the quality of the connection
			Connection connection = (Connection)element;
			XBeeProtocol protocol = connection.getSource().getProtocol();
			switch (protocol) {
			case DIGI_MESH:
			case SX:
			case XTEND_DM:
			case XLR_DM:
			case ZIGBEE:
				return connection.getLQISourceDestination() + "/" + connection.getLQIDestinationSource();
			default:
			}
		} else if (element instanceof EntityConnectionData) {	// Get the quality of the connection
			// For a plain source/destination pair, the label is the source-to-destination quality
			// of the first connection from the source node that reaches the destination. If no
			// connection matches, the result is null.
			EntityConnectionData connectionData = (EntityConnectionData)element;
			Node sourceNode = (Node)connectionData.source;
			Node destNode = (Node)connectionData.dest;
			for (Connection connection : sourceNode.getConnectionsList())
				if (connection.getDestination().equals(destNode))
					return connection.getLQISourceDestination();
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		// Nodes and links are drawn without icons.
		return null;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/*
	 * @see IFigureProvider#getFigure(Object)
	 */
	public IFigure getFigure(Object entity) {
		// Other entities get null, which leaves the figure choice to Zest.
		if (entity instanceof Node)
			return NetworkGraphicsManager.getFigure((Node)entity);
		else
			return null;
	}

	/*
	 * @see IConnectionStyleProvider#getConnectionStyle(Object)
	 */
	public int getConnectionStyle(Object element) {
		int style = ZestStyles.CONNECTIONS_SOLID;
		if (element instanceof Connection) {
			Connection connection = (Connection)element;
			// A link not found in the current scan is dotted whatever its route status. Status
			// only decides the pattern for links that were found.
			if (connection.discoveredInCurrentScan() == false)
				style = ZestStyles.CONNECTIONS_DOT;
			else {
				RouteStatus sourceDestRouteStatus = connection.getStatusSourceDestination();
				RouteStatus destSourceRouteStatus = connection.getStatusDestinationSource();
				// One active direction is enough for a solid line.
				if (sourceDestRouteStatus == RouteStatus.ACTIVE || destSourceRouteStatus == RouteStatus.ACTIVE)
					style = ZestStyles.CONNECTIONS_SOLID;
				else {
					// Here neither direction is active. Two INACTIVE statuses give a dashed line.
					// Any other pair, equal or not, gives dash-dot. For example, INACTIVE one way
					// and another status the other way gives dash-dot.
					if (destSourceRouteStatus == sourceDestRouteStatus)
						switch (sourceDestRouteStatus) {
						case ACTIVE:
							style = ZestStyles.CONNECTIONS_SOLID;
							break;
						case INACTIVE:
							style = ZestStyles.CONNECTIONS_DASH;
							break;
						default:
							style = ZestStyles.CONNECTIONS_DASH_DOT;
							break;
						}
					else
						style = ZestStyles.CONNECTIONS_DASH_DOT;
				}
			}

			// The directed flag is added on top of the chosen pattern, so a mesh link can be
			// dotted and directed at once. selfStyleConnection reads this flag to decide on the
			// arrowhead.
			XBeeProtocol protocol = connection.getSource().getProtocol();
			switch (protocol) {
			case DIGI_MESH:
			case SX:
			case XTEND_DM:
			case XLR_DM:
			case ZIGBEE:
				style = style | ZestStyles.CONNECTIONS_DIRECTED;
				break;
			default:
			}
		}
		return style;
	}

	public Color getColor(Object entity) {
		// Anything that is not a connection uses the connection color from the user's preferences.
		if (entity instanceof Connection == false)
			return NetworkPluginUI.getDefault().getConnectionColorPreference();
		return NetworkGraphicsManager.getStrengthColor((Connection)entity);
	}

	/*
	 * @see IConnectionStyleProvider#getHighlightColor(Object)
	 */
	public Color getHighlightColor(Object entity) {
		// Highlighting uses the normal color, so a highlighted link does not change color.
		return getColor(entity);
	}

	/*
	 * @see IConnectionStyleProvider#getLineWidth(Object)
	 */
	public int getLineWidth(Object entity) {
		// A selected connection is drawn at twice the normal width.
		if (entity instanceof Connection && ((Connection)entity).isSelected())
			return 2;
		return 1;
	}

	public IFigure getTooltip(Object entity) {
		if (!(entity instanceof Connection))
			return null;
		// A new tooltip figure is built on each call.
		return new TooltipConnection((Connection)entity);
	}

	public void selfStyleConnection(Object element, GraphConnection connection) {
		org.eclipse.draw2d.Connection connectionFigure = connection.getConnectionFigure();
		// This cast requires every self-styled connection element to be a Connection.
		Connection topologyConnection = (Connection)element;

		// Draw an arrow on directed connections
		if ((connection.getConnectionStyle() & ZestStyles.CONNECTIONS_DIRECTED) > 0 && !topologyConnection.getLQIDestinationSource().equals("?") && connectionFigure instanceof PolylineArcConnection) {
			// The arrow needs a directed style, a known reverse quality (not "?") and an arc
			// figure. It is placed at the source end of the line.
			PolylineArcConnection arcConnection = (PolylineArcConnection)connectionFigure;
			PolygonDecoration decoration = new PolygonDecoration();
			decoration.setTemplate(PolygonDecoration.TRIANGLE_TIP);
			// Widths below 3 use a fixed 9x3 tip. Wider lines scale with the width: width 4 gives
			// a factor of 2 and a 14x6 tip.
			if (arcConnection.getLineWidth() < 3) {
				decoration.setScale(9, 3);
			} else {
				double scale = arcConnection.getLineWidth() / 2.0;
				decoration.setScale(7 * scale, 3 * scale);
			}
			arcConnection.setSourceDecoration(decoration);
		}

		List<?> children = connectionFigure.getChildren();
		for (Object childObject : children) {
			if (!(childObject instanceof IFigure))
				continue;	// Do not continue if it is not a figure
			// Only Label children are restyled. The white box and border are added only when the
			// link is selected and the label has text.
			if (childObject instanceof Label) {	// Set the LinkQuality label properties
				if (topologyConnection.isSelected() && !((Label)childObject).getText().isEmpty()) {	// Change the color for selected connections, except when there is no LQI text defined
					((Label)childObject).setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
					((Label)childObject).setOpaque(true);
					((Label)childObject).setBorder(new LineBorder(connection.getLineColor(), 1));
				}
				IFigure childFigure = (IFigure)childObject;
				// A label that already has a locator is moved above the line with a 10-pixel gap.
				// Otherwise it gets a new midpoint locator with the same settings, so each label
				// ends up above the middle of its line.
				Object constraint = connectionFigure.getLayoutManager().getConstraint(childFigure);
				if (constraint instanceof ConnectionLocator) {
					ConnectionLocator locator = (ConnectionLocator)constraint;
					locator.setRelativePosition(PositionConstants.NORTH);
					locator.setGap(10);
				} else {
					ConnectionLocator locator = new ConnectionLocator(connectionFigure, ConnectionLocator.MIDDLE);
					locator.setRelativePosition(PositionConstants.NORTH);
					locator.setGap(10);
					connectionFigure.getLayoutManager().setConstraint((IFigure)childObject, locator);
				}
			}
		}

		// Set the visibility according to the selected connection quality range
		QualityRangeFiltersConfig filtersConfig = null;
		// The filter settings come from the source node's network, or from the destination's
		// network if there is no source. With neither, visibility is left as it is.
		if (topologyConnection.getSource() != null)
			filtersConfig = topologyConnection.getSource().getNetwork().getQualityRangeFiltersConfig();
		else if (topologyConnection.getDestination() != null)
			filtersConfig = topologyConnection.getDestination().getNetwork().getQualityRangeFiltersConfig();
		if (filtersConfig == null)
			return;

		// The connection stays visible only while the filter for its quality range is enabled.
		String selectedQualityRangeKey = filtersConfig.getQualityRangeName(topologyConnection);
		connection.setVisible(filtersConfig.isQualityRangeFilterEnabled(selectedQualityRangeKey));
	}

	public void selfStyleNode(Object element, GraphNode node) {
		if (element instanceof Node) {
			// Gets the node's figure from NetworkGraphicsManager and has it update itself. Other
			// element types are ignored.
			NetworkGraphicsManager.getFigure((Node)element).doUpdateFigure();
		}
	}

}
