package com.vmware.ph.phservice;

import com.vmware.ph.CollectionConfiguration;
import com.vmware.ph.ScheduleConfiguration;
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;

/**
 * Interface of a factory that creates client artifacts.
 */
public interface PlatformClientFactory {

   /**
    * Creates a {@link PhClient}.
    *
    * @param collector Collector dimension.
    * @return client.
    */
   PhClient createPhClient (Collector collector);

   /**
    * Creates a {@link ScheduleConfiguration}.
    *
    * @return schedule configuration.
    */
   ScheduleConfiguration createScheduleConfiguration ();

   /**
    * Creates a {@link CollectionConfiguration}.
    *
    * @return collection configuration.
    */
   CollectionConfiguration createCollectionConfiguration ();
}
