package com.TorvoRix.music;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class Downloader {
	public interface ProgressListener { void setTotalBytes(long totalBytes); int getChunkSize(); boolean onProgress(long progressBytes); }
	public static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException { throw new UnsupportedOperationException(); }
}
