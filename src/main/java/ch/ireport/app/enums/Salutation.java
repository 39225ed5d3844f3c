/*
 * Maps each salutation to an int code and back; get returns null for any code other than 1 or 2.
 */
package ch.ireport.app.enums;

public enum Salutation {
    Mr(1),
    Mrs(2);

    public static Salutation get(int id){
        for(Salutation type : values()) {
            if(type.getValue() ==  id) {
                return type;
            }
        }
        return null;
    }

    protected int id;

    Salutation(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }
}
