/*
 * Holds a list of Runnables shared with a QueueWorker thread that the constructor starts; enqueue
 * appends under the list's monitor and notifies one waiting thread.
 */
package cn.obvira.data;

import java.util.ArrayList;

final class MessageQueue {
	final ArrayList queue;
	private Thread worker;

	public MessageQueue() {
		super();
		this.queue = new ArrayList();
		this.worker = new Thread(new QueueWorker(this));
		this.worker.start();
	}

	public final void enqueue(Runnable runnable) {
		synchronized (this.queue) {
			this.queue.add(runnable);
			this.queue.notify();
		}
	}
}
