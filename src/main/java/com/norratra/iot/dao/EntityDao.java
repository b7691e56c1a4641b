/*
 * Wraps the ObjectBox box for one entity class, taken from App.boxStore at construction, so
 * App.boxStore must be open first. put returns the stored id, and findFirstBy returns the first
 * entity whose string property equals the value, or null.
 */
package com.norratra.iot.dao;

import com.norratra.iot.base.App;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.List;

public class EntityDao<T> {

    private Box<T> box;

    public EntityDao(Class<T> clazz) {
        box = App.boxStore.boxFor(clazz);
    }

    public long put(T entity) {
        return box.put(entity);
    }

    public Box<T> getBox() {
        return box;
    }

    public T findFirstBy(Property<T> property, String value) {
        return box.query().equal(property, value).build().findFirst();
    }

    public void putAll(List<T> list) {
        box.put(list);
    }
}
