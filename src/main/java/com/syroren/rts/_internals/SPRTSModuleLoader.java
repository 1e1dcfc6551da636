/*
 * Supplies the real-time module's two services to the service provider, mapping PeerService and
 * RoomService to new implementations; module init and deinit do nothing.
 */
package com.syroren.rts._internals;

import com.syroren._internals.utility.ServiceProvider;
import com.syroren.rts.PeerService;
import com.syroren.rts.RoomService;

import java.util.HashMap;
import java.util.Map;

public class SPRTSModuleLoader implements ServiceProvider.ModuleLoader {

    public SPRTSModuleLoader() {

    }

    @Override
    public void initModule() { }

    @Override
    public void deInitModule() { }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        // Capacity 2 with load factor 1 holds both entries without resizing, and each call builds
        // new service instances.
        return new HashMap<Class, ServiceProvider.Service>(2, 1) {{
            put(PeerService.class, new PeerServiceImpl());
            put(RoomService.class, new RoomServiceImpl());
        }};
    }
}
