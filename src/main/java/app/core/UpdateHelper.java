/*
 * Runs update server requests and stream reads on one dedicated worker thread while the calling
 * threads block for the result. A caller wraps the work in a RemoteTask or StreamCopyTask, posts
 * it to the worker's Handler, and waits on that Handler's monitor for up to five minutes.
 * handleMessage does the I/O through UpdateTransport, writes the outcome into the task and calls
 * notifyAll on the same monitor. The stream returned by the latest request is remembered, and
 * copyStream reads only from it. A key acceptance request raises a shared flag that keeps the
 * worker from shutting down while the request runs.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Also serves as the worker Handler's callback, so handleMessage runs on the worker thread.
 */
final class UpdateHelper implements Handler.Callback {
	private Handler workerHandler = null;
	private HandlerThread handlerThread = null;
	/**
	 * Stream returned by the most recent executeTask; copyStream rejects any other stream.
	 */
	private InputStream lastStream = null;
	private final KeyAcceptLock lock = new KeyAcceptLock();
	/**
	 * Performs the network requests; handleMessage calls it on the worker thread and reads its
	 * responseCode after each request.
	 */
	final UpdateTransport transport;

	/**
	 * Set while a key acceptance request runs.
	 */
	private static final class KeyAcceptLock {
		boolean inProgress = false;
	} /* nested type KeyAcceptLock */

	/**
	 * Request handed to the worker; the worker fills failure, resultStream and responseCode, and
	 * the waiting caller stops waiting as soon as any of them is set.
	 */
	static final class RemoteTask {
		public static final int TYPE_ACTIVATION = 1;
		public static final int TYPE_ACCEPTANCE = 2;
		public static final int TYPE_PROMOTION = 4;
		public static final int TYPE_DOWNLOAD = 5;

		public final int taskType;
		// the message type, or the API version for promotion tasks
		public Object requestType = null;
		/**
		 * A String for activation tasks and the product settings Hashtable for acceptance tasks;
		 * handleMessage casts it by taskType.
		 */
		public Object payload = null;
		private Object extraData = null;
		public IOException failure = null;
		public InputStream resultStream = null;
		/**
		 * -1 means not yet set; the worker copies the transport's code after a request that
		 * returned without an IOException.
		 */
		public int responseCode = -1;

		RemoteTask(int taskType) {
			super();
			this.taskType = taskType;
		}
	} /* nested type RemoteTask */

	/**
	 * One read-and-write step for copyStream; the worker clears inputStream when the step ends,
	 * which is the caller's signal to stop waiting.
	 */
	static final class StreamCopyTask {
		public InputStream inputStream = null;
		public OutputStream outputStream = null;
		public IOException error = null;
		/**
		 * Bytes moved by the step, or -1 at end of input.
		 */
		public int bytesRead = -1;

		private StreamCopyTask() {
			super();
		}
	} /* nested type StreamCopyTask */

	public UpdateHelper(Context context) {
		super();
		// The worker thread starts at construction; its Looper backs workerHandler, so messages
		// are handled there one at a time in posting order.
		this.handlerThread = new HandlerThread("UpdateManagerHelperThread");
		this.handlerThread.start();
		this.workerHandler = new Handler(this.handlerThread.getLooper(), this);
		this.transport = new UpdateTransport(context);
	}

	/**
	 * The activate flag chooses the activation or the update variant, and productSettings travels
	 * as the payload. Returns the response stream, or null when none came back.
	 */
	public final InputStream fetchKeyAcceptStream(boolean activate, Hashtable<String, String> productSettings) throws IOException {
		InputStream result = null;

		try {
			// keeps the worker thread from quitting while the request runs
			synchronized (lock) {
				lock.inProgress = true;
			}
			RemoteTask task = new RemoteTask(RemoteTask.TYPE_ACCEPTANCE);
			task.requestType = (activate ? MessageType.mmtActivateKeyAccept : MessageType.mmtUpdateKeyAccept);
			task.payload = productSettings;
			result = executeTask(task);
		} finally {
			// Cleared in finally so a failed request does not leave the worker unable to shut
			// down.
			synchronized (lock) {
				lock.inProgress = false;
			}
		}

		return result;
	}

	/**
	 * Posts the task as message 701 and blocks until the worker reports a stream, a failure or a
	 * response code, or five minutes pass. The monitor is held from posting until wait releases
	 * it, so the worker's notifyAll, which needs the same monitor, cannot fire before the caller
	 * is waiting.
	 */
	final InputStream executeTask(RemoteTask task) throws IOException {
		InputStream result = null;
		Message msg = workerHandler.obtainMessage(701);
		msg.obj = task;

		synchronized (workerHandler) {
			if (workerHandler.sendMessage(msg)) {
				try {
					/*
					 * Waits up to five minutes for the worker thread to finish the task.
					 */
					final long SAFETY_WAIT = 300000L;
					final long t0 = SystemClock.elapsedRealtime();

					// Each wait covers only the time left: after 120000 ms the next wait is 180000
					// ms. Wakeups from other tasks or from shutdown arrive here too, so the task's
					// own fields decide whether to stop.
					for (long now = t0; (now - t0) <= SAFETY_WAIT; now = SystemClock.elapsedRealtime()) {
						workerHandler.wait(SAFETY_WAIT - (now - t0));
						if (null != task.resultStream || null != task.failure || 0 <= task.responseCode) {
							break;
						}
					}

					if (null != task.failure) {
						// Rethrows the worker's IOException unchanged on the calling thread.
						throw sneakyThrow(task.failure);
					}
					// Remembered so copyStream can check that later reads come from this response.
					result = lastStream = task.resultStream;
				} catch (InterruptedException exc) {
				}
			}
		}

		return result;
	}

