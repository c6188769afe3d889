package com.pelviza.xctung.ui.framesgenerator;

import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIParameter;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Class that represents the setting control of an 'Embedded frame' with all its
 * parameters in the Frames Generator view.
 *
 */
public class EmbeddedFrameSettingControl extends Composite {

	// Variables.
	private FramesGeneratorAPIFrame frame;
	
	/**
	 * Holds one control per parameter of the current frame, in parameter order. Both the byte
	 * layout and updateValue depend on this order.
	 */
	private ArrayList<FramesGeneratorSettingControl> settingControls = new ArrayList<>();
	private FramesGeneratorControl parentControl;

	/**
	 * Class constructor.
	 * 
	 * @param frame The embedded frame that represents this control.
	 * @param parentComposite The composite that will contain this
	 *                        embedded frame setting control.
	 * @param parentControl The parent control of this embedded frame
	 *                      setting control.
	 */
	public EmbeddedFrameSettingControl(FramesGeneratorAPIFrame frame, Composite parentComposite, FramesGeneratorControl parentControl) {
		super(parentComposite, SWT.NONE);
		// Set the parent control.
		this.parentControl = parentControl;
		// Configure layout and layout data of this control.
		GridLayout layout = new GridLayout(1, false);
		// With zero margins, getHeight only has to add verticalSpacing for the layout's own gaps.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The indent nests the embedded frame's parameters under the enclosing control.
		gridData.horizontalIndent = 20;
		setLayoutData(gridData);
		// Update the embedded frame.
		updateEmbeddedFrame(frame);
	}
	
	/**
	 * Updates this embedded frame setting control.
	 * 
	 * @param frame The embedded frame that represents this control.
	 */
	public void updateEmbeddedFrame(FramesGeneratorAPIFrame frame) {
		this.frame = frame;
		
		// Dispose all the previous child controls.
		settingControls.clear();
		// The list is cleared before the children are disposed, so no other method can reach a
		// disposed control. Every child is disposed, not only the setting controls.
		for (Control child : getChildren()) {
			child.dispose();
		}
		
		// Create one composite per each frame parameter.
		for (FramesGeneratorAPIParameter param : (ArrayList<FramesGeneratorAPIParameter>) frame.getParameters()) {
			settingControls.add(new FramesGeneratorSettingControl(this, param, parentControl));
		}
		
		// After all parameters composites have been created, validate them.
		for (FramesGeneratorSettingControl settingControl : settingControls) {
			settingControl.validateParameter();
		}
		
		// Update the layout of the control so the new components are shown.
		layout();
	}
	
	/**
	 * Returns whether this control and all of its parameters are correct
	 * or not (valid value).
	 * 
	 * @return <code>true</code> if all parameters values in this control
	 *         are valid, <code>false</code> otherwise.
	 */
	public boolean validateControl() {
		// Check if all parameters are valid.
		boolean valid = true;
		// An empty parameter list counts as valid.
		for (FramesGeneratorSettingControl settingControl : settingControls) {
			if (!settingControl.isValidParameter()) {
				valid = false;
				break;
			}
		}
		return valid;
	}
	
	/**
	 * Returns the API frame represented by this embedded frame setting control.
	 * 
	 * @return The API frame represented by this embedded frame setting control.
	 * 
	 * @see FramesGeneratorAPIFrame
	 */
	public FramesGeneratorAPIFrame getFrame() {
		return this.frame;
	}
	
	/**
	 * Returns the byte Array representation of this embedded frame parameters.
	 * 
	 * This consists of all parameters values plus the frame type.
	 * 
	 * @return Byte Array with the embedded frame parameters bytes.
	 */
	public byte[] getParameterByteArray() {
		// Calculate the total size for the byte array.
		int arraySize = 1;
		// Size starts at 1 for the frame type byte. For example, parameters of 2 and 4 bytes give
		// 7 bytes: the type at index 0, then the parameter bytes from index 1 in list order.
		for (FramesGeneratorSettingControl settingControl : settingControls) {
			if (settingControl.getParameterByteArray() != null)
				arraySize = arraySize + settingControl.getParameterByteArray().length;
		}
		byte[] byteArray = new byte[arraySize];
		// Write the embedded frame type at the beginning of the byte array.
		byteArray[0] = (byte)frame.getFrameType();
		// Add all embedded frame parameters.
		int index = 1;
		for (FramesGeneratorSettingControl settingControl : settingControls) {
			if (settingControl.getParameterByteArray() == null)
				continue;
			System.arraycopy(settingControl.getParameterByteArray(), 0, byteArray, index, settingControl.getParameterByteArray().length);
			index = index + settingControl.getParameterByteArray().length;
		}
		return byteArray;
	}
	
	/**
	 * Returns the total height of all the parameter setting controls,
	 * including the vertical spacing of the layout.
	 * 
	 * @return The total height of the parameter setting controls.
	 */
	public int getHeight() {
		int height = 0;
		for (FramesGeneratorSettingControl settingControl : settingControls) {
			// Spacing is added once per control, including after the last one. For example, 3
			// controls of height 25 with verticalSpacing 5 give 90.
			height = height + settingControl.getHeight() + ((GridLayout)getLayout()).verticalSpacing;
		}
		return height;
	}

	/**
	 * Updates the parameters of this embedded frame with the given values.
	 * 
	 * @param valueArray Byte array with the embedded frame parameters values.
	 */
	public void updateValue(byte[] valueArray) {
		// Each parameter takes the next slice of the array, starting after the type byte. A combo
		// takes 1 byte and a fixed-size parameter takes bytesMax.
		int index = 1; // We dont read the first byte since it is the 
		               // embedded frame type.
		int indexEnd = 1;
		int paramLength = 0;
		for (FramesGeneratorSettingControl settingControl : settingControls) {
			if ( settingControl.getParameter().getControlType() ==
				 FramesGeneratorAPIParameter.CONTROL_COMBO )
				paramLength = 1;
			else if ( settingControl.getParameter().getBytesMax() ==
				      settingControl.getParameter().getBytesMin() )
				paramLength = settingControl.getParameter().getBytesMax();
			else
				paramLength = settingControl.getParameter().getBytesMax() -
						      settingControl.getParameter().getBytesMin();
			indexEnd = index + paramLength;
			// A short array truncates the slice. For example, with length 5, index 3 and
			// paramLength 4, indexEnd becomes 5 and paramLength becomes 2. Once index reaches the
			// length, the remaining parameters get zero-length slices.
			if (indexEnd > valueArray.length) {
				indexEnd = valueArray.length;
				paramLength = indexEnd - index;
			}
			if ( settingControl.getParameter().getControlType() ==
				 FramesGeneratorAPIParameter.CONTROL_TEXT_NULL_TERMINATED ) {
				// Look for the NULL character (0x00) since it is an end-of-string
				// control type.
				int nullcharIndex = indexEnd;
				// The slice ends just after the first 0x00 and includes it, and the next parameter
				// starts right after that byte. For example, with index 1, indexEnd 9 and a zero
				// at 4, indexEnd becomes 5 and paramLength becomes 4.
				for (int i = index; i < indexEnd; i++)
					if (valueArray[i] == 0) {
						nullcharIndex = i;
						break;
					}
				// If we found the null character...
				if (nullcharIndex < indexEnd) {
					// The end index will be the null character position + 1.
					indexEnd = nullcharIndex + 1;
					paramLength = indexEnd - index;
				}
			}
			settingControl.updateValue(ParsingUtils.byteArrayToHexString(valueArray, index, paramLength));
			index = indexEnd;
		}
	}
}
