/*
 * Turns one query result into a name-to-value map.
 */
package com.vmware.ph.phservice.cdf;

import java.util.Map;

public interface QueryResultToDictionaryConverter<INPUT> {

   Map<String, Object> createDictionary(INPUT input);

}
