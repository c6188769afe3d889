/*
 * Animates an SWT Label by cycling it through a list of images on a background thread. The
 * constructors take either a caller-supplied list or one of the predefined static sequences chosen
 * by id. They size the label's GridData to the first frame and show that frame. startAnimation
 * starts a thread that, every interval milliseconds, uses syncExec on the plugin's standard
 * display to show the frame at imageIndex and advance the index, wrapping it to 0. stopAnimation
 * clears the running flag and interrupts the thread. The static sequences are built once when the
 * class loads and are shared by every instance that picks the same id.
 */
package com.pelviza.xctung.uicomponents.widgets;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;

public class AnimatedImage {
		
	///////////////////////////////////////////////////////////////
	///////// PREDEFINED IMAGE SEQUENCES
	///////////////////////////////////////////////////////////////
	
	 public static final int ID_XBEE_SEARCH = 0;
	 public static final int ID_XBEE_READ = 1;
	 public static final int ID_XBEE_WRITE = 2;
	 public static final int ID_XBEE_LOADING = 3;
	 public static final int ID_SSID_SEARCH = 4;
	 public static final int ID_FW_UPDATE = 5;
	 public static final int ID_RESET = 6;
	 public static final int ID_LOADING_16 = 7;
	 public static final int ID_LOADING_64 = 8;
	 
	/**
	 * Each static list is filled once in its static block from ImagesPalette, and instances chosen
	 * by id hold a reference to the same list.
	 */
	private static ArrayList<Image> IMAGE_SEQUENCE_XBEE_SEARCH = new ArrayList<Image>();
	static{
		IMAGE_SEQUENCE_XBEE_SEARCH.add(ImagesPalette.ANIMATION_XBEE_SEARCH_1.getImage());
		IMAGE_SEQUENCE_XBEE_SEARCH.add(ImagesPalette.ANIMATION_XBEE_SEARCH_2.getImage());
		IMAGE_SEQUENCE_XBEE_SEARCH.add(ImagesPalette.ANIMATION_XBEE_SEARCH_3.getImage());
		IMAGE_SEQUENCE_XBEE_SEARCH.add(ImagesPalette.ANIMATION_XBEE_SEARCH_4.getImage());
		IMAGE_SEQUENCE_XBEE_SEARCH.add(ImagesPalette.ANIMATION_XBEE_SEARCH_5.getImage());
		IMAGE_SEQUENCE_XBEE_SEARCH.add(ImagesPalette.ANIMATION_XBEE_SEARCH_6.getImage());
		IMAGE_SEQUENCE_XBEE_SEARCH.add(ImagesPalette.ANIMATION_XBEE_SEARCH_7.getImage());
	}
	
