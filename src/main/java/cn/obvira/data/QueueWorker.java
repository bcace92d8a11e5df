package cn.obvira.data;

/**
 * The worker loop of a MessageQueue: waits for a task, takes the oldest one and runs it outside the
 * queue's lock.
 */
final class QueueWorker implements Runnable {
    private final MessageQueue messageQueue;

    QueueWorker(MessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    public final void run() {
        while (true) {
            Runnable task = null;
            synchronized (messageQueue.queue) {
                while (messageQueue.queue.size() == 0) {
                    try {
                        messageQueue.queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                task = (Runnable) messageQueue.queue.remove(0);
            }
            task.run();
        }
    }
}
