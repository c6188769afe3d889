package com.pelviza.xctung.network.ui.utils;

import org.eclipse.swt.SWT;

public class ImageFormatConverter {
	
	/**
	 * Converts a String representing an image format into one of the SWT.imageXXX 
	 * where XXX is the image format type. The String supplied must match one of the 
	 * supported formats, e.g. PNG, JPEG etc. or the IllegalArgumentException is raised.
	 * @param imageFormat the image format name, e.g. PNG
	 * @return int of form SWT.imageXXX where XXX is one of PNG, JPEG or BMP
	 * @throws IllegalArgumentException if imageFormat not one of the mapped constants
	 */
	public static int imageTypeOf(String imageFormat){
		return typeFor(imageFormat).type;
	}
	
	/**
	 * Follows enum order, so the result is "*.png", "*.bmp", "*.jpeg", "*.jpg".
	 */
	public static String[] getSupportedExtensions(){
		String[] extensions = new String[ImageType.values().length];
		for(int i = 0; i < extensions.length; i++)
			extensions[i] = "*." + ImageType.values()[i].toString().toLowerCase();
		return extensions;
	}
	
	/**
	 * Indexes line up with getSupportedExtensions, e.g. index 0 is "PNG image" for "*.png".
	 */
	public static String[] getSupportedFormatNames(){
		String[] formatNames = new String[ImageType.values().length];
		for(int i = 0; i < formatNames.length; i++)
			formatNames[i] = ImageType.values()[i] + " image";
		return formatNames;
	}
		
	private static ImageType typeFor(String format){
		for(int i = 0; i < ImageType.values().length; i++){
			// Case-insensitive, so "jpg" matches JPG. A null format throws NullPointerException
			// rather than IllegalArgumentException.
			if(format.equalsIgnoreCase(ImageType.values()[i].toString()))
				return ImageType.values()[i];
		}
		
		throw new IllegalArgumentException("Did not understand format: " + format);
	}
	
	 public enum ImageType { 
	        /**
	         * JPG and JPEG map to the same SWT type so both extensions are accepted.
	         */
	        PNG(SWT.IMAGE_PNG), BMP(SWT.IMAGE_BMP), JPEG(SWT.IMAGE_JPEG), JPG(SWT.IMAGE_JPEG);
	 
	        public final int type;
	 
	        ImageType(int type) { this.type = type; }
	    }; 

}
