/*
 * Converts one input to one output, with a Context passed along.
 */
package com.vmware.ph.phservice.cdf;

public interface Mapping<IN,OUT> {

   OUT map(IN input, Context context);
}
