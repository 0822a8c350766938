package com.ixlevan.usakentucky;

import android.content.ContentProvider;

/**
 * The ThreadLocal keeps a separate transaction flag for each thread.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/** Flag to indicate if a SQL transaction is active */
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
