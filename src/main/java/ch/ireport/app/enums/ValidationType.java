/*
 * Pairs each validation type with an int code; get walks values() in order and returns null for a
 * code without a match, such as 0.
 */
package ch.ireport.app.enums;

public enum ValidationType {
    None(1),
    Supervisor(2);

    public static ValidationType get(int id){
        for(ValidationType type : values()) {
            if(type.getValue() ==  id) {
                return type;
            }
        }
        return null;
    }

    protected int id;

    ValidationType(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }
}
