/*
 * Stand-in for ObjectBox's Transaction, built on Arm machines only, where no registry serves
 * ObjectBox's native library. The stand-in store runs its transactions under one lock, so a
 * transaction is only the store it belongs to.
 */
package io.objectbox;

public class Transaction {
    final BoxStore store;

    Transaction(BoxStore store) {
        this.store = store;
    }
}
