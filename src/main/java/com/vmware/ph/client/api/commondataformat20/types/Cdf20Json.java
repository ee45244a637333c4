package com.vmware.ph.client.api.commondataformat20.types;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

/**
 * Abstract implementation of the {@link CdfAble} interface that
 * represents an arbitrary json object.
 */
public abstract class Cdf20Json implements CdfAble {

    public Cdf20Json() {
    }

    /**
     * @return A pretty printed string representation of the
     * {@link Cdf20Json}.
     */
    public abstract String asPrettyPrintedJson();

    /**
     * Builds the whole pretty-printed json on every call, so the cost grows with the size of the
     * object.
     */
    @Override public String toString() {
        return this.getClass().getSimpleName()
                + " [json=" + asPrettyPrintedJson() + "]";
    }
}
