/*
 * Runnable whose only work is to call RecipientIdCache.fill when run.
 */
package cn.obvira.data;

final class FillCacheTask implements Runnable {
	@Override
	public final void run() {
		RecipientIdCache.fill();
	}
}
