/*
 * Stand-in for ObjectBox's Query, built on Arm machines only, where no registry serves ObjectBox's
 * native library.
 */
package io.objectbox.query;

import io.objectbox.Box;

public class Query<T> {
    private final Box<T> box;
    private final QueryBuilder.Condition condition;

    Query(Box<T> box, QueryBuilder.Condition condition) {
        this.box = box;
        this.condition = condition;
    }

    /**
     * Filters through the stub Box, not a native query.
     */
    public T findFirst() {
        return box.findFirst(condition);
    }
}
