// Stand-in for the APM agent's API (the agent itself can't be had): the frontend transaction that is
// open on the current thread.
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.IAgent;

import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualStack {
	private static final TransactionCache transactionCache = new TransactionCache();

	public VirtualStack(IAgent agent) {
	}

	public static TransactionCache getTransactionCache() {
		return transactionCache;
	}

	public void addRootParameter(String name, String value) {
		transactionCache.getRoot().rootParameters.put(name, value);
	}

	public static class TransactionCache {
		private final ThreadLocal<Transaction> root = new ThreadLocal<Transaction>();

		/** The open transaction of this thread, or null. */
		public Transaction getRoot() {
			return root.get();
		}

		public void setRoot(Transaction transaction) {
			root.set(transaction);
		}
	}

	public static class Transaction {
		public final String name;
		public final Map<String, String> rootParameters = new LinkedHashMap<String, String>();

		public Transaction(String name) {
			this.name = name;
		}
	}
}
