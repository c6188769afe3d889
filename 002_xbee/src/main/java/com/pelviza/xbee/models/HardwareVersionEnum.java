package com.pelviza.xbee.models;

/**
 * Known hardware versions (value of the {@code HV} setting, most
 * significant byte).
 */
public enum HardwareVersionEnum {

	ABANDONATED(0x00, "Abandoned"),
	XB24_AXX_XX(0x17, "XB24-Axx-xx"),
	XBP24_AXX_XX(0x18, "XBP24-Axx-xx"),
	XB24_BXIX_XXX(0x19, "XB24-BxIx-xxx"),
	XBP24_BXIX_XXX(0x1A, "XBP24-BxIx-xxx"),
	XBP09_DXIX_XXX(0x1B, "XBP09-DxIx-xxx"),
	XT09_XXX(0x1C, "XT09-xxx"),
	XBP08_DXXX_XXX(0x1D, "XBP08-Dxx-xxx"),
	XBP24B(0x1E, "XBP24B"),
	XB24_WF(0x1F, "XB24-WF"),
	XBP24C(0x21, "XBP24C"),
	XB24C(0x22, "XB24C"),
	XSC_GEN3(0x23, "XSC Gen3"),
	SRD_868_GEN3(0x24, "SRD 868 Gen3"),
	XT09B_XXX(0x25, "XT09B-xxx"),
	XB8X(0x26, "XB8X"),
	XBP24C_S2C_SMT(0x2D, "XBP24C S2C SMT"),
	XBP24C_TH_DIP(0x2E, "XBP24C TH DIP"),
	XB24C_TH_DIP(0x2F, "XB24C TH DIP"),
	SX(0x30, "SX"),
	CELLULAR_CAT1_LTE_VERIZON(0x35, "Cellular Cat 1 LTE Verizon"),
	CELLULAR_3G(0x3A, "Cellular 3G"),
	CELLULAR_LTE_ATT(0x3B, "Cellular LTE AT&T"),
	XBEE3_MICRO_SMT(0x41, "XBee 3 Micro/SMT"),
	XBEE3_TH(0x42, "XBee 3 TH"),
	XBEE3_RESERVED(0x43, "XBee 3 Reserved"),
	CELLULAR_3_CAT1_LTE_ATT(0x44, "Cellular 3 Cat 1 LTE AT&T"),
	CELLULAR_3_LTE_M_ATT(0x45, "Cellular 3 LTE-M AT&T"),
	CELLULAR_3_CAT1_LTE_VERIZON(0x46, "Cellular 3 Cat 1 LTE Verizon"),
	CELLULAR_3_LTE_M_TELIT(0x47, "Cellular 3 LTE-M Telit"),
	SX_PRO(0x48, "SX Pro"),
	CELLULAR_3_CAT4_NA(0x49, "Cellular 3 Cat 4 NA"),
	CELLULAR_3_CAT4_GLOBAL(0x4A, "Cellular 3 Cat 4 Global"),
	CELLULAR_3_CAT1_NA(0x4B, "Cellular 3 Cat 1 NA"),
	CELLULAR_3_CAT1_GLOBAL(0x4C, "Cellular 3 Cat 1 Global"),
	CELLULAR_3_LTE_M_LOW_POWER(0x4D, "Cellular 3 LTE-M Low Power"),
	S2C_P5_2021_REFRESH(0x4E, "S2C P5 2021 refresh"),
	XBEE_RR_TH(0x4F, "XBee RR TH"),
	XBEE3_96K(0x50, "XBee 3 96K"),
	XBEE3_DM_LR(0x51, "XBee 3 DigiMesh LR"),
	XBEE3_DM_LR_868(0x52, "XBee 3 DigiMesh LR 868"),
	MINI_HAWK(0x53, "Mini Hawk"),
	HAWK_SMT(0x54, "Hawk SMT"),
	HAWK_TH(0x55, "Hawk TH"),
	XBEE3_XR_900_TH(0x56, "XBee 3 XR 900 TH"),
	XBEE3_XR_868_TH(0x57, "XBee 3 XR 868 TH");

	// Variables.
	private final int value;
	private final String description;

	HardwareVersionEnum(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the hardware version value.
	 *
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the hardware version description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the hardware version with the given value.
	 *
	 * @param value Hardware version value.
	 *
	 * @return The hardware version, {@code null} if it is not known.
	 */
	public static HardwareVersionEnum get(int value) {
		for (HardwareVersionEnum hv : values())
			if (hv.value == value)
				return hv;
		return null;
	}
}
