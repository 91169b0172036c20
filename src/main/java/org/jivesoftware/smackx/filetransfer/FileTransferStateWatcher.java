/*
 * Polls the transfer every 100 ms until it is done, then reports the final result exactly once.
 */
package org.jivesoftware.smackx.filetransfer;

/**
 * Reports a running transfer (Smack's sendFile(File, String) or recieveFile(File), which work on
 * their own thread) to a FileTransferState: progress while it runs, then success or failure by its
 * final status.
 */
public class FileTransferStateWatcher extends Thread {

	private FileTransfer transfer;
	private String id;
	private FileTransferState state;

	public FileTransferStateWatcher(FileTransfer transfer, String id, FileTransferState state) {
		this.transfer = transfer;
		this.id = id;
		this.state = state;
	}

	@Override
	public void run() {
		while (!transfer.isDone()) {
			// If the transfer is already done when the thread starts, no progress call is made.
			state.inPress(id, (float) transfer.getProgress());
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends polling early; the status then decides the report, so an
				// unfinished transfer reports failure.
				break;
			}
		}
		if (transfer.getStatus() == FileTransfer.Status.complete) {
			state.successTransfter(id);
		} else {
			state.failTransfer(id);
		}
	}
}
