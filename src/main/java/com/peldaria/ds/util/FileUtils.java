package com.peldaria.ds.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers shared by the library loaders.
 */
public class FileUtils {

	/**
	 * Returns the whole file as UTF-8 text.
	 */
	public static String readFile(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}
}
