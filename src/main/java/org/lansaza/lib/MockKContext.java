/*
 * A KContext that answers rendering queries with fixed, repeatable values while passing modules,
 * files, the Android context and most brokers through to a wrapped real context. The construction
 * order matters: the real screen size is recorded first, and then the canvas is given a fixed 540
 * by 960 portrait size, or 960 by 540 in landscape. The time is pinned to one moment, the location
 * comes from a MockLocationData, and isMock reports true.
 */
package org.lansaza.lib;

import android.content.Context;

import androidx.annotation.NonNull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.lansaza.lib.brokers.Broker;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.CalendarBroker;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.location.MockLocationData;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.utils.ScreenUtils;

public class MockKContext implements KContext {
    private static final int LONG_SIDE = 960;
    private static final int SHORT_SIDE = 540;
    private static final String TAG = KLog.tagFor(MockKContext.class);
    private final CanvasSize canvasSize = new CanvasSize();
    private final KContext delegate;
    private MockLocationData mockLocation = new MockLocationData();

    public MockKContext(@NonNull KContext delegate) {
        this.delegate = delegate;
        DisplayInfo di = DisplayInfo.get(delegate.getContext());
        // The physical screen size must be set before setOrientation, so that canvas scaling
        // relates the fixed canvas to the real display.
        canvasSize.setScreenSize(di.getScreenWidth(), di.getScreenHeight());
        setOrientation(Orientation.PORTRAIT);
    }

    /**
     * Only LANDSCAPE gives 960 wide by 540 tall; PORTRAIT or any other value, including null,
     * gives 540 by 960.
     */
    public void setOrientation(Orientation orientation) {
        if (orientation == Orientation.LANDSCAPE) {
            canvasSize.setSize(LONG_SIDE, SHORT_SIDE);
        } else {
            canvasSize.setSize(SHORT_SIDE, LONG_SIDE);
        }
    }

    @Override
    public double scaleDp(double input) {
        // Scaled against a 720 reference and the canvas scaling
        return ScreenUtils.getScreenDensity(getContext()) / 720d * input * canvasSize.getScaling();
    }

    @Override
    public RenderModule getModule(String moduleId) {
        return delegate.getModule(moduleId);
    }

    @Override
    public GlobalsContext getGlobals() {
        // Always null, so callers using this context must handle a missing globals context.
        return null;
    }

    @Override
    public CanvasSize getCanvasSize() {
        return canvasSize;
    }

    @Override
    public DateTime getDateTime() {
        // Fixed date and time
        return new DateTime(1955, 11, 12, 22, 4, 30,
                DateTimeZone.forID("America/Los_Angeles"));
    }

    @Override
    public LocationData getLocation() {
        return mockLocation;
    }

    @Override
    public KFileManager getFileManager() {
        return delegate.getFileManager();
    }

    @Override
    public Context getContext() {
        return delegate.getContext();
    }

    @Override
    public Broker getBroker(BrokerType type) {
        BrokerManager bm = BrokerManager.getInstance(getContext());
        // Calendar requests get their own CalendarBroker with a null second argument, while every
        // other type comes from the shared BrokerManager.
        if (type == BrokerType.CALENDAR) {
            return new CalendarBroker(bm, null);
        }
        return BrokerManager.getInstance(getContext()).getBroker(type);
    }

    @Override
    public boolean isMock() {
        return true;
    }

    @Override
    public void refresh() {
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }
}
