/*
 * Makes SparseArray serializable by writing its contents as an array of two-element key and value
 * arrays, then rebuilding the entries from that array on read; values must themselves be
 * serializable.
 */
package com.netease.bluebox.common;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

    private static final long serialVersionUID = 824056059663678000L;

    public SerializableSparseArray(int initialCapacity) {
        super(initialCapacity);
    }

    public SerializableSparseArray() {
        super();
    }

    private void writeObject(ObjectOutputStream s) throws IOException {

        Object[] pairs = new Object[size()];

        for (int i = pairs.length - 1; i >= 0; i--) {
            pairs[i] = new Object[]{keyAt(i), valueAt(i)};
        }

        s.writeObject(pairs);
    }

    /**
     * SparseArray is not Serializable, so its no-arg constructor runs first and leaves an empty
     * array. Keys arrive in descending order, and append falls back to sorted insertion.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        Object[] pairs = (Object[]) s.readObject();
        SparseArray<E> a = this;
        E e;
        for (int i = pairs.length - 1; i >= 0; i--) {
            Object[] pair = (Object[]) pairs[i];
            int k = (Integer) pair[0];
            e = (E) pair[1];
            a.append(k, e);
        }
    }
}
