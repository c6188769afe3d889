/*
 * Runs the headless application with bad command lines and expects a specific ErrorCode for each
 * one. It also checks that a settings list is split into AT commands and their values.
 */
package com.pelviza.xctung.application.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The error paths of the headless application's command line.
 */
class HeadlessApplicationTest {

	private static ErrorCode run(String... args) {
		return new HeadlessApplication().run(args, new HeadlessLogger());
	}

	@Test
	void mistakesEndWithTheirErrorCode() {
		// No port is given.
		assertEquals(ErrorCode.COMMAND_SYNTAX_ERROR, run("-settings=NI=test"));
		// A setting has no value.
		assertEquals(ErrorCode.COMMAND_SYNTAX_ERROR, run("-port=/dev/ttyNONE", "-settings=NI"));
		// Settings and a file system are given together.
		assertEquals(ErrorCode.COMMAND_SYNTAX_ERROR, run("-port=/dev/ttyNONE", "-settings=NI=a", "-filesystem=."));
		// The firmware file is missing, and this is reported before the nonexistent port is
		// opened.
		assertEquals(ErrorCode.FILE_NOT_FOUND, run("-port=/dev/ttyNONE", "-firmware=no/such/firmware.xml"));
		assertEquals(ErrorCode.DEVICE_NOT_FOUND, run("-port=/dev/ttyNONE", "-settings=NI=test"));
	}

	@Test
	void settingsListBecomesATCommandsWithValues() throws Exception {
		// Items are split at commas, with the space after a comma dropped, and each item is split
		// at its '='.
		ArrayList<AbstractXBeeSetting> settings = HeadlessApplication.parseSettings("ID=1234, CH=0F");
		assertEquals("ID", settings.get(0).getATCommand());
		assertEquals("1234", settings.get(0).getCurrentValue());
		assertEquals("CH", settings.get(1).getATCommand());
		assertEquals("0F", settings.get(1).getCurrentValue());
	}
}
