/*
 * Wraps a single Season constant in an immutable holder.
 */
package astrodata;

/**
 * The astronomical season of a day in the hemisphere of a place.
 */
public class SeasonInfo {

    public enum Season {
        SPRING, SUMMER, AUTUMN, WINTER
    }

    private final Season season;

    public SeasonInfo(Season season) {
        this.season = season;
    }

    public Season getSeason() {
        return season;
    }
}
