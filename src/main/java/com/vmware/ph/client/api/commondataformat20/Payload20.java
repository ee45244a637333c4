package com.vmware.ph.client.api.commondataformat20;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.types.Cdf20Json;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Immutable class for a {@link Payload}-like in-memory representation of a
 * generic collection of different {@link CdfAble}s.
 */
public class Payload20 implements Payload {

    /**
     * A builder for {@link Payload20}.
     */
    public static class Builder {
        /**
         * Kept in insertion order. Null arguments to the add methods are skipped, but nulls inside
         * an added collection are kept here; they are dropped only when the payload is built.
         */
        Collection<CdfAble> cdfs = new LinkedList<>();

        /**
         * Adds a {@link CdfAble} to the builder.
         *
         * @param cdf
         *           A {@link CdfAble} object.
         *
         * @return The builder.
         */
        public Builder add(CdfAble cdf) {
            if (null != cdf) {
                cdfs.add(cdf);
            }

            return this;
        }

        /**
         * Adds a collection of {@link CdfAble}s to the builder.
         *
         * @param cdfables
         *           A {@link CdfAble} collection.
         *
         * @return The builder.
         */
        public Builder add(Collection<CdfAble> cdfables) {
            if (null != cdfables) {
                cdfs.addAll(cdfables);
            }

            return this;
        }

        /**
         * Adds a Payload to the builder.
         *
         * @param payload
         *           A {@link Payload20}.
         *
         * @return The builder.
         */
        public Builder add(Payload20 payload) {
            if (null != payload) {
                // Copies the other payload's items, already grouped as freeforms, resources,
                // jsons. The other payload is not changed.
                cdfs.addAll(payload.getCdfs());
            }

            return this;
        }

        /**
         * Builds the {@link Payload20}.
         *
         * @return A new {@link Payload20} with the {@link CdfAble}s provided
         *         to the builder.
         */
        public Payload20 build() {
            return new Payload20(cdfs);
        }

        @Override
        public String toString() {
            return Payload20.class.getSimpleName() + "." + Builder.class.getSimpleName() + cdfs;
        }
    }

    protected final Collection<CdfAble> cdfs;

    protected List<FreeFormData> freeforms = null;
    protected List<Resource> resources = null;
    protected List<Cdf20Json> jsons = null;

    /**
     * Each non-null argument becomes both a typed list and part of cdfs, in the order freeforms,
     * resources, jsons. A null argument leaves that typed getter returning null.
     */
    Payload20(
            Collection<FreeFormData> freeforms,
            Collection<Resource> resources,
            Collection<Cdf20Json> jsons) {

        // Temporary list used to initialize unmodifiable members and the
        // unmodifiable 'cdfs' member.
        Collection<CdfAble> list = new LinkedList<>();

        if (null != freeforms) {
            list.addAll(freeforms);

            this.freeforms = asUnmodifiableList(freeforms);
        }

        if (null != resources) {
            list.addAll(resources);

            this.resources = asUnmodifiableList(resources);
        }

        if (null != jsons) {
            list.addAll(jsons);

            this.jsons = asUnmodifiableList(jsons);
        }

        this.cdfs = Collections.unmodifiableCollection(list);
    }

    /**
     * A List is wrapped as an unmodifiable view without copying, so later changes to the caller's
     * list show through. Any other collection is first copied into a new list.
     */
    private <T> List<T> asUnmodifiableList(Collection<T> items) {
        // No reason to copy if already a list.
        List<T> list;
        if (null != items && items instanceof List) {
            list = (List<T>)items;
        } else {
            list = new LinkedList<>(items);
        }

        return Collections.unmodifiableList(list);
    }

    public List<FreeFormData> getFreeforms() {
        return freeforms;
    }

    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the items of cdfs are hashed, as equals compares them; the unmodifiable view of
        // cdfs has no content hash of its own.
        result = prime * result + new LinkedList<>(cdfs).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        Payload20 other = (Payload20) obj;

        // Only cdfs is compared, since the typed lists follow from it.
        return EqualsBuilder.reflectionEquals(cdfs, other.cdfs);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[Contains " + cdfs.size()
                + " cdfs (" + (resources == null ? 0 : resources.size()) + " resources,"
                + (freeforms == null ? 0 : freeforms.size()) + " freeforms, "
                + (jsons == null ? 0 : jsons.size()) + " jsons): " + cdfs + "]";
    }

    /**
     * Sorts items by type. An item matching several of these types lands in each matching list and
     * appears once per list in cdfs. Items of none of these types, and nulls, are dropped. cdfs
     * holds freeforms, then resources, then jsons, not the insertion order: adding a json and then
     * a resource gives cdfs = [resource, json].
     */
    protected Payload20(Collection<CdfAble> cdfables) {
        /* Create mutable local member variables to initialize the
           unmodifiable members and the full unmodifiable collection. */
        List<FreeFormData> freeformList = new LinkedList<>();
        List<Resource> resourceList = new LinkedList<>();
        List<Cdf20Json> jsonList = new LinkedList<>();

        for (CdfAble cdf : cdfables) {
            if (cdf instanceof FreeFormData) {
                freeformList.add((FreeFormData) cdf);
            }

            if (cdf instanceof Resource) {
                resourceList.add((Resource) cdf);
            }

            if (cdf instanceof Cdf20Json) {
                jsonList.add((Cdf20Json) cdf);
            }
        }

        Collection<CdfAble> allList = new LinkedList<>();

        allList.addAll(freeformList);
        allList.addAll(resourceList);
        allList.addAll(jsonList);

        // Initialize members with unmodifiable collections.
        this.freeforms = Collections.unmodifiableList(freeformList);
        this.resources = Collections.unmodifiableList(resourceList);
        this.jsons = Collections.unmodifiableList(jsonList);
        this.cdfs = Collections.unmodifiableCollection(allList);
    }

    public List<Cdf20Json> getJsons() {
        return jsons;
    }

    public Collection<CdfAble> getCdfs() {
        return cdfs;
    }
}
