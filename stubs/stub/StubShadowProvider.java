/*
 * Part of the stand-in for the native client library: names ShadowServerClient to Robolectric as
 * a shadow provider, which is what makes Robolectric run its @Resetter between tests.
 */
package stub;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Pairs the ServerClient class with ShadowServerClient and clears that shadow on each reset call.
 */
public class StubShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowServerClient.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {"com.meldelio.bopup.ServerClient"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.singletonList(new AbstractMap.SimpleEntry<>("com.meldelio.bopup.ServerClient", "stub.ShadowServerClient"));
    }
}
