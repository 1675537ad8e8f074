/*
 * Pairs a GregorianCalendar with a date string; the constructor stores both references and the
 * getters return them unchanged.
 */
package telnebex.server.repository.cheshiresql;

import java.util.GregorianCalendar;

public class CheshireDate {
    protected GregorianCalendar date;
    protected String dateStr;

    public CheshireDate(GregorianCalendar date, String dateStr) {
        this.date = date;
        this.dateStr = dateStr;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public String getDateStr() {
        return dateStr;
    }

}
