/*
 * Reads a file's entire content as bytes with Files.readAllBytes, so the whole file is loaded into
 * memory.
 */
package cg.cz.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class OperatingSystemOperations implements IOperatingSystemOperations {

	@Override
	public byte[] getFileContent(Path path) throws IOException {
		final byte[] result = Files.readAllBytes(path);
		return result;
	}

}
