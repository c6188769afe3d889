/*
 * Holds a numeric setting whose values are kept as hexadecimal text. The constructors normalise
 * the default value and copy it into every network's current value. validateSetting(int) then
 * checks a network's current value in a fixed order: empty values, hex syntax, a zero special case
 * for LT, the additional discrete values, and finally the ranges. Range bounds may be hex literals
 * or the names of other AT settings, which are looked up through the owning firmware. Each call
 * leaves validationErrorMessage null on success or filled on failure.
 */
package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.FirmwareAddon;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

public class XBeeSettingNumber extends AbstractXBeeSetting {
	private static final String HEXADECIMAL_PREFIX = "0X";

	private static final String ZERO = "0";
	
	private static final String LT_SETTING = "LT";
	
	private String units;
	private String measure;
	private ArrayList<Range> ranges = new ArrayList<>();
	private ArrayList<String> additionalValues = new ArrayList<>();

	public XBeeSettingNumber(String at, String name, String defaultValue, XBeeCategory category, XBeeFirmware firmware) {
		this(at, name, defaultValue, category, firmware, 1);
	}
	
	public XBeeSettingNumber(String at, String name, String defaultValue, XBeeCategory category, XBeeFirmware firmware, int numNetworks) {
		super(at, name, defaultValue, category, firmware, numNetworks);
		
		this.type = 0;
		
		reFormatDefaultValue();
	}
	
	public XBeeSettingNumber(String at, String name, String description, String defaultValue, XBeeCategory category, XBeeFirmware firmware) {
		this(at, name, description, defaultValue, category, firmware, 1);
	}
	
	public XBeeSettingNumber(String at, String name, String description, String defaultValue, XBeeCategory category, XBeeFirmware firmware, int numNetworks) {
		super(at, name, description, defaultValue, category, firmware, numNetworks);
		
		this.type = 0;
		
		reFormatDefaultValue();
	}
	
	/**
	 * A case-insensitive "0x" prefix is stripped and leading zeros are trimmed down to one digit,
	 * so "0x000A" becomes "A" and "0x0000" becomes "0". Values without the prefix are kept as
	 * given. This relies on currentValues already holding at least numNetworks entries from the
	 * superclass constructor, because ArrayList.set fails on a missing index.
	 */
	private void reFormatDefaultValue() {
		if (this.defaultValue != null && this.defaultValue.toUpperCase().startsWith(HEXADECIMAL_PREFIX)) {
			this.defaultValue = this.defaultValue.substring(HEXADECIMAL_PREFIX.length());
			while(this.defaultValue.length() > 1 && this.defaultValue.startsWith(ZERO))
				this.defaultValue = this.defaultValue.substring(1);
		}
		for (int i = 0; i < this.numNetworks; i++)
			this.currentValues.set(i, this.defaultValue);
	}
	
	public String getUnits() {
		return units;
	}
	
	public void setUnits(String units) {
		this.units = units;
	}
	
	public String getMeasure() {
		return measure;
	}
	
	public void setMeasure(String measure) {
		this.measure = measure;
	}
	
	public ArrayList<String> getAdditionalValues() {
		return additionalValues;
	}
	
	public void setAdditionalValues(ArrayList<String> options) {
		this.additionalValues = options;
	}
	
	@Override
	public AbstractXBeeSetting cloneSetting(XBeeCategory category, XBeeFirmware firmware) 
			throws CloneNotSupportedException {
		// The superclass does the base cloning; additionalValues is then copied into a new list so
		// that editing the clone's list leaves this setting's list untouched.
		XBeeSettingNumber setting = (XBeeSettingNumber)super.cloneSetting(category, firmware);
		ArrayList<String> copyOptions = new ArrayList<>();
		copyOptions.addAll(this.additionalValues);
		setting.setAdditionalValues(copyOptions);
		return setting;
	}
	
	@Override
	public boolean validateSetting() {
		// The no-argument form always checks network 1.
		return validateSetting(1);
	}
	
