/*
 * Holds the user-facing texts for the radio firmware update process as constants. These cover
 * error titles and details, progress task and sub-task labels, command-line step lines, dialog
 * questions and bracketed result tags. Values are filled in two ways: java.util.Formatter
 * specifiers such as %s and %d go through String.format, while %%NAME%% tags are swapped by a
 * literal String.replace using the matching TAG_ constant. Texts ending in " > " expect a detail
 * string appended after the separator. Every field but QUESTION_CELLULAR_FW_UPDATE_OPTION is a
 * compile-time constant, so code compiled against this interface keeps an inlined copy and must be
 * recompiled to see a changed text.
 */
package com.pelviza.xctung.xbee.models;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers below add nothing. A class can use the names unqualified either by implementing this
 * interface or through a static import.
 */
public interface FirmwareUpdaterTexts {

	/**
	 * Common texts.
	 */
	public static final String ERROR_TITLE_UPDATE_FIRMWARE = "Error updating the radio firmware";
	public static final String ERROR_TITLE_UPDATE_FILESYSTEM = "Error updating the file system";
	public static final String ERROR_INVALID_SERIAL_INTERFACE = "Selected radio module has an invalid connection interface.";
	public static final String ERROR_DEVICE_NOT_FOUND = "Could not find a radio module to recover from the specified COM port.";
	public static final String ERROR_COULD_NOT_GET_INFO = "Could not get the device information.";
	/**
	 * The _EXTENDED form differs from ERROR_COULD_NOT_GET_INFO only by the trailing " > ", which
	 * leaves room to concatenate the cause. For example, appending "Timeout" gives "Could not get
	 * the device information. > Timeout", the same summary > detail shape that several
	 * non-extended texts carry whole.
	 */
	public static final String ERROR_COULD_NOT_GET_INFO_EXTENDED = "Could not get the device information. > ";
	public static final String ERROR_COULD_NOT_GET_CELL_INFO_EXTENDED = "Could not get the cellular modem information. > ";
	public static final String ERROR_XBEE_NOT_COMPATIBLE = "The selected firmware is not compatible with the radio module.";
	public static final String ERROR_COULD_NOT_ENTER_PROG_MODE_EXTENDED = "Could not enter programming mode. > ";
	public static final String ERROR_COULD_NOT_CONFIGURE_PORT_EXTENDED = "Could not configure the serial port to communicate with the bootloader. > ";
	public static final String ERROR_COULD_NOT_GET_HW_VERSION_EXTENDED = "Could not read the hardware version of the radio module. > ";
	public static final String ERROR_COULD_NOT_GET_HW_VERSION = "Could not read the hardware version of the radio module. > ";
	public static final String ERROR_HW_VERSION_NOT_COMPATIBLE = "Hardware version is not compatible with the specified firmware.";
	/**
	 * Unlike the _EXTENDED texts, this one already holds its detail after the " > " separator, so
	 * it is shown as is with nothing appended.
	 */
	public static final String ERROR_COULD_NOT_GET_BOOT_VERSION = "Could not get the bootloader version > Invalid bootloader version.";
	public static final String ERROR_COULD_NOT_GET_BOOT_VERSION_EXTENDED = "Could not get the bootloader version. > ";
	public static final String ERROR_COULD_NOT_GET_PROTOCOL_VERSION_EXTENDED = "Could not get the bootloader protocol version. > ";
	public static final String ERROR_COULD_NOT_INITIALIZE_MODEM_EXTENDED = "Could not initialize the update process. > ";
	public static final String ERROR_COULD_NOT_CHANGE_BAUD_RATE_EXTENDED = "Could not upgrade the baud rate. > ";
	public static final String ERROR_COULD_NOT_CHECK_REGION_EXTENDED = "Could not check region. > ";
	public static final String ERROR_COULD_NOT_CHECK_COMPATIBILITY_NUMBER_EXTENDED = "Could not check compatibility number. > ";
	public static final String ERROR_COULD_NOT_PROGRAM_MODULE_EXTENDED = "Could not program the radio module. > ";
	/**
	 * Both sides of the " > " separator are fixed here. The first part names the failure and the
	 * second part gives the reason, matching what a caller would build by appending to an
	 * _EXTENDED text.
	 */
	public static final String ERROR_FW_NOT_COMPATIBLE_WITH_BOOTLOADER = "Invalid firmware image. > Device's bootloader is not compatible with this firmware image.";
	public static final String ERROR_BOOTLOADER_NOT_COMPATIBLE = "Invalid bootloader. > Device's bootloader is not compatible with the bootloader required by the selected firmware.";
	public static final String ERROR_USUPPORTED_BOOT_VERSION = "Unsupported bootloader version (too old).";
	public static final String ERROR_COMMUNICATION_LOST = "Communication with modem lost.";
	public static final String ERROR_BOOTLOADER_NOT_RESPONDING = "Bootloader not responding.";
	public static final String ERROR_INCOMPLETE_HW_VERSION = "Incomplete hardware version string.";
	public static final String ERROR_COULD_NOT_START_UPLOAD = "Could not start the upload process.";
	public static final String ERROR_COULD_NOT_ACCESS_BOOT_EXTENDED = "Could not access the bootloader menu. > ";
	public static final String ERROR_IMAGE_VERIFICATION = "Image verification error.";
	public static final String ERROR_IMAGE_VERIFICATION_EXTENDED = "Error verifying the transferred image. > ";
	public static final String ERROR_PAGE_VERIFICATION = "Error verifying the page written.";
	public static final String ERROR_PAGE_EXCEEDED_RETRIES = "Exceeded the number of retries.";
	public static final String ERROR_ACK_NOT_RECEIVED = "Page programming error; ACK not received.";
	public static final String ERROR_XMODEM_UPDATE = "Error uploading image. > Invalid firmware.";
	public static final String ERROR_ACTIVE_BOOT_NOT_FOUND = "There is not an active bootloader in the module.";
	public static final String ERROR_SEARCHING_DEVICES_EXTENDED = "Error searching for radio modules. > ";
	public static final String ERROR_OPEN_PORT_EXTENDED = "Error opening the serial connection. > ";
	public static final String ERROR_CHECKSUM = "Checksum error.";
	public static final String ERROR_RESET_MODULE = "Could not reset the module.";
	public static final String ERROR_BLOCK_SIZE = "Block size error. Maybe the firmware to flash is not compatible with the module.";
	public static final String ERROR_READING_FIRMWARE_BINARY_EXTENDED = "Could not read the firmware binary. > ";
	public static final String ERROR_GPM_GET_PLATFORM_INFO_EXTENDED = "Error getting platform information. > ";
	public static final String ERROR_GPM_WRITE_DATA_EXTENDED = "Could not write page data. > ";
	public static final String ERROR_GPM_ERASE_FLASH_EXTENDED = "Could not erase flash. > ";
	/**
	 * Needs String.format with one integer argument for %d; a non-integer argument makes Formatter
	 * throw IllegalFormatConversionException. For example,
	 * String.format(ERROR_GPM_CALCULATE_CHUNK_SIZE, 64) gives "Could not properly calculate chunk
	 * size, using 64." followed by a line break and the indented second sentence.
	 */
	public static final String ERROR_GPM_CALCULATE_CHUNK_SIZE = "Could not properly calculate chunk size, using %d.\n  This may cause the process to be slower.";
	public static final String ERROR_OTA_GET_UPDATER_NODE_EXTENDED = "Could not find an updater node. > ";
	public static final String ERROR_OTA_UPDATER_EQUAL_REMOTE = "Updater node and remote node cannot be the same.";
	public static final String ERROR_OTA_CONFIGURE_UPDATER_NODE_EXTENDED = "Could not configure the updater node. > ";
	public static final String ERROR_OTA_TEST_COMMUNICATION_EXTENDED = "Communication test with the remote module failed. > ";
	public static final String ERROR_OTA_INITIALIZATION_EXTENDED = "Could not initialize the transfer process. > ";
	public static final String ERROR_OTA_RESTORE_UPDATER_CONFIG_EXTENDED = "Could not restore the updater node configuration. > ";
	public static final String ERROR_OTA_TRANSFER_EXTENDED = "Could not transfer the OTA file. > ";
	public static final String ERROR_OTA_ENTER_RECOVERY_EXTENDED = "Could not put the module in recovery mode. > ";
	public static final String ERROR_OTA_CLEAR_RECOVERY_EXTENDED = "Could not clear the recovery mode. > ";
	public static final String ERROR_OTA_RECOVER = "Could not recover the module.";
	public static final String ERROR_OTA_FINISH_EXTENDED = "Could not Send the finish commands. > ";
	public static final String ERROR_REMOTE_FW_NOT_SUPPORTED = "Make sure your device supports remote firmware update.";
	public static final String ERROR_FW_UPDATE_NOT_SUPPORTED = "Make sure your device supports firmware update.";
	public static final String ERROR_FW_UPDATE_ABORTED = "Firmware update aborted by the user.";
	public static final String ERROR_FW_UPDATE_STOPPED = "Firmware update stopped.";
	public static final String ERROR_XB3_START_PROCESS_EXTENDED = "Error starting the update process. > ";
	public static final String ERROR_XB3_TRANSFER_TIMEOUT = "Timeout waiting for next 'Image Block Request' packet.";
	/**
	 * The %s takes the requested block number, and any object is accepted through its toString.
	 * Formatting with 12 gives "Requested block #12 does not exist.".
	 */
	public static final String ERROR_XB3_TRANSFER_INVALID_BLOCK = "Requested block #%s does not exist.";
	public static final String ERROR_XB3_UPGRADE_TIMEOUT = "Timeout waiting for 'Upgrade End Request' packet.";
	public static final String ERROR_XB3_FINISH_PROCESS_EXTENDED = "Error finishing the update process. > ";
	public static final String ERROR_DISCOVER_CELL_DEVICE = "Could not discover the cellular device.";
	public static final String ERROR_DISCOVER_CELL_DEVICE_EXTENDED = "Could not discover the cellular device. > ";
	public static final String ERROR_OPTIMIZE_CELL_EXTENDED = "Error optimizing the Cellular module for modem update > ";
	/**
	 * Formatted with one argument, the bootloader file path, which is inserted between the single
	 * quotes.
	 */
	public static final String ERROR_BOOTLOADER_FILE_NOT_EXIST = "Bootloader file '%s' does not exist.";

