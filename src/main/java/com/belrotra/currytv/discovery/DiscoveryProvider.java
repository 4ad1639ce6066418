package com.belrotra.currytv.discovery;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Source of results for one discovery kind. */
public interface DiscoveryProvider {
    DiscoveryKind kind();
    /**
     * The callback may run several times, including after search returns.
     */
    void search(DiscoveryRequest request, String cursor,
                BooleanSupplier canceled, Consumer<DiscoverySection> callback);
}
