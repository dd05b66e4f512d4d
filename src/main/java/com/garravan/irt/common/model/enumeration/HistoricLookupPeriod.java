/*
 * Offers fixed look-back periods from one hour to one month, and turns a chosen period plus an end
 * time into the start time of that window. Each constant carries a value equal to its own name and
 * a title for display. Jackson writes constants as objects with these two properties and reads
 * them back through fromValue, either from the bare constant name or from an object's title.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import tools.jackson.databind.JsonNode;

import static org.apache.commons.lang3.time.DateUtils.addDays;
import static org.apache.commons.lang3.time.DateUtils.addHours;
import static org.apache.commons.lang3.time.DateUtils.addMonths;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum HistoricLookupPeriod {

    ONE_HOUR("ONE_HOUR", "1 hour"),
    THREE_HOURS("THREE_HOURS", "3 hours"),
    TWELVE_HOURS("TWELVE_HOURS", "12 hours"),
    ONE_DAY("ONE_DAY", "1 day"),
    THREE_DAYS("THREE_DAYS", "3 days"),
    ONE_WEEK("ONE_WEEK", "1 week"),
    TWO_WEEKS("TWO_WEEKS", "2 weeks"),
    ONE_MONTH("ONE_MONTH", "1 month");

    private String value;
    private String title;

    HistoricLookupPeriod(String value, String title) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Works backward from the given end time and returns a new Date. Hour and day periods subtract
     * a fixed count, so ONE_WEEK subtracts exactly 7 days. ONE_MONTH instead steps back one
     * calendar month, whose length in days depends on the month.
     */
    public Date getDateAtTheLeftBoundOfPeriod(Date rightBoundOfPeriod) {
        if (rightBoundOfPeriod == null) {
            throw new IllegalArgumentException("Right bound of period must be not null!");
        }

        switch (this) {
            case ONE_HOUR:
                return addHours(rightBoundOfPeriod, -1);
            case THREE_HOURS:
                return addHours(rightBoundOfPeriod, -3);
            case TWELVE_HOURS:
                return addHours(rightBoundOfPeriod, -12);
            case ONE_DAY:
                return addDays(rightBoundOfPeriod, -1);
            case THREE_DAYS:
                return addDays(rightBoundOfPeriod, -3);
            case ONE_WEEK:
                return addDays(rightBoundOfPeriod, -7);
            case TWO_WEEKS:
                return addDays(rightBoundOfPeriod, -14);
            case ONE_MONTH:
                return addMonths(rightBoundOfPeriod, -1);
            // Only reachable if a constant is added without a matching case above.
            default:
                throw new IllegalArgumentException("Unexpected period: " + name());
        }
    }

    /**
     * A text node must equal the constant name, for example ONE_DAY, and an object node's title
     * field must equal the title, for example 1 day. Other node types, or no match, yield null.
     */
    @JsonCreator
    public static HistoricLookupPeriod fromValue(final JsonNode jsonNode) {
        for (HistoricLookupPeriod type : values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (type.name().equals(jsonNode.asString())) {
                        return type;
                    }
                    break;
                case OBJECT:
                    if (type.title.equals(jsonNode.get("title").asString())) {
                        return type;
                    }
                    break;
            }

        }
        return null;
    }

}
