/*
 * Pairs each record type with an int code; get scans all constants and returns null when no code
 * matches, e.g. get(3).
 */
package ch.ireport.app.enums;

public enum RecordType {
    Exact(1),
    Duration(2);

    public static RecordType get(int id){
        for(RecordType type : values()) {
            if(type.getValue() ==  id) {
                return type;
            }
        }
        return null;
    }

    protected int id;

    RecordType(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }
}
