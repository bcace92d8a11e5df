/*
 * Runs Searcher.search on the given Searcher in a thread of its own.
 */
package cn.m15.isms.contact;

final class SearchThread extends Thread {

	private Searcher loader;
	
	SearchThread(Searcher search) {
		loader = search;
	}

	@Override
	public final void run() {
		Searcher.search(this.loader);
	}

}
