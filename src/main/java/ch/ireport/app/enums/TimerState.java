/*
 * Maps timer states to int codes starting at 0, so get(0) yields New rather than null; unknown
 * codes, e.g. 15, return null.
 */
package ch.ireport.app.enums;

public enum TimerState {
    New(0),
    Started(10),
    Stopped(20),
    Done(30);

    public static TimerState get(int id){
        for(TimerState type : values()) {
            if(type.getValue() ==  id) {
                return type;
            }
        }
        return null;
    }

    protected int id;

    TimerState(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }
}