	/**
	 * Moves one chunk of at most 1024 bytes from the last response stream to dest on the worker
	 * thread and returns its size, or -1 at end of input, so callers loop until -1. A 2500-byte
	 * stream gives 1024, 1024, 452, then -1.
	 */
	public final int copyStream(InputStream src, OutputStream dest) throws IOException {
		if (src != lastStream) {
			throw new IllegalArgumentException(
					"The download stream should not be handled by update manager helper!");
		} else {
			StreamCopyTask task = new StreamCopyTask();
			task.inputStream = src;
			task.outputStream = dest;
			Message msg = workerHandler.obtainMessage(702);
			msg.obj = task;

			int result = -1;

			synchronized (workerHandler) {
				if (workerHandler.sendMessage(msg)) {
					try {
						final long SAFETY_WAIT = 300000L;
						final long t0 = SystemClock.elapsedRealtime();

						for (long now = t0; (now - t0) <= SAFETY_WAIT; now = SystemClock.elapsedRealtime()) {
							workerHandler.wait(SAFETY_WAIT - (now - t0));
							// The worker clears the input stream when the step is done, so other
							// wakeups keep waiting.
							if (null == task.inputStream || null != task.error) {
								break;
							}
						}

						if (null != task.error) {
							throw task.error;
						}
						return task.bytesRead;
					} catch (InterruptedException exc) {
						// Restores the interrupt flag before reporting the interruption as an I/O
						// error.
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
				}
			}

			// Reached only when the message could not be posted.
			return result;
		}
	}

	/**
	 * Quits the worker Looper when the helper is collected, so the thread ends.
	 */
	@Override
	protected final void finalize() throws Throwable {
		try {
			if (null != handlerThread) {
				handlerThread.getLooper().quit();
				handlerThread = null;
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Returns true for the three codes handled here and false otherwise, which lets the Handler's
	 * own handling run.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		boolean result = false;

		switch (msg.what) {
		case 703: {
			boolean exit = true;

			synchronized (lock) {
				// Shutdown is skipped while a key acceptance request holds the flag.
				exit = !(lock.inProgress);
			}
			if (exit) {
				synchronized (workerHandler) {
					// Wakes any blocked caller before the transport is closed and the Looper
					// quits.
					workerHandler.notifyAll();
				}
				transport.close();

				if (null != handlerThread) {
					handlerThread.getLooper().quit();
					handlerThread = null;
				}
			}

			result = true;
		}
			break;

		case 702: {
			StreamCopyTask task = (StreamCopyTask) msg.obj;
			try {
				// A single read may return fewer than 1024 bytes.
				byte[] buffer = new byte[1024];
				int bytesTransferred = task.inputStream.read(buffer);
				if (-1 != bytesTransferred) {
					task.outputStream.write(buffer, 0, bytesTransferred);
				}
				task.bytesRead = bytesTransferred;
			} catch (IOException exc) {
				task.error = exc;
			} finally {
				synchronized (workerHandler) {
					// Cleared under the monitor as the caller's done signal, and in finally, so
					// errors wake the caller too.
					task.inputStream = null;
					workerHandler.notifyAll();
				}
			}

			result = true;
		}
			break;

		case 701: {
			RemoteTask task = (RemoteTask) msg.obj;

			try {
				switch (task.taskType) {
				case RemoteTask.TYPE_ACTIVATION:
					task.resultStream = transport.requestActivation((MessageType) task.requestType, (String) task.payload);
					break;

				case RemoteTask.TYPE_ACCEPTANCE:
					task.resultStream = transport.requestKeyAcceptance((MessageType) task.requestType, (Hashtable<String, String>) task.payload);
					break;

				case RemoteTask.TYPE_PROMOTION:
					task.resultStream = transport.requestPromotionMessage((String)task.requestType);
					break;

				case RemoteTask.TYPE_DOWNLOAD:
					task.resultStream = transport.requestSoftwareDownload();
					break;
				default:
					throw new RuntimeException("unhandled remote task type: " + task.taskType);
				}

				// A non-negative code ends the caller's wait even when no stream came back.
				task.responseCode = transport.responseCode;
			} catch (IOException exc) {
				// Stored rather than thrown, so the waiting caller rethrows it on its own thread.
				task.failure = exc;
			} finally {
				synchronized (workerHandler) {
					workerHandler.notifyAll();
				}
			}

			result = true;
		}
			break;

		default:
			int what = msg.what;
			break;
		}

		return result;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Casting to the unchecked type parameter lets any Throwable leave without a throws
		// clause; the RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
} /* class UpdateHelper */
