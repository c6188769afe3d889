package com.pelviza.xbee.models;

/**
 * Protocol (firmware family) a device runs. It is determined from the
 * hardware version and the firmware version.
 */
public enum XBeeProtocol {

	ZIGBEE(0, "ZigBee"),
	RAW_802_15_4(1, "802.15.4"),
	XBEE_WIFI(2, "Wi-Fi"),
	DIGI_MESH(3, "DigiMesh"),
	XCITE(4, "XCite"),
	XTEND(5, "XTend (Legacy)"),
	XTEND_DM(6, "XTend (DigiMesh)"),
	SMART_ENERGY(7, "Smart Energy"),
	DIGI_POINT(8, "Point-to-multipoint"),
	ZNET(9, "ZNet 2.5"),
	XC(10, "XSC"),
	XLR(11, "XLR"),
	XLR_DM(12, "XLR DigiMesh"),
	SX(13, "XBee SX"),
	XLR_MODULE(14, "XLR Module"),
	CELLULAR(15, "Cellular"),
	THREAD(16, "Thread"),
	WISUN(17, "Wi-SUN"),
	GENERIC(99, "Generic");

	// Variables.
	private final int id;
	private final String description;

	XBeeProtocol(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the protocol identifier.
	 *
	 * @return The identifier.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the protocol description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the protocol with the given identifier.
	 *
	 * @param id Protocol identifier.
	 *
	 * @return The protocol, {@code GENERIC} if none matches.
	 */
	public static XBeeProtocol get(int id) {
		for (XBeeProtocol protocol : values())
			if (protocol.id == id)
				return protocol;
		return GENERIC;
	}

	/**
	 * Determines the protocol from the hardware version and the firmware
	 * version (hexadecimal text as read with {@code VR}). The first digit of
	 * the firmware version tells the firmware family of a hardware.
	 *
	 * @param hardwareVersion Hardware version of the device.
	 * @param firmwareVersion Firmware version of the device.
	 *
	 * @return The protocol, {@code GENERIC} if it cannot be determined.
	 */
	public static XBeeProtocol determineProtocol(HardwareVersion hardwareVersion, String firmwareVersion) {
		if (hardwareVersion == null || firmwareVersion == null || firmwareVersion.isEmpty())
			return GENERIC;
		HardwareVersionEnum hv = HardwareVersionEnum.get(hardwareVersion.getValue());
		if (hv == null)
			return GENERIC;
		char family = Character.toUpperCase(firmwareVersion.charAt(0));
		switch (hv) {
		case XB24_AXX_XX:
		case XBP24_AXX_XX:
			return family == '8' ? DIGI_MESH : RAW_802_15_4;
		case XB24_BXIX_XXX:
		case XBP24_BXIX_XXX:
			if (family == '1')
				return ZNET;
			return family == '3' ? SMART_ENERGY : ZIGBEE;
		case XBP24B:
		case XB24C:
		case XBP24C:
		case XB24C_TH_DIP:
		case XBP24C_TH_DIP:
		case XBP24C_S2C_SMT:
		case S2C_P5_2021_REFRESH:
			if (family == '9')
				return DIGI_MESH;
			if (family == '5')
				return SMART_ENERGY;
			if (family == '2')
				return RAW_802_15_4;
			return ZIGBEE;
		case XBEE3_MICRO_SMT:
		case XBEE3_TH:
		case XBEE3_RESERVED:
		case XBEE3_96K:
		case XBEE_RR_TH:
			if (family == '2')
				return RAW_802_15_4;
			if (family == '3')
				return DIGI_MESH;
			if (family == '4')
				return THREAD;
			return ZIGBEE;
		case XBEE3_DM_LR:
		case XBEE3_DM_LR_868:
		case XBEE3_XR_900_TH:
		case XBEE3_XR_868_TH:
			return DIGI_MESH;
		case XBP09_DXIX_XXX:
			return family == '8' ? DIGI_MESH : DIGI_POINT;
		case XBP08_DXXX_XXX:
		case XB8X:
			return DIGI_POINT;
		case XT09_XXX:
		case XT09B_XXX:
			return family == '8' ? XTEND_DM : XTEND;
		case XSC_GEN3:
		case SRD_868_GEN3:
			return XC;
		case SX:
		case SX_PRO:
			if (family == '2')
				return XLR;
			if (family == '3')
				return XLR_DM;
			if (family == '4')
				return XLR_MODULE;
			return SX;
		case XB24_WF:
			return XBEE_WIFI;
		case CELLULAR_3G:
		case CELLULAR_LTE_ATT:
		case CELLULAR_CAT1_LTE_VERIZON:
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_LTE_M_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
		case CELLULAR_3_LTE_M_TELIT:
		case CELLULAR_3_CAT4_NA:
		case CELLULAR_3_CAT4_GLOBAL:
		case CELLULAR_3_CAT1_NA:
		case CELLULAR_3_CAT1_GLOBAL:
		case CELLULAR_3_LTE_M_LOW_POWER:
			return CELLULAR;
		case HAWK_SMT:
		case HAWK_TH:
		case MINI_HAWK:
			return WISUN;
		default:
			return GENERIC;
		}
	}
}
