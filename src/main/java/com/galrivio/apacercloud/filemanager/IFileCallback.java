/*
 * Receives a local directory listing together with its error holder.
 */
package com.galrivio.apacercloud.filemanager;

import java.util.List;

public interface IFileCallback {
	public void list(List<LocalResource> resources, FileErrorHandler errHandlers);
}