	public static final String WARNING_SKIP_BOOTLOADER_TITLE = "Skip bootloader update?";
	/**
	 * Joined with + from literals only, so the whole text is still a compile-time constant. The
	 * single %s takes a bootloader version for String.format. The blank lines between paragraphs
	 * and the two trailing line breaks are part of the value.
	 */
	public static final String WARNING_SKIP_BOOTLOADER = "In some cases, the bootloader update is required in order to " +
			"update the firmware of the module. Skipping this step could result in errors during the firmware update process " +
			"leaving the module in an inconsistent state.\n\nHowever, after a bootloader upgrade, a downgrade of the " +
			"bootloader will not be possible. For further information please see Bootloader v%s Release Notes in the " +
			"Contoso website.\n\nAre you sure you want to skip the bootloader update step?\n\n";

	/**
	 * A plain Java literal does not treat % specially, so this value is the eight characters
	 * %%PORT%%, exactly as they appear inside the message texts. Substitution must therefore be
	 * literal with String.replace. If the text went through String.format first, each %% would
	 * collapse to a single %, and the tag would no longer match.
	 */
	public static final String TAG_PORT = "%%PORT%%";
	public static final String TAG_PORT_CONFIG = "%%PORT_CONFIG%%";
	public static final String TAG_DEVICE = "%%DEVICE%%";
	public static final String TAG_NODE_ID = "%%NODE_ID%%";
	public static final String TAG_HW_VERSION = "%%HW_VERSION%%";
	public static final String TAG_BOOT_VERSION = "%%BOOT_VERSION%%";
	public static final String TAG_PROTOCOL_VERSION = "%%PROTOCOL_VERSION%%";
	/**
	 * TAG_PERCENT is the only tag used by the SUBTASK_PROGRAMMING_MODULE texts. The other tags
	 * appear in the SUBTASK_, MSG_ and QUESTION_ texts noted below.
	 */
	public static final String TAG_PERCENT = "%%PERCENT%%";

