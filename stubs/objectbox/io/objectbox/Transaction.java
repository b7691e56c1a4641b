/*
 * Stand-in for ObjectBox's Transaction, built on Arm machines only, where no registry serves
 * ObjectBox's native library. The stand-in store runs its transactions under its own lock, so a
 * transaction carries nothing; the generated cursors only pass it on.
 */
package io.objectbox;

public class Transaction {

    Transaction() {
    }
}
