package com.pelviza.xctung.ui.configuration.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.ui.configuration.dialogs.FileSystemPublicKeyConfigDialog;
import com.pelviza.xctung.utils.ECDSAUtils;

/**
 * The special functions of the button settings and the public key they
 * configure.
 */
class SpecialFunctionsTest {

	@Test
	void buttonSettingsFindTheirFunction() {
		AbstractSpecialFunction shutdown = XctuSpecialFunction.get(4);
		assertInstanceOf(CleanShutdownSpecialFunction.class, shutdown);
		assertEquals("Clean Shutdown", shutdown.getName());
		assertEquals("Shut down device", shutdown.getButtonCaption());
		assertInstanceOf(FileSystemPublicKeyConfigSpecialFunction.class, XctuSpecialFunction.get(2));
		assertTrue(XctuSpecialFunction.get(2).worksInFirmwareExplorer());
		assertNull(XctuSpecialFunction.get(7));
	}

	@Test
	void publicKeyFileGivesTheFKValue() throws Exception {
		File dir = Files.createTempDirectory("fskeys").toFile();
		KeyPair keys = ECDSAUtils.generateKeys();
		File publicFile = new File(dir, "key_public.pem");
		ECDSAUtils.writePublicKeyToPEMFile(keys.getPublic(), publicFile);
		String fk = FileSystemPublicKeyConfigDialog.readPublicKey(publicFile);
		// The FK value is the uncompressed point of the key: 04, X and Y.
		assertEquals(130, fk.length());
		assertEquals(keys.getPublic(), ECDSAUtils.getPublicKeyFromFK(HexUtils.hexStringToByteArray(fk)));
		File notAKey = new File(dir, "text.pem");
		Files.writeString(notAKey.toPath(), "not a key");
		assertNull(FileSystemPublicKeyConfigDialog.readPublicKey(notAKey));
	}
}