	/* Strings used for each firmware update task.*/
	public static final String TASK_BOOTLOADER_NOT_FOUND = "Could not find an active bootloader.";
	/**
	 * TASK_ labels contain neither a tag nor a format specifier, so they can be displayed
	 * unchanged.
	 */
	public static final String TASK_UPDATING_FIRMWARE = "Updating XBee radio firmware...";
	public static final String TASK_UPDATING_BOOTLOADER = "Updating XBee bootloader...";
	public static final String TASK_UPDATING_FILESYSTEM = "Updating XBee file system...";
	public static final String TASK_UPDATE_SUCCESS = "Firmware updated successfully";
	public static final String TASK_FILESYSTEM_SUCCESS = "File system updated successfully";
	public static final String TASK_RESYNC_DEVICE = "Re-synchronizing radio module...";
	public static final String TASK_LOADING_FIRMWARE = "Loading radio firmware...";
	public static final String TASK_WRITING_SETTINGS = "Writing radio settings...";
	public static final String TASK_READING_SETTINGS = "Reading radio settings...";
	public static final String TASK_GETTING_UPDATER_NODE = "Getting updater node...";
	public static final String TASK_TESTING_COMMUNICATION = "Testing communication with remote node...";
	public static final String TASK_ENTER_PROGRAMMING_MODE = "Entering programming mode...";

