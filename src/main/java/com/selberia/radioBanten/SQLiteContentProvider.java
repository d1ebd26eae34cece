/*
 * Abstract ContentProvider base that holds a ThreadLocal Boolean, one value for each thread.
 */
package com.selberia.radioBanten;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = 
    new ThreadLocal<>();

}
