/*
 * Stand-in for ObjectBox's QueryBuilder, built on Arm machines only, where no registry serves
 * ObjectBox's native library. Conditions are joined with and(); string equality ignores case, as
 * ObjectBox 2.x does by default.
 */
package io.objectbox.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.objectbox.Box;
import io.objectbox.Property;

public class QueryBuilder<T> {
    private final Box<T> box;
    private final List<Property<T>> properties = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    /**
     * Only String equality is supported, compared ignoring case; at query time a property whose
     * stored value is absent or not a String fails the match.
     */
    public QueryBuilder<T> equal(Property<T> property, String value) {
        properties.add(property);
        values.add(value);
        return this;
    }

    public QueryBuilder<T> and() {
        return this;
    }

    public Query<T> build() {
        final List<Property<T>> properties = new ArrayList<>(this.properties);
        final List<String> values = new ArrayList<>(this.values);
        return new Query<>(box, new Condition() {
            @Override
            public boolean matches(Map<Integer, Object> record) {
                for (int i = 0; i < properties.size(); i++) {
                    Object value = record.get(properties.get(i).id);
                    if (!(value instanceof String) || !((String) value).equalsIgnoreCase(values.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Tests one object's property values by property id. */
    public interface Condition {
        boolean matches(Map<Integer, Object> record);
    }
}