	private static ArrayList<Image> IMAGE_SEQUENCE_XBEE_READ = new ArrayList<Image>();
	static{
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_1.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_2.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_3.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_4.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_5.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_6.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_7.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_8.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_9.getImage());
		IMAGE_SEQUENCE_XBEE_READ.add(ImagesPalette.ANIMATION_XBEE_READ_10.getImage());
	}
	
	private static ArrayList<Image> IMAGE_SEQUENCE_XBEE_WRITE = new ArrayList<Image>();
	static{
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_1.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_2.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_3.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_4.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_5.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_6.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_7.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_8.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_9.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_10.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_11.getImage());
		IMAGE_SEQUENCE_XBEE_WRITE.add(ImagesPalette.ANIMATION_XBEE_WRITE_12.getImage());
	}
	private static ArrayList<Image> IMAGE_SEQUENCE_XBEE_LOADING = new ArrayList<Image>();
	static{
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_1.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_2.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_3.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_4.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_5.getImage());  
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_6.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_7.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_8.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_9.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_10.getImage());
		IMAGE_SEQUENCE_XBEE_LOADING.add(ImagesPalette.ANIMATION_XBEE_LOADING_11.getImage());
	}
	private static ArrayList<Image> IMAGE_SEQUENCE_SSID_SEARCH = new ArrayList<Image>();
	static{
		IMAGE_SEQUENCE_SSID_SEARCH.add(ImagesPalette.ANIMATION_SSID_SEARCH_1.getImage());
		IMAGE_SEQUENCE_SSID_SEARCH.add(ImagesPalette.ANIMATION_SSID_SEARCH_2.getImage());
		IMAGE_SEQUENCE_SSID_SEARCH.add(ImagesPalette.ANIMATION_SSID_SEARCH_3.getImage());
		IMAGE_SEQUENCE_SSID_SEARCH.add(ImagesPalette.ANIMATION_SSID_SEARCH_4.getImage());
		IMAGE_SEQUENCE_SSID_SEARCH.add(ImagesPalette.ANIMATION_SSID_SEARCH_5.getImage());
		IMAGE_SEQUENCE_SSID_SEARCH.add(ImagesPalette.ANIMATION_SSID_SEARCH_6.getImage());
		IMAGE_SEQUENCE_SSID_SEARCH.add(ImagesPalette.ANIMATION_SSID_SEARCH_7.getImage());
	}
	
	private static ArrayList<Image> IMAGE_SEQUENCE_FW_UPDATE = new ArrayList<Image>();
	static{
		
		// Frame 1 is added three times and frame 7 eight times, giving 16 entries; at the default
		// 100 ms interval a cycle lasts 1.6 s, holding the first image for 300 ms and the last for
		// 800 ms.
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_1.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_1.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_1.getImage());
		
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_2.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_3.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_4.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_5.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_6.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
		IMAGE_SEQUENCE_FW_UPDATE.add(ImagesPalette.ANIMATION_FW_UPDATE_7.getImage());
	
	}
	private static ArrayList<Image> IMAGE_SEQUENCE_RESET = new ArrayList<Image>();
	static{
		
		// Frames run 1 to 7, back down to 1, then 1 seven more times, for 20 entries. Frame 1 sits
		// at index 12 through 19 and again at index 0 after the wrap, so it stays on screen for
		// nine ticks (900 ms at the default interval) between sweeps.
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_2.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_3.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_4.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_5.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_6.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_7.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_6.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_5.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_4.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_3.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_2.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
		IMAGE_SEQUENCE_RESET.add(ImagesPalette.ANIMATION_RESET_1.getImage());
	
	}
	private static ArrayList<Image> IMAGE_SEQUENCE_LOADING_16 = new ArrayList<Image>();
	static{
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_1.getImage());
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_2.getImage());
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_3.getImage());
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_4.getImage());
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_5.getImage());
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_6.getImage());  
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_7.getImage());
		IMAGE_SEQUENCE_LOADING_16.add(ImagesPalette.ANIMATION_LOADING_16_8.getImage());
	}
	private static ArrayList<Image> IMAGE_SEQUENCE_LOADING_64 = new ArrayList<Image>();
	static{
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_1.getImage());
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_2.getImage());
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_3.getImage());
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_4.getImage());
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_5.getImage());
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_6.getImage());  
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_7.getImage());
		IMAGE_SEQUENCE_LOADING_64.add(ImagesPalette.ANIMATION_LOADING_64_8.getImage());
	}
	/**
	 * Default interval between images displays in milliseconds
	 */
	private static final int DEFAULT_INTERVAL = 100;
	/**
	 * Fallback size hints, used only when the sequence is empty and there is no first frame to
	 * measure.
	 */
	private static final int DEFAULT_HEIGHT = 24;
	private static final int DEFAULT_WIDTH = 24;
	/**
	 * Read by the constructors to pick the initial frame, then advanced only inside the syncExec
	 * runnable on the UI thread.
	 */
	private int imageIndex = 0;
	
	/**
	 * Image sequence to animate
	 */
	private ArrayList<Image> imageSequence;
	
	private int interval;
	
	private Label imageLabel;
	
	/**
	 * Volatile so that the loop sees the thread it was given; the loop compares this field to
	 * itself and ends once a later startAnimation has replaced it.
	 */
	private volatile Thread animationThread;
	
	/**
	 * Volatile because stopAnimation writes it from the caller's thread while the animation thread
	 * reads it on every pass.
	 */
	private volatile boolean running = false;
	
	public AnimatedImage(Label imageLabel, int sequenceId){
		this(imageLabel, sequenceId, DEFAULT_INTERVAL);
	}
	/**
	 * Delegates first with an empty list, so the three-argument constructor only applies the 24x24
	 * fallback layout. setImageSequence then replaces that layout data with the chosen sequence's
	 * first-frame size and re-lays out the label's parent.
	 */
	public AnimatedImage(Label imageLabel, int sequenceId, int interval){
		this(imageLabel, new ArrayList<Image>(), interval);
		switch(sequenceId){
		case ID_XBEE_SEARCH:
			setImageSequence( IMAGE_SEQUENCE_XBEE_SEARCH);
			break;
		case ID_XBEE_READ:
			setImageSequence(  IMAGE_SEQUENCE_XBEE_READ);
			break;
		case ID_XBEE_WRITE:
			setImageSequence( IMAGE_SEQUENCE_XBEE_WRITE);
			break;
		case ID_XBEE_LOADING:
			setImageSequence( IMAGE_SEQUENCE_XBEE_LOADING);
			break;
		case ID_SSID_SEARCH:
			setImageSequence( IMAGE_SEQUENCE_SSID_SEARCH);
			break;
		case ID_FW_UPDATE:
			setImageSequence( IMAGE_SEQUENCE_FW_UPDATE);
			break;
		case ID_RESET:
			setImageSequence( IMAGE_SEQUENCE_RESET);
			break;
		case ID_LOADING_16:
			setImageSequence( IMAGE_SEQUENCE_LOADING_16);
			break;
		case ID_LOADING_64:
			setImageSequence( IMAGE_SEQUENCE_LOADING_64);
			break;
		default:
			setImageSequence( IMAGE_SEQUENCE_XBEE_LOADING);
			break;
		}
	}
	
	/**
	 * Create an ANIMATED SWT Image
	 * @param imageLabel Label widget to place the image in
	 * @param imageSequence Images that will be animated
	 */
	public AnimatedImage(Label imageLabel, ArrayList<Image> imageSequence){
		this(imageLabel, imageSequence, DEFAULT_INTERVAL);
	}
	
	/**
	 * Create an ANIMATED SWT Image
	 * @param imageLabel Label widget to place the image in
	 * @param imageSequence Images that will be animated
	 * @param interval Interval between images displayed in milliseconds
	 */
	public AnimatedImage(Label imageLabel, ArrayList<Image> imageSequence, int interval){
		// The list reference is stored as given, so the animation thread reads the caller's list
		// directly.
		this.imageSequence = imageSequence;
		this.interval = interval;
		this.imageLabel = imageLabel;
		
		// Fill alignment without grabbing extra space, so the label's size comes only from the
		// hints set below.
		GridData data = new GridData(SWT.FILL, SWT.FILL, 
				false, false);
		
		data.heightHint = DEFAULT_HEIGHT;
		data.widthHint = DEFAULT_WIDTH;

		// A non-empty list sizes the label to its first frame; for example, a 64x64 frame gives
		// both hints the value 64. imageIndex is still 0 here, so that first frame is shown. An
		// empty list leaves the image unset at the 24x24 fallback.
		if(imageSequence.size() > 0){
			data.heightHint = imageSequence.get(0).getImageData().height;
			data.widthHint = imageSequence.get(0).getImageData().width;
			imageLabel.setImage(imageSequence.get(imageIndex));
		}
		imageLabel.setLayoutData(data);
	}

	/**
	 * Starts the animation 
	 */
	public synchronized void startAnimation(){
		// start it only if it is not running
		if(running)
			return;
		// The flag is set before the thread is created so the loop condition is already true on
		// its first check. Because the method is synchronized, two concurrent calls cannot both
		// pass the running test and each start a thread.
		running = true;
		
		animationThread = new Thread(){
			@Override
			public void run(){	
				
				// The loop ends when running is false or when animationThread points at another
				// thread. After stopAnimation followed by a quick startAnimation, running is true
				// again, but the old thread sees the new reference and exits instead of animating
				// alongside it.
				while(running && animationThread == this){
					// while the thread runs, select the next image
					// from the image sequence by increasing the image
					// index, and once it reaches the end of the sequence,
					// start it from the beginning
					UIComponentsPlugin.getStandardDisplay().syncExec(new Runnable(){			
						
						@Override
						public void run(){
							// A disposed label or an empty list skips the frame, but the loop
							// keeps sleeping and retrying until stopAnimation ends it.
							if(imageLabel == null|| imageLabel.isDisposed() || imageSequence.isEmpty())
								return;
							imageLabel.setImage(imageSequence.get(imageIndex));
							// The index advances only after the frame at the old index has been
							// set.
							imageIndex ++ ;

							// Wraps back to the first frame: with 8 frames, showing index 7 raises
							// the index to 8, which is reset to 0.
							if(imageIndex >= imageSequence.size())
								imageIndex = 0;
						}
					});
					
					try{
						// An interrupt from stopAnimation ends the sleep early, so the loop
						// re-checks running at once instead of waiting out the interval.
						Thread.sleep(interval);
					}catch(InterruptedException exp){
						// silently whatever is going on!!
					}
				}
			}
		};
		
		animationThread.start();
	}
	
	/**
	 * Stops the animation process
	 */
	public synchronized void stopAnimation(){
		// Clearing the flag before the interrupt ensures that the woken thread sees running as
		// false. The method does not wait for the thread to end, so a frame update already inside
		// syncExec can still complete after it returns.
		running = false;
		if(animationThread != null)
			animationThread.interrupt();
	
	}

	/**
	 * Called only from the id-based constructor, where imageIndex is still 0, so the frame shown
	 * is the new sequence's first image.
	 */
	private void setImageSequence(ArrayList<Image> imageSequence) {
		
		this.imageSequence = imageSequence;
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, 
				false, false);
		
		data.heightHint = DEFAULT_HEIGHT;
		data.widthHint = DEFAULT_WIDTH;

		if(imageSequence.size() > 0){
			data.heightHint = imageSequence.get(0).getImageData().height;
			data.widthHint = imageSequence.get(0).getImageData().width;
			imageLabel.setImage(imageSequence.get(imageIndex));
		}
		imageLabel.setLayoutData(data);
		// Re-laying out the parent makes the new size hints take effect, since the label already
		// had layout data from the constructor.
		imageLabel.getParent().layout(true);
	}
}
