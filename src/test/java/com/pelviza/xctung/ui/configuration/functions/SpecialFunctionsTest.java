package com.pelviza.xctung.ui.configuration.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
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

	@Test
	void ecPrivateKeyFileSignsTheImage() throws Exception {
		// A SEC1 key file, as "openssl ecparam -genkey" writes it.
		KeyPair keys = ECDSAUtils.generateKeys();
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded());
		byte[] sec1 = new org.bouncycastle.asn1.sec.ECPrivateKey(256, ((ECPrivateKey) keys.getPrivate()).getS(),
				info.getPrivateKeyAlgorithm().getParameters()).getEncoded();
		File file = Files.createTempFile("sec1", ".pem").toFile();
		Files.writeString(file.toPath(), "-----BEGIN EC PARAMETERS-----\nBggqhkjOPQMBBw==\n-----END EC PARAMETERS-----\n"
				+ "-----BEGIN EC PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(sec1) + "\n-----END EC PRIVATE KEY-----\n");
		byte[] image = "image".getBytes();
		assertTrue(ECDSAUtils.verifySignature(image, keys.getPublic(), ECDSAUtils.sign(image, ECDSAUtils.getPrivateKeyFromFile(file))));
	}

	@Test
	void aKeyFileThatCannotBeWrittenIsReported() throws Exception {
		KeyPair keys = ECDSAUtils.generateKeys();
		File missing = new File(Files.createTempDirectory("fskeys").toFile(), "missing/key.pem");
		assertThrows(FileNotFoundException.class, () -> ECDSAUtils.writePrivateKeyToPEMFile(keys.getPrivate(), missing));
		assertThrows(FileNotFoundException.class, () -> com.pelviza.xctung.xbee.utils.ECDSAUtils.writePrivateKeyToPEMFile(keys.getPrivate(), missing));
	}
}
