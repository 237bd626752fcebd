/*
 * Passes the resource list and the zip path straight to the workbench's archive export operation
 * and adds no behaviour of its own.
 */
package edu.gallavan.penumbra.ui.submit;

import java.util.List;

import org.eclipse.ui.internal.wizards.datatransfer.ArchiveFileExportOperation;

/**
 * Writes the given resources into a zip file.
 */
public class PenumbraZipExportOperation extends ArchiveFileExportOperation {

	public PenumbraZipExportOperation(List resources, String zipFile) {
		super(resources, zipFile);
	}
}
