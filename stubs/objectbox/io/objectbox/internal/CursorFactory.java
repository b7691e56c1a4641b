/*
 * Stand-in for ObjectBox's CursorFactory, built on Arm machines only, where no registry serves
 * ObjectBox's native library. The generated entity classes hand it in to make their cursors.
 */
package io.objectbox.internal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public interface CursorFactory<T> {
    Cursor<T> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore);
}