	/* Sub-task constants used when updating the firmware.*/
	public static final String SUBTASK_SEARCHING_BOOTLOADER = "Looking for active bootloader.";
	public static final String SUBTASK_RESETING_AND_SEARCHING_BOOTLOADER = "Resetting and entering bootloader.";
	/**
	 * Carries the port tag and needs a literal replacement. For example,
	 * SUBTASK_SEARCHING_DEVICES.replace(TAG_PORT, "COM3") gives "Looking for radio modules
	 * connected to the port COM3.".
	 */
	public static final String SUBTASK_SEARCHING_DEVICES = "Looking for radio modules connected to the port %%PORT%%.";
	public static final String SUBTASK_GETTING_DEVICE_INFO = "Getting device information.";
	public static final String SUBTASK_GETTING_CELL_DEVICE_INFO = "Getting cellular modem information.";
	public static final String SUBTASK_ENTERING_PROGRAMMING_MODE = "Entering programming mode.";
	public static final String SUBTASK_CONFIGURING_PORT = "Configuring port for bootloader.";
	public static final String SUBTASK_GETTING_HW_VERSION = "Getting hardware version.";
	public static final String SUBTASK_GETTING_BOOT_VERSION = "Getting bootloader version.";
	public static final String SUBTASK_GETTING_PROTOCOL_VERSION = "Getting bootloader protocol version.";
	public static final String SUBTASK_INITIALIZING_MODEM = "Initializing modem.";
	public static final String SUBTASK_CHANGE_BAUDRATE = "Upgrading baud rate.";
	public static final String SUBTASK_CHECKING_REGION = "Checking region compatibility.";
	public static final String SUBTASK_CHECKING_COMPATIBILITY_NUMBER = "Checking compatibility number.";
	public static final String SUBTASK_VERIFYING_FLASH = "Verifying flash.";
	public static final String SUBTASK_WAITING_RESET = "Waiting for module to reset.";
	public static final String SUBTASK_WAITING_APP_TO_LAUNCH = "Waiting for firmware application to launch.";
	/**
	 * The three percent signs at the end are the tag's closing %% plus one literal %. Replacing
	 * TAG_PERCENT with "42" gives "Programming module:    42%". The result ends in a lone %, which
	 * String.format would reject with an exception, so it must not be formatted afterwards.
	 */
	public static final String SUBTASK_PROGRAMMING_MODULE = "Programming module:    %%PERCENT%%%";
	/**
	 * Uses the same %%PERCENT%% substitution as SUBTASK_PROGRAMMING_MODULE, with a fixed
	 * parenthesised reason after the percentage. Replacing the tag with "42" gives "Programming
	 * module:    42% (Checksum error, resending data)".
	 */
	public static final String SUBTASK_PROGRAMMING_MODULE_CHECKSUM_ERROR = "Programming module:    %%PERCENT%%% (Checksum error, resending data)";
	/**
	 * Same pattern as the checksum variant: the percentage replaces the tag and the page-failure
	 * note in parentheses stays fixed.
	 */
	public static final String SUBTASK_PROGRAMMING_MODULE_PROGRAM_FAILURE = "Programming module:    %%PERCENT%%% (Page program failure, reprogramming page)";
	public static final String SUBTASK_VERIFYING_FIRMWARE_EXISTS = "Verifying that the firmware binary exists.";
	public static final String SUBTASK_VERIFYING_FILESYSTEM_EXISTS = "Verifying that the file system image exists.";
	public static final String SUBTASK_GPM_CALCULATING_CHUNK_SIZE = "Calculating chunk size.";
	public static final String SUBTASK_GPM_GET_PLATFORM_INFO = "Getting platform information.";
	public static final String SUBTASK_GPM_ERASE_FLASH = "Erasing flash.";
	public static final String SUBTASK_GPM_VERIFY_IMAGE = "Verifying transferred image.";
	public static final String SUBTASK_GPM_INSTALL_IMAGE = "Installing new firmware.";
	public static final String SUBTASK_OTA_FINDING_NEIGHBOR = "Finding a good updater neighbor.";
	public static final String SUBTASK_OTA_TESTING_COMMUNICATION = "Executing a loopback communication test with remote node.";
	public static final String SUBTASK_OTA_CONFIGURING_UPDATER_NODE = "Configuring the updater node.";
	public static final String SUBTASK_OTA_CLEARING_RECOVERY_MODE = "Clearing recovery mode in the updater node.";
	public static final String SUBTASK_OTA_ENTERING_RECOVERY_MODE = "Setting updater node in recovery mode.";
	public static final String SUBTASK_OTA_BOOTLOADER_RESET = "Waiting for remote module to reset.";
	public static final String SUBTASK_OTA_RESETING_REMOTE_NODE = "Resetting remote node.";
	public static final String SUBTASK_OTA_SENDING_TRANSFER_INIT_CMD = "Getting bootloader query response.";
	public static final String SUBTASK_OTA_FINISHING = "Sending finish commands.";
	public static final String SUBTASK_XB3_VERIFY_FILE = "Verifying that the OTA file is valid.";
	public static final String SUBTASK_XB3_STARTING_PROCESS = "Starting the update process.";
	public static final String SUBTASK_XB3_FINISHING_PROCESS = "Finishing the update process.";
	public static final String SUBTASK_DISCOVERING_CELL_DEVICE = "Discovering cellular device.";
	public static final String SUBTASK_CHECKING_BOOTLOADER_UPDATES = "Checking for bootloader updates.";

