package com.pelviza.xctung.network.ui.utils;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.core.model.QualityRangeFiltersConfig;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.internal.topology.figures.NodeFigure;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;

import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * The Class NetworkGraphicsManager.
 */
public class NetworkGraphicsManager {

	/** The quality range colors, where you'll keep every single Color for the 
	 * different ranges defined in preferences.*/
	private static HashMap<QualityRange, Color> qualityRangeColors;
	
	/** The <code>HashMap</code> with the images and figures stored*/
	private static HashMap<Node, HashMap<Network, NodeFigure>> nodeFigures;
	
	/*
	 * Initialize the static fields.
	 */
	static{
		// Both caches are static and shared by every caller. Colors leave only through
		// disposeColor, and figures are never removed.
		qualityRangeColors = new HashMap<QualityRange, Color>();
		nodeFigures = new HashMap<Node, HashMap<Network,NodeFigure>>();
	}
	
	/**
	 * Gets the <code>Color</code> associated with the provided <code>QualityRange</code>.<br>
	 * If a <code>Color</code> associated with the provided <code>QualityRange</code> does not exists, 
	 * this method creates a new one and saves it into the <code>qualityRangeColors</code> HashMap.
	 *
	 * @param qualityRange The range to get its color
	 * @return The range color
	 * @see QualityRange
	 */
	public static Color getColor(QualityRange qualityRange){
		
		Color color = qualityRangeColors.get(qualityRange);
		// One Color is created per range and reused. disposeColor drops the entry, so the next
		// call here builds a fresh one.
		if(color == null){
			
			int []rgb = qualityRange.getRGB();
			color = new Color(UIComponentsPlugin.getStandardDisplay(), rgb[0], rgb[1], rgb[2]); 
			qualityRangeColors.put(qualityRange, color);
			
		}
		return color;
	}
	
	/** 
	 * Dispose a <code>Color</code> associated with the provided <code>QualityRange</code>.
	 * 
	 * @param qualityRange The <code>QualityRange</code> to call its <code>dispose()</code> method
	 * @see QualityRange
	 */
	public static void disposeColor(QualityRange qualityRange){
		
		Color color = qualityRangeColors.get(qualityRange);
		if(color != null){
			
			color.dispose();
			qualityRangeColors.remove(qualityRange);
		}
	}
	
	/**
	 * Gets the color associated to the provided RSS/LQI value.
	 * 
	 * @param quality The RSS/LQI value to with color needed
	 * @return The associated RSS/LQI value to with color needed 
	 */
	public static Color getColorForQuality(XBeeProtocol protocol, int quality){
		final String mesh;
		// Returns null when connection colors are turned off or the quality is -9999, so callers
		// must handle null.
		if(!NetworkAddon.getNetworkPreferences().getShowConnectionColorsPreference()||quality==-9999)
			return null;
		switch(protocol){
		case ZIGBEE:
			mesh = "zigbee";
			break;
		case DIGI_MESH:
		case XTEND_DM:
		case XLR_DM:
		case SX:
			mesh = "digimesh";
			// values are negative: ex = -85
			quality=-quality;
			break;
		// Protocols other than ZigBee and the DigiMesh family always get the configured connection
		// color.
		default:
			mesh = null;
			break;
		}
		if(mesh==null)
			return NetworkPluginUI.getDefault().getConnectionColorPreference();
		
		// Ranges are tried in preference order and the first match wins. DigiMesh values were
		// negated above, so -85 is tested as 85.
		for(QualityRange range:NetworkAddon.getNetworkPreferences().getQualityRangesPreference(mesh))
			if(range.includeInRange(quality))
				return getColor(range);
		
		return NetworkPluginUI.getDefault().getConnectionColorPreference();
	}
	
	
	/**
	 * Gets the connection color based on quality.
	 *
	 * @param connection the connection
	 * @return the connection color based on quality
	 */
	public static Color getStrengthColor(Connection connection){
		
		if(!NetworkAddon.getNetworkPreferences().getShowConnectionColorsPreference())
			return connection.isSelected() ? 
					ColorsPalette.COLOR_BLACK.getColor() :
						NetworkPluginUI.getDefault().getConnectionColorPreference();
		
		XBeeProtocol xbeeProtocol = connection.getSource().getProtocol();
		// The DigiMesh cases fall through into ZIGBEE and share its handling.
		switch(xbeeProtocol) {
		// rssi is the quality indicator
		case SX: 
		case DIGI_MESH:
		case XTEND_DM:
		case XLR_DM:
		// lqi is the quality indicator
		case ZIGBEE:
			// If either direction has no reading (-9999), the configured color is used instead of
			// a range color.
			if(connection.getLQISourceDestinationValue()==-9999
				||	connection.getLQIDestinationSourceValue()==-9999)
					return NetworkPluginUI.getDefault().getConnectionColorPreference();
				
				int value;
				// for digimesh lqi/rssi values are negative 
				if(xbeeProtocol == XBeeProtocol.ZIGBEE)
					value = Math.min(connection.getLQISourceDestinationValue(),
							connection.getLQIDestinationSourceValue());
				else
					value = Math.max(connection.getLQISourceDestinationValue(),
							connection.getLQIDestinationSourceValue());
				// On this path selection does not change the color, unlike the other branches.
				return getColorForQuality(xbeeProtocol,value);
		default:
			return connection.isSelected() ? 
					ColorsPalette.COLOR_BLACK.getColor() :
						NetworkPluginUI.getDefault().getConnectionColorPreference();
		}
	}
	
	/**
	 * Gets the role image.
	 * 
	 * @param device the device
	 * @return the role image
	 */
	public static Image getRoleImage(Node device){
		
		return XBeePluginUI.getDefault().getXBeeNetworkDeviceTypeImage24(device.getDeviceRole(), true);
	}
	
	
	/**
	 * Returns the <code>NodeFigure</code> of the provided <code>Node</code>.<br>
	 * If the <code>NodeFigure</code> is not already created, a new one will be created 
	 * and added to the <code>nodeFigures</code> map.
	 *
	 * @param node the node
	 * @return the figure
	 */
	public static NodeFigure getFigure(Node node){
		
		// Figures are cached per node and then per network. The inner map is stored only when a
		// new figure is added.
		HashMap<Network, NodeFigure> figures = nodeFigures.get(node);
		if(figures == null){
			figures = new HashMap<Network, NodeFigure>();
		}
		
		NodeFigure f = figures.get(node.getNetwork());
		if(f == null){
			
			f = new NodeFigure(node);
			f.setSize(-1,-1);
			figures.put(node.getNetwork(), f);
			nodeFigures.put(node, figures);
		}
		else
			f.doUpdateFigure();
			
		f.updateNode(node);
		return f;
	}

	/**
	 * Gets the quality range color by name.
	 *
	 * @param name the name
	 * @return the color
	 */
	public static Color getQualityRangeColor(QualityRangeFiltersConfig filtersConfig,String name) {
		// Names are compared case-sensitively. With no matching range, the configured connection
		// color is returned.
		for(QualityRange range : NetworkAddon.getNetworkPreferences().getQualityRangesPreference(filtersConfig.getMesh())){
			if(range.getName().equals(name))
				return getColor(range);
		}
		return NetworkPluginUI.getDefault().getConnectionColorPreference();
	}
	
	
}
