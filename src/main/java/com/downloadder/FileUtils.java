package com.downloadder;

import java.io.File;

public class FileUtils {

	/** Creates the folder (and its parents) and returns it. */
	public File creatSDDir(String dir) {
		File dirFile = new File(dir);
		dirFile.mkdirs();
		return dirFile;
	}
}
