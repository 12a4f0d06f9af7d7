/*
 * Maps each broker type to the Broker subclass that serves it. Every call to getInstance builds a
 * new instance, so keeping a single broker per type is up to the caller.
 */
package org.lansaza.lib.brokers;

/**
 * The data brokers a {@link BrokerManager} creates on first request; the name of a type is the
 * name a broker update is requested by.
 */
public enum BrokerType {
    LOCATION,
    NOTIFICATION,
    MUSIC,
    VOLUME,
    FITNESS,
    CONTENT,
    COMPLICATION,
    CALENDAR,
    BATTERY,
    TRAFFIC,
    BROADCAST,
    SYSTEM,
    SHELL,
    SETTINGS;

    public Broker getInstance(BrokerManager manager) {
        // The switch covers every constant, so the null below is reached only for a constant added
        // without a case.
        switch (this) {
            case LOCATION:
                return new LocationBroker(manager);
            case NOTIFICATION:
                return new NotificationBroker(manager);
            case MUSIC:
                return new MusicBroker(manager);
            case VOLUME:
                return new VolumeBroker(manager);
            case FITNESS:
                return new FitnessBroker(manager);
            case CONTENT:
                return new ContentBroker(manager);
            case COMPLICATION:
                // Here the constant names don't follow the class names: COMPLICATION builds the
                // sample complication broker, and BROADCAST further down builds ExpressionBroker.
                return new SampleComplicationBroker(manager);
            case CALENDAR:
                return new CalendarBroker(manager);
            case BATTERY:
                return new BatteryBroker(manager);
            case TRAFFIC:
                return new TrafficBroker(manager);
            case BROADCAST:
                return new ExpressionBroker(manager);
            case SYSTEM:
                return new SystemBroker(manager);
            case SHELL:
                return new ShellBroker(manager);
            case SETTINGS:
                return new SystemSettingsBroker(manager);
        }
        return null;
    }
}
