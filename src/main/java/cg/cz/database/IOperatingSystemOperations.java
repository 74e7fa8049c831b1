package cg.cz.database;

import java.io.IOException;
import java.nio.file.Path;

public interface IOperatingSystemOperations {

	/**
	 * @throws java.nio.file.NoSuchFileException pokud soubor neexistuje
	 */
	byte[] getFileContent(Path path) throws IOException;
}
