package com.pelviza.xctung.uicomponents.widgets;

import com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Represents a text hover attached to a potentially non-editable component.
 * Simplifies code for positioning modes and for listening to tooltip events.
 *
 */
@SuppressWarnings("restriction")
public abstract class TextHover implements ITextHoverExtension, ITextHover {

	/**
	 * Tooltip positioning mode default.
	 */
	public static final int POSITION_DYNAMIC = 0;

	/**
	 * Tooltip positioning mode static over the source of the event.
	 */
	public static final int POSITION_STATIC_OVER = 1;

	/**
	 * Tooltip positioning mode static below the source of the event.
	 */
	public static final int POSITION_STATIC_BELOW = 2;

	/*
	 * @see ITextHover#getHoverRegion(ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		// A zero-length region at the hovered offset, so the hover covers only that position.
		return new Region(offset, 0);
	}

	/*
	 * @see ITextHoverExtension#getHoverControlCreator()
	 */
	public IInformationControlCreator getHoverControlCreator() {
		return getInformationControlCreator();
	}

	/**
	 * Each call returns a new creator, and each control it creates is a new
	 * XBeeDefaultInformationControl.
	 */
	public static IInformationControlCreator getInformationControlCreator() {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new XBeeDefaultInformationControl(parent);
			}
		};
	}

	/**
	 * Adds a new hover listener (on mouse track) to the given referenced control,
	 * based on the given information control and positioning mode.
	 * 
	 * @param infoControl     Information control to use in the listener.
	 * @param referencedTool  Reference control (intended for static positions)
	 * @param contentProvider Information control content provider to be used on
	 *                        hover.
	 * @param positionMode    Positioning mode to be used. Must be one of the
	 *                        {@code TextHover.POSITION_} integer values.
	 */
	public static void addHoverListenerToControl(IInformationControl infoControl, Control referencedTool,
			IControlHoverContentProvider contentProvider, int positionMode) {
		// One information control may be shared by several referenced controls; each gets its own
		// listener.
		referencedTool.addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseEnter(MouseEvent e) {

				// nothing to do
			}

			@Override
			public void mouseExit(MouseEvent e) {

				// Only XBeeDefaultInformationControl reports disposal. Other implementations are
				// used without this check.
				if (infoControl instanceof XBeeDefaultInformationControl) {
					if (((XBeeDefaultInformationControl) infoControl).isDisposed())
						return;
				}
				infoControl.setVisible(false);
			}

			@Override
			public void mouseHover(MouseEvent e) {

				if (infoControl instanceof XBeeDefaultInformationControl) {
					if (((XBeeDefaultInformationControl) infoControl).isDisposed())
						return;
				}
				String hoverContent = contentProvider.getHoverContent(referencedTool);
				// Empty or whitespace-only content leaves the hover untouched and hidden.
				if (hoverContent == null || hoverContent.trim().length() == 0)
					return;
				TextHover.updateHover(infoControl, hoverContent);

				int x;
				int y;
				switch (positionMode) {
				case TextHover.POSITION_STATIC_OVER:
					x = referencedTool.getBounds().x - 2;
					// Requires an XBeeDefaultInformationControl, because of the cast. The height
					// is read after updateHover resized it. Example: control y=50, hover height
					// 100 gives y = 50 - 100 - 8 = -58 in parent coordinates.
					y = referencedTool.getBounds().y - ((XBeeDefaultInformationControl) infoControl).getBounds().height
							- 8;
					break;
				case TextHover.POSITION_STATIC_BELOW:
					x = referencedTool.getBounds().x - 2;
					y = referencedTool.getBounds().y + referencedTool.getBounds().height + 8;
					break;
				case TextHover.POSITION_DYNAMIC:
				default:
					// 20 px to the right of the pointer position.
					x = e.x + 20;
					y = e.y;
				}
				// Control bounds are in the parent's coordinates, so conversion to display
				// coordinates goes through the parent.
				infoControl.setLocation(referencedTool.getParent().toDisplay(new Point(x, y)));
				infoControl.setVisible(true);
			}
		});
	}

	/**
	 * Updates the given information control with the given text information.
	 * 
	 * @param hover           Hover control to update.
	 * @param hoverInfoString Text information to update.
	 */
	public static void updateHover(IInformationControl hover, String hoverInfoString) {
		hover.setInformation(hoverInfoString);

		// Sized after setting the text so the hint fits the new content.
		Point p = hover.computeSizeHint();
		hover.setSize(p.x, p.y);

		// The hover is still resized before being hidden for empty text.
		if (hoverInfoString == null || hoverInfoString.trim().length() == 0)
			hover.setVisible(false);
	}
}