	/* CLI related messages.*/
	public static final String MSG_MODULE_IN_PROG_MODE = "Module is in programming mode.";
	/**
	 * The device name replaces TAG_DEVICE inside the single quotes, through a literal replace
	 * rather than String.format.
	 */
	public static final String MSG_FOUND_DEVICE = "Found '%%DEVICE%%' radio module.";
	public static final String MSG_HW_VERSION = "Hardware version: %%HW_VERSION%%";
	public static final String MSG_BOOT_VERSION = "Bootloader version: %%BOOT_VERSION%%";
	public static final String MSG_PROTOCOL_VERSION = "Bootloader protocol version: %%PROTOCOL_VERSION%%";
	/**
	 * Has no specifier; the baud rate is concatenated after the trailing space. For example,
	 * appending 9600 gives "Flashing with a baud rate of 9600".
	 */
	public static final String MSG_CHANGE_BD = "Flashing with a baud rate of ";
	/**
	 * The single %s receives the region shared by module and firmware, and it appears inside the
	 * parentheses.
	 */
	public static final String MSG_CHECK_REGION_OK = "Region of module matches the firmware one (%s)";
	/**
	 * Argument order matters: the first %s is the module's region and the second is the
	 * firmware's. Swapping the arguments swaps them in the sentence.
	 */
	public static final String MSG_CHECK_REGION_ERROR = "Region of module (%s) differs from firmware one (%s)";
	public static final String MSG_CHECK_COMPATIBILITY_NUMBER_OK = "Hardware compatibility number (%s) supported";
	/**
	 * Takes two arguments in order, first the module's hardware compatibility number and then the
	 * firmware's. The same module-then-firmware order applies to the two bootloader texts that
	 * follow.
	 */
	public static final String MSG_CHECK_COMPATIBILITY_NUMBER_ERROR = "Hardware compatibility number (%s) is greater than the firmware (%s)";
	public static final String MSG_CHECK_BL_COMPATIBILITY_ERROR = "Bootloader Hardware compatibility number (%s) is greater than the firmware (%s)";
	public static final String MSG_CHECK_BL_HW_VERSION_ERROR = "Bootloader Hardware version (%s) is different from the firmware hardware version (%s)";
	public static final String MSG_UPDATED_SUCCESSFULLY = "Radio firmware has been updated successfully.";
	public static final String MSG_FILESYSTEM_UPDATED_SUCCESSFULLY = "File system has been updated successfully.";
	/**
	 * Most "- " step lines end with a space, so a RESULT_ tag can be appended on the same line.
	 * For example, MSG_LOAD_FIRMWARE + RESULT_OK gives "- Loading radio firmware... [OK]".
	 * MSG_TRANSFERRING_OTA_FILE below has no trailing space.
	 */
	public static final String MSG_TRANSFERRING_FIRMWARE = "- Transferring XBee radio firmware... ";
	public static final String MSG_TRANSFERRING_OTA_FILE = "- Transferring OTA file...";
	public static final String MSG_TRANSFERRING_BOOTLOADER = "- Transferring bootloader... ";
	public static final String MSG_WAITING_FOR_APP_TO_LAUNCH = "- Waiting for firmware application to launch... ";
	public static final String MSG_TRANSFERRING_MODEM_BOOTLOADER = "- Transferring cellular modem bootloader... ";
	public static final String MSG_TRANSFERRING_MODEM_FIRMWARE = "- Transferring cellular modem firmware... ";
	/**
	 * The %s takes the retry count; formatting with 2 gives "- Transferring cellular modem
	 * firmware... (retry #2) ".
	 */
	public static final String MSG_TRANSFERRING_MODEM_FIRMWARE_RETRY = "- Transferring cellular modem firmware... (retry #%s) ";
	public static final String MSG_RESYNC_DEVICE = "- Re-synchronizing radio module information... ";
	public static final String MSG_REDISCOVER_DEVICE = "- Re-discovering radio module... ";
	public static final String MSG_LOAD_FIRMWARE = "- Loading radio firmware... ";
	public static final String MSG_WRITE_SETTINGS = "- Writing old firmware settings... ";
	public static final String MSG_READ_SETTINGS =  "- Reading firmware settings... ";
	public static final String MSG_RECONFIGURING_PORT = "- Reconfiguring serial port... ";
	public static final String MSG_RESTORE_PORT = "- Restoring serial port configuration... ";
	/**
	 * TAG_DEVICE is replaced with the updater node's name, placed inside single quotes.
	 */
	public static final String MSG_UPDATER_NODE = "Using node '%%DEVICE%%' as updater.";
	public static final String MSG_RESTORING_UPDATER_NODE = "- Restoring updater node configuration... ";
	/**
	 * The leading line break starts this message on a new line. Any step line still open without a
	 * RESULT_ tag is therefore not continued by it.
	 */
	public static final String MSG_RECOVER_NODE = "\n- Remote update failed, attempting to recover the node.";
	public static final String MSG_ENTERING_BOOTLOADER = "- Entering bootloader... ";
	public static final String MSG_NEW_MODEM_FW_REQUIRED = "New cellular modem firmware needs to be downloaded.";
	public static final String MSG_COULD_NOT_READ_MODEM_VERSION = "Could not read cellular modem version.";
	/**
	 * One %s receives the modem firmware version text read from the module.
	 */
	public static final String MSG_MODEM_FIRMWARE_VERSION = "Cellular modem firmware version: %s";
	public static final String MSG_MODEM_UPDATE_REQUIRED = "Cellular modem firmware update required (AI=24).";
	public static final String MSG_WAITING_MODEM_INITIALIZATION = "Waiting for cellular modem initialization...";