	@Override
	public boolean validateSetting(int network) {
		// When this option is on, an empty current value passes as long as the default is empty
		// too.
		if (FirmwareAddon.isValidateDefaultEmptySettingsEnabled()) {
			if ((this.getDefaultValue() == null || this.getDefaultValue().length() == 0) &&
					(this.getCurrentValue(network) == null || this.getCurrentValue(network).length() == 0))
				return true;
		}
		
		if (this.getCurrentValue(network) == null || this.getCurrentValue(network).length() == 0) {
			validationErrorMessage = "Value cannot be empty.";
			return false;
		}

		if (!ParsingUtils.isHexadecimal(this.getCurrentValue(network))) {
			validationErrorMessage = "Value is not a valid hexadecimal number.";
			return false;
		}
		// Parsing happens only after the hex check, so getBigInt is never given non-hex text here.
		BigInteger number = ParsingUtils.getBigInt(this.getCurrentValue(network));
		
		// Deal with LT special case, since it can have value 0 even if range is X-Y with X > 0
		if (this.atCommand != null && this.atCommand.equalsIgnoreCase(LT_SETTING) && number.compareTo(new BigInteger(ZERO)) == 0) {
			validationErrorMessage = null;
			return true;
		}
		
		// Additional values are checked before ranges and compared by numeric value, so "0A"
		// matches "A".
		for (String additionalValue : additionalValues) {
			BigInteger additionalValueNumber = ParsingUtils.getBigInt(additionalValue);
			if (additionalValueNumber.compareTo(number) == 0) {
				validationErrorMessage = null;
				return true;
			}
		}
		
		// The first range that contains the number accepts it, and both bounds are inclusive. For
		// example, with a range of "1" to "FF", the value "20" (32) passes because 1 <= 32 <= 255.
		for (Range range : ranges) {
			BigInteger min = null;
			BigInteger max = null;
			
			if (ParsingUtils.isHexadecimal(range.getRangeMin())) {
				min = ParsingUtils.getBigInt(range.getRangeMin());
			} else {
				String rangeMinimum = null;
				// A non-hex bound is treated as an AT command name. If no setting has that name,
				// this setting's own value is used as the bound, so that side always passes. A
				// referenced setting with an empty value counts as 0. The referenced value is read
				// with getCurrentValue() and no network argument.
				AbstractXBeeSetting atSetting = getOwnerFirmware().getAtSetting(range.getRangeMin());
				if (atSetting == null)
					rangeMinimum = this.getCurrentValue(network);
				else {
					rangeMinimum = atSetting.getCurrentValue().isEmpty() ? "0" : atSetting.getCurrentValue();
				}
				min = ParsingUtils.getBigInt(rangeMinimum);
			}
			
			if (ParsingUtils.isHexadecimal(range.getRangeMax())) {
				max = ParsingUtils.getBigInt(range.getRangeMax());
			} else {
				String rangeMaximum = null;
				AbstractXBeeSetting atSetting = getOwnerFirmware().getAtSetting(range.getRangeMax());
				if (atSetting == null)
					rangeMaximum = this.getCurrentValue(network);
				else {
					rangeMaximum = atSetting.getCurrentValue().isEmpty() ? "0" : atSetting.getCurrentValue();
				}
				
				max = ParsingUtils.getBigInt(rangeMaximum);
			}

			if (number.compareTo(min) >= 0 && number.compareTo(max) <= 0) {
				validationErrorMessage = null;
				return true;
			}
		}
		
		// Reached only when neither the additional values nor any range accepted the number.
		validationErrorMessage = generateValidationErrorMsg();
		return false;
	}
	
	/**
	 * Builds the message from the raw range and value strings and removes each trailing ", ". For
	 * example, ranges 1-10 and 20-FF with additional value 0 give "Value out of range. Valid range
	 * is [1 - 10], [20 - FF], or any of the following values: 0."
	 */
	private String generateValidationErrorMsg() {
		String rangeMsg = "Value out of range. Valid range is ";
		for (Range range : ranges) {
			String rangeValue = String.format("[%s - %s], ", range.getRangeMin(), range.getRangeMax());
			rangeMsg += rangeValue;
		}
		
		rangeMsg = rangeMsg.substring(0, rangeMsg.length() - 2);
		
		if (additionalValues.size() > 0) {
			rangeMsg += ", or any of the following values: ";
			for (String additionalValue : additionalValues) {
				String additionalValueStr = String.format("%s, ", additionalValue);
				rangeMsg += additionalValueStr;
			}
			rangeMsg = rangeMsg.substring(0, rangeMsg.length() - 2);
		}

		rangeMsg += ".";
		return rangeMsg;
	}

	/**
	 * The order in which ranges are added only sets their order in the error message; it does not
	 * change which values are accepted.
	 */
	public void addRange(Range range) {
		ranges.add(range);
	}
	
	public ArrayList<Range> getRanges() {
		return ranges;
	}

}
