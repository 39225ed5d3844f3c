/*
 * Maps each calendar entry state to a fixed int code and back; get scans all constants in order
 * and returns null for an unknown code.
 */
package ch.ireport.app.enums;

public enum CalendarEntryState {
    Abgelehnt(10),
    Provisorisch(20),
    Bewilligt(30),
    Anstehend(40),
    Freigegeben(50);

    public static CalendarEntryState get(int id){
        for(CalendarEntryState type : values()) {
            if(type.getValue() ==  id) {
                return type;
            }
        }
        return null;
    }

    protected int id;

    CalendarEntryState(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }
}