	/* Dialog related messages.*/
	public static final String QUESTION_TITLE_COMMUNICATION_ISSUES = "Communication issues";
	/**
	 * Starts with a space and has no opening sentence of its own, so it is meant to be
	 * concatenated after a preceding sentence that describes the communication problem.
	 */
	public static final String QUESTION_COMMUNICATION_ISSUES = " This may cause the firmware update process to be "
			+ "slower because more retries will be required for each packet.\n\nDo you want to continue?";
	public static final String QUESTION_TITLE_DEVICE_FOUND = "Radio module found";
	/**
	 * Needs four literal replacements: TAG_PORT, TAG_NODE_ID, TAG_DEVICE and TAG_PORT_CONFIG. Each
	 * tag occurs once, so the order of the replace calls does not change the result. The node id
	 * and device name end up separated by " - " on the same bullet line.
	 */
	public static final String QUESTION_DEVICE_FOUND = "A working radio module has been found in the port %%PORT%% "
			+ "where the recovery process will take place.\n\n  - Radio module: %%NODE_ID%% - %%DEVICE%%\n  - Port configuration: "
			+ "%%PORT_CONFIG%%\n\nIf you continue with the recovery process the radio firmware will be overwritten. "
			+ "Are you sure you want to continue?";
	public static final String QUESTION_TITLE_XLR_FW_UPDATE_LONG_OPERATION = "Firmware update";
	/**
	 * The inner "\n\n" literal is concatenated at compile time, so the value is one constant
	 * string with a blank line before the question.
	 */
	public static final String QUESTION_XLR_FW_UPDATE_LONG_OPERATION = "The XLR PRO firmware update operation may take "
			+ "a long time.\n\n" + "Do you want to continue anyway?";
	public static final String QUESTION_TITLE_CELLULAR_FW_UPDATE = "Cellular firmware update";
	public static final String QUESTION_CELLULAR_FW_UPDATE_LONG_OPERATION = "The XBee firmware update operation requires also to update "
			+ "the cellular modem firmware. This process may take up to 30 minutes.\n\n" + "Do you want to continue anyway?";
	/**
	 * Not a compile-time constant because it calls getName(). Its value is computed when
	 * this interface is initialized, which also initializes ModemUpdateProtocol.
	 */
	public static final String QUESTION_CELLULAR_FW_UPDATE_OPTION = "The XBee firmware update operation requires also to update the cellular "
			+ "modem firmware. This module supports two ways of updating that firmware:\n\n"
			+ "- " + ModemUpdateProtocol.USB.getName() + ": this is the preferred way since it is faster, but requires you to have "
			+ "a Contoso XBIB-CU-TH development board or your own hardware that makes a USB port available to a PC.\n\n"
			+ "- " + ModemUpdateProtocol.FOAT.getName() + ": this option is slower (up to 30 minutes) but it does not require any "
			+ "special development board.\n\n" + "Please, choose the option that suits you best.";
	public static final String QUESTION_TITLE_BOOTLOADER_UPDATE = "Bootloader update available";
	/**
	 * The %s after the blank line is the slot for a closing question. Texts such as
	 * QUESTION_BOOTLOADER_UPDATE_DESTRUCTIVE and QUESTION_BOOTLOADER_UPDATE_NO_DESTRUCTIVE fit it;
	 * both end in the same question.
	 */
	public static final String QUESTION_BOOTLOADER_UPDATE = "The target firmware selected is associated to "
			+ "a different bootloader version than the one running in the device. It is highly recommended to update the bootloader to "
			+ "the one required by the target firmware for a better stability in the module.\n\n%s";
	public static final String QUESTION_TITLE_REMOTE_BOOTLOADER_UPDATE = "Remote bootloader update available";
	/**
	 * Same structure and single %s slot as QUESTION_BOOTLOADER_UPDATE, with the wording changed to
	 * the remote device.
	 */
	public static final String QUESTION_REMOTE_BOOTLOADER_UPDATE = "The target firmware selected is associated to "
			+ "a different bootloader version than the one running in the remote device. It is highly recommended to update the bootloader to "
			+ "the one required by the target firmware for a better stability in the module.\n\n%s";
	/**
	 * Differs from QUESTION_BOOTLOADER_UPDATE_NO_DESTRUCTIVE only by the leading notice that the
	 * configuration will be erased. The final question is identical in both.
	 */
	public static final String QUESTION_BOOTLOADER_UPDATE_DESTRUCTIVE = "Notice that updating the bootloader will erase the configuration "
			+ "of your device. Do you want to update the bootloader?";
	public static final String QUESTION_BOOTLOADER_UPDATE_NO_DESTRUCTIVE = "Do you want to update the bootloader?";

	/* Generic string results of the operation.*/
	public static final String RESULT_OK = "[OK]";
	/**
	 * RESULT_ tags are bracketed so they stand out at the end of a "- " step line; [WARNING] marks
	 * a step between OK and ERROR.
	 */
	public static final String RESULT_WARNING = "[WARNING]";
	public static final String RESULT_ERROR = "[ERROR]";
	/**
	 * Eight space characters rather than a tab character, so indentation built with it has the
	 * same width whatever the output's tab settings.
	 */
	public static final String TAB = "        ";
	public static final String EXCEPTION_SEROPENPORT = "SerOpenPort failed";
}
