/*
 * Callbacks for a file transfer's start, success, failure and progress, each keyed by transfer id.
 */
package org.jivesoftware.smackx.filetransfer;

public interface FileTransferState {
	void startTransfer(String id);

	void successTransfter(String id);

	void failTransfer(String id);

	void inPress(String id, float progress);


}
