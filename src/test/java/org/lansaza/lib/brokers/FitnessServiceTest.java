/*
 * Creates FitnessService, checks which provider it holds, then calls it through the binder
 * interface from onBind, as a bound client would. The provider has no data, so the service reports
 * an OK status and empty answers.
 */
package org.lansaza.lib.brokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.feature.fitness.model.FitnessClientStatus;
import org.lansaza.feature.fitness.model.FitnessStatusMapper;
import org.lansaza.lib.services.FitnessService;
import org.lansaza.lib.services.FitnessServiceInterface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What FitnessBroker reads through the service it binds: the service gets its fitness provider
 * from the app's Dagger component when it is created.
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessServiceTest {

    @Test
    public void theServiceAnswersThroughTheProviderTheComponentInjects() throws Exception {
        FitnessService service = Robolectric.buildService(FitnessService.class).create().get();
        assertEquals("EmptyFitnessProvider", service.fitnessClient.getName());

        // Stub.asInterface on the binder from onBind gives the same interface a client gets; in
        // one process it is the local object.
        FitnessServiceInterface api = FitnessServiceInterface.Stub.asInterface(service.onBind(new Intent()));
        api.reset();
        // The raw status code maps to OK through FitnessStatusMapper.
        assertEquals(FitnessClientStatus.OK, FitnessStatusMapper.INSTANCE.map(api.getClientStatusCode()));
        assertEquals(0, api.getSupportedActivities().length);
        // The provider has no data: queries answer nothing.
        assertNull(api.getCalories(0, 1000, null, 1));
        assertEquals(0L, api.getDistance(0, 1000, null));
    }
}
