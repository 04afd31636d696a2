/*
 * Remembers the path, size, modification time and metadata of one source file. Files that are
 * missing, empty or larger than 8 MiB clear every field instead. Updates are synchronized.
 */
package app.camera;

import java.io.File;

public final class SourceFileState {
	public String path;
	public long size;
	public long lastModified;
	public I1.t_2 metadata;

	public final synchronized void setSource(I1.t_2 metadata, File file) {
		// Only non-empty regular files up to 8 MiB are remembered.
		if (file == null || !file.isFile() || file.length() <= 0L || file.length() > 8L * 1024L * 1024L) {
			path = null;
			// The value -1 marks that no size or timestamp is known.
			size = lastModified = -1L;
			this.metadata = null;
			return;
		}
		path = file.getAbsolutePath();
		size = file.length();
		lastModified = file.lastModified();
		this.metadata = metadata.a();
	}
}
