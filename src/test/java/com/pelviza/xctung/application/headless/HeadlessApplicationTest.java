package com.pelviza.xctung.application.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
		assertEquals(ErrorCode.COMMAND_SYNTAX_ERROR, run("-settings=NI=test"));
		assertEquals(ErrorCode.COMMAND_SYNTAX_ERROR, run("-port=/dev/ttyNONE", "-settings=NI"));
		assertEquals(ErrorCode.COMMAND_SYNTAX_ERROR, run("-port=/dev/ttyNONE", "-settings=NI=a", "-filesystem=."));
		assertEquals(ErrorCode.FILE_NOT_FOUND, run("-port=/dev/ttyNONE", "-firmware=no/such/firmware.xml"));
		assertEquals(ErrorCode.DEVICE_NOT_FOUND, run("-port=/dev/ttyNONE", "-settings=NI=test"));
	}
}
